/*
 * Wraps a Canvas and records the translation and clip rectangle applied through it. setClip
 * restores to a saved level, which drops both the old clip and the translation, then applies the
 * recorded translation again before clipping. Because of this a new clip replaces the old one, and
 * the clip getters report it in translated coordinates. The anchor helpers move a point to an
 * image's top-left corner.
 */
package com.karmangames.spades.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Draws on a Canvas with anchors: 1 centres horizontally, 2 vertically, 4 is left, 8 right, 16 top
 * and 32 bottom. Setting a clip replaces the previous one instead of intersecting with it.
 */
public class CanvasDrawer {
    /**
     * These are bit flags. LEFT and TOP match the default placement, and HCENTER or VCENTER win
     * when combined with RIGHT or BOTTOM.
     */
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32;

    public Canvas canvas;
    public Paint paint;
    /**
     * The save count that setClip restores to.
     */
    private int saveLevel;
    /**
     * The sum of all translate calls, kept because each setClip undoes the canvas translation and
     * must apply it again.
     */
    private int translateX, translateY;
    private int clipX, clipY, clipWidth, clipHeight;

    public CanvasDrawer(Canvas canvas) {
        this(canvas, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    public CanvasDrawer(Canvas canvas, Paint paint) {
        this.canvas = canvas;
        this.paint = paint;
        // Saving here lets the first setClip return to the caller's canvas state.
        saveLevel = canvas.save();
        // Until a clip is set, the clip is the whole canvas at 0,0.
        clipWidth = canvas.getWidth();
        clipHeight = canvas.getHeight();
    }

    public void translate(int dx, int dy) {
        translateX += dx;
        translateY += dy;
        canvas.translate(dx, dy);
    }

    /**
     * RGB without alpha: the colour is always opaque, so 0 is black.
     */
    public void setColor(int rgb) {
        paint.setColor(0xFF000000 | rgb);
    }

    public void fillRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public void drawDrawable(Drawable drawable, int x, int y, int width, int height) {
        drawable.setBounds(x, y, x + width, y + height);
        drawable.draw(canvas);
    }

    /**
     * Same as drawDrawable; callers draw it again after setColorFilter to lay a tint over it.
     */
    public void paintDrawable(Drawable drawable, int x, int y, int width, int height) {
        drawDrawable(drawable, x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        // Undoes the previous clip and the translation together, then saves a new level for the
        // next setClip.
        canvas.restoreToCount(saveLevel);
        saveLevel = canvas.save();
        canvas.translate(translateX, translateY);
        // Applied after the translation, so x and y are in the same shifted coordinates used for
        // drawing.
        canvas.clipRect(x, y, x + width, y + height);
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public void clipRect(int x, int y, int width, int height) {
        setClip(x, y, width, height);
    }

    public void resetClip() {
        // Example: after translate(50, 20), the clip starts at -50,-20, which after the shift is
        // the canvas's own corner, so the whole canvas is drawable again.
        setClip(-translateX, -translateY, canvas.getWidth(), canvas.getHeight());
    }

    public int getClipLeft() {
        return clipX;
    }

    public int getClipTop() {
        return clipY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    /**
     * A missing (null) bitmap draws nothing.
     */
    public void drawImage(Bitmap bitmap, int x, int y, int anchor) {
        if (bitmap == null)
            return;
        canvas.drawBitmap(bitmap, anchorX(x, bitmap.getWidth(), anchor), anchorY(y, bitmap.getHeight(), anchor), paint);
    }

    public void drawBitmap(Bitmap bitmap, int x, int y, int anchor) {
        drawImage(bitmap, x, y, anchor);
    }

    public static int anchorX(int x, int width, int anchor) {
        // For x 100 and width 40: HCENTER gives 80, RIGHT gives 60, and anything else gives 100.
        return (anchor & HCENTER) != 0 ? x - width / 2 : (anchor & RIGHT) != 0 ? x - width : x;
    }

    public static int anchorY(int y, int height, int anchor) {
        return (anchor & VCENTER) != 0 ? y - height / 2 : (anchor & BOTTOM) != 0 ? y - height : y;
    }
}
