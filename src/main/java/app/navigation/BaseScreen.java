package app.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.utils.CanvasDrawer;

import app.game.ImageCache;
import app.game.SaveManager;

import java.util.ArrayList;

/**
 * A screen drawn by the activity's game view rather than by views of its own. The game view
 * calls update() every frame with the touch state below and draws drawBackground() when
 * needsRedraw is set. Sizes scale with the short side of the screen.
 */
public class BaseScreen extends Fragment {
    public static int screenWidth;
    public static int screenHeight;
    public static int maxTextSize;
    public static int smallTextSize;
    public static int bigTextSize;

    public MainActivity activity;
    public boolean needsRedraw;
    public boolean resetOnExit;
    public boolean isDown;
    public boolean isUp;
    public boolean justPressed;
    public boolean backPressed;
    public int touchX;
    public int touchY;
    public int edgePadding;

    /**
     * Called by the game view when the screen size is known or changes.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        maxTextSize = scaled(16, 320);
        smallTextSize = scaled(11, 320);
        bigTextSize = scaled(22, 320);
    }

    /**
     * value at a screen whose short side is base, in pixels of this screen; at least 1 for a
     * positive value.
     */
    public static int scaled(int value, int base) {
        int result = value * Math.min(screenWidth, screenHeight) / base;
        return value > 0 ? Math.max(1, result) : result;
    }

    public static int scaleSize(int size, int scale) {
        return scaled(size, scale);
    }

    public static Drawable loadDrawable(Context context, int resId) {
        return context.getResources().getDrawable(resId, context.getTheme());
    }

