package app.online;

/**
 * A screen showing players' pictures, told when player id's name or picture changed.
 */
public interface AvatarChangeListener {
    void onPlayerChanged(int id);
}
