package app.game;

/**
 * A screen that tells where a popup of the given size goes: the x, y of its top-left corner.
 */
public interface LayoutOffsetProvider {
    int[] popupPosition(int width, int height);
}
