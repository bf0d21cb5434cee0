package app.di;

/**
 * The component's place for the player's profile. Nothing asks it for anything yet.
 */
public class UserStore {
}