    public Drawable loadDrawable(int resId) {
        return loadDrawable(activity, resId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.gameView.setScreen(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (activity != null && activity.gameView.current == this)
            activity.gameView.setScreen(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.navigator.applyBackground();
    }

    /** Called when the screen becomes current, with the screen size known. */
    public void onInit() {
    }

    /** Called when the screen size changes while this screen is current. */
    public void onLayoutChanged() {
    }

    public void update(int elapsedMs) {
        updateFrame();
    }

    public void drawBackground(CanvasDrawer drawer) {
        fillBackground(drawer);
    }

    public void refresh() {
        needsRedraw = true;
    }

    /**
     * Per-frame housekeeping: the image cache ages its entries by this counter.
     */
    public void updateFrame() {
        activity.renderer.generation++;
    }

    /**
     * The chosen table colour as a gradient over the whole screen.
     */
    public void fillBackground(CanvasDrawer drawer) {
        Drawable gradient = ImageCache.createGradient(SaveManager.backgroundColor);
        drawer.drawDrawable(gradient, 0, 0, screenWidth, screenHeight);
    }

    // True in a left-to-right layout: bid 0 first, the back key on the left.
    public boolean isLeftToRight() {
        return getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL;
    }

    public boolean isWideLayout() {
        return screenWidth > screenHeight;
    }

    public int widthOf(String asset) {
        Bitmap bitmap = activity.renderer.getBitmap(asset);
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int heightOf(String asset) {
        Bitmap bitmap = activity.renderer.getBitmap(asset);
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public void drawImage(CanvasDrawer drawer, String asset, int x, int y, int anchor) {
        drawer.drawImage(activity.renderer.getBitmap(asset), x, y, anchor);
    }

    /** Size of a round key; keys are drawn by their top-left corner. */
    public int buttonSize() {
        return widthOf("key_pause");
    }

    /** Height of a key row. */
    public int statusHeight() {
        return heightOf("key_pause");
    }

    public void drawKey(CanvasDrawer drawer, String asset, int x, int y) {
        drawImage(drawer, asset, x, y, CanvasDrawer.TOP | CanvasDrawer.LEFT);
    }

    /**
     * Whether the touch, pressed or just released, is on the key whose top-left corner is x, y.
     * edgePadding widens the key on every side.
     */
    public boolean hitTest(int x, int y) {
        return (isDown || isUp || justPressed)
                && touchX >= x - edgePadding && touchX < x + buttonSize() + edgePadding
                && touchY >= y - edgePadding && touchY < y + statusHeight() + edgePadding;
    }

    public int panelWidth(int seat) {
        return widthOf("place_green1");
    }

    /** A seat is its name plate with the avatar below it. */
    public int panelHeight(int seat) {
        return heightOf("place_green1") + heightOf("ramka_avatar");
    }

    public String seatName(int seat, boolean online) {
        return online ? activity.game.playerName(seat) : activity.saveManager.getPlayerName(seat);
    }

    /**
     * The name plate (green for our team, red for theirs) with the seat's avatar under it: the
     * player's photo online, the chosen picture offline.
     */
    public void drawSeat(CanvasDrawer drawer, int seat, int x, int y, boolean online, boolean evenSeat) {
        String plate = evenSeat ? "place_green1" : "place_red1";
        drawImage(drawer, plate, x, y, CanvasDrawer.TOP | CanvasDrawer.LEFT);
        int width = panelWidth(seat);
        int size = maxTextSize;
        String name = seatName(seat, online);
        while (size > 1 && measureText(name, size) > width - edgePadding * 2)
            size--;
        drawer.setColor(0xFFFFFF);
        drawText(drawer, name, x + width / 2, y + heightOf(plate) / 2, CanvasDrawer.HCENTER | CanvasDrawer.VCENTER, size);
        String avatar = online ? activity.session.getAvatarKey(activity.session.seatUsers[seat]) : "avatar" + SaveManager.avatars[seat];
        int avatarX = x + (width - widthOf("ramka_avatar")) / 2;
        int avatarY = y + heightOf(plate);
        drawImage(drawer, avatar, avatarX, avatarY, CanvasDrawer.TOP | CanvasDrawer.LEFT);
        drawImage(drawer, "ramka_avatar", avatarX, avatarY, CanvasDrawer.TOP | CanvasDrawer.LEFT);
    }

    /** A light box with a dark border, behind tables and labels. */
    public void drawBox(CanvasDrawer drawer, int x, int y, int width, int height) {
        drawer.setColor(0x404040);
        drawer.fillRect(x, y, width, height);
        drawer.setColor(0xF4F0E0);
        drawer.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    /** The asset stretched over the whole rectangle. */
    public void drawPanel(CanvasDrawer drawer, String asset, int x, int y, int width, int height) {
        Bitmap bitmap = activity.renderer.getBitmap(asset);
        if (bitmap != null)
            drawer.canvas.drawBitmap(bitmap, null, new Rect(x, y, x + width, y + height), drawer.paint);
    }

    /**
     * The asset at its own height, stretched to width: both ends keep their shape and only the
     * middle column stretches.
     */
    public void drawBar(CanvasDrawer drawer, String asset, int x, int y, int width) {
        Bitmap bitmap = activity.renderer.getBitmap(asset);
        if (bitmap == null)
            return;
        int cap = Math.min(bitmap.getWidth() / 2, width / 2);
        int height = bitmap.getHeight();
        drawer.canvas.drawBitmap(bitmap, new Rect(0, 0, cap, height), new Rect(x, y, x + cap, y + height), drawer.paint);
        drawer.canvas.drawBitmap(bitmap, new Rect(cap, 0, bitmap.getWidth() - cap, height), new Rect(x + cap, y, x + width - cap, y + height), drawer.paint);
        drawer.canvas.drawBitmap(bitmap, new Rect(bitmap.getWidth() - cap, 0, bitmap.getWidth(), height), new Rect(x + width - cap, y, x + width, y + height), drawer.paint);
    }

    private Paint textPaint(int fontSize) {
        Paint paint = activity.renderer.paint;
        paint.setTextSize(fontSize);
        return paint;
    }

    public int measureText(String text, int fontSize) {
        return (int) Math.ceil(textPaint(fontSize).measureText(text));
    }

    public int lineHeight(int fontSize) {
        Paint.FontMetricsInt metrics = textPaint(fontSize).getFontMetricsInt();
        return metrics.descent - metrics.ascent;
    }

    /** Distance from the top of a line to its baseline. */
    public int baselineOf(int fontSize) {
        return -textPaint(fontSize).getFontMetricsInt().ascent;
    }

    /**
     * Splits at spaces and newlines so each line fits maxWidth; a single word wider than that
     * keeps a line of its own.
     */
    public String[] wrapText(String text, int maxWidth, int fontSize) {
        ArrayList<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && measureText(candidate, fontSize) > maxWidth) {
                    lines.add(line);
                    line = word;
                } else {
                    line = candidate;
                }
            }
            lines.add(line);
        }
        return lines.toArray(new String[0]);
    }

    /**
     * Draws in the drawer's current colour. y is the top of the line for TOP, its middle for
     * VCENTER and its bottom for BOTTOM.
     */
    public static void drawText(CanvasDrawer drawer, String text, int x, float y, int anchor, int fontSize) {
        Paint paint = drawer.paint;
        paint.setTextSize(fontSize);
        paint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = (anchor & CanvasDrawer.VCENTER) != 0 ? y - (metrics.ascent + metrics.descent) / 2
                : (anchor & CanvasDrawer.BOTTOM) != 0 ? y - metrics.descent : y - metrics.ascent;
        float width = paint.measureText(text);
        float left = (anchor & CanvasDrawer.HCENTER) != 0 ? x - width / 2 : (anchor & CanvasDrawer.RIGHT) != 0 ? x - width : x;
        drawer.canvas.drawText(text, left, baseline, paint);
    }

    public static int[] removeAt(int[] array, int index) {
        int[] result = new int[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    public static int[] append(int[] array, int value) {
        int[] result = new int[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = value;
        return result;
    }

    /** A null array counts as empty: the first sprite is inserted into none. */
    public static int[][] insertAt(int[][] array, int index, int[] row) {
        if (array == null)
            array = new int[0][];
        int[][] result = new int[array.length + 1][];
        System.arraycopy(array, 0, result, 0, index);
        result[index] = row;
        System.arraycopy(array, index, result, index + 1, array.length - index);
        return result;
    }
}
