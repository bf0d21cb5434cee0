package store;

/**
 * The component's place for the game state. Nothing asks it for anything yet; SaveManager keeps
 * the state.
 */
public class GameStateStore {
}
