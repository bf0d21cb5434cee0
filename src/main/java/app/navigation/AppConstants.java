package app.navigation;

/**
 * Base of the game's constant tables. It holds nothing of its own yet.
 */
public abstract class AppConstants {
}
