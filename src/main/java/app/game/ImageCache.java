/*
 * Keeps named bitmaps in a map capped near 600 entries, decoding assets on first use and stamping
 * each hit or store with the generation counter that eviction compares against. Names starting
 * with "photo_" take a separate path: a missing size is requested from the online session while
 * the avatar frame is shown, and the reply comes back through decodePhoto and setRoundPhoto, which
 * frame it and store it. A single pending flag allows only one photo request at a time until
 * setRoundPhoto or clearPending resets it. Subclasses supply the card-sheet column count and
 * receive each card sheet's scaled size.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.utils.CanvasDrawer;

import app.navigation.Action;
import app.navigation.AssetFile;
import app.navigation.BaseScreen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ImageCache {
    /**
     * Holds either one bitmap, or, once a photo key has been stored at a second width, a variant
     * set with bitmap set to null.
     */
    static class CacheEntry {
        Bitmap bitmap;
        int lastUsed;
        // Photos kept at several widths once more than one width was stored
        Set variants;
    }

    protected MainActivity activity;
    private Map cache;
    /**
     * Copied into lastUsed on lookups and new entries; evict treats entries more than 100
     * generations behind it as stale.
     */
    public int generation;
    public Paint paint;
    private boolean pending = false;
    /**
     * Remembered by requestAvatar so decodePhoto can size the reply to what was asked for.
     */
    private boolean keepRequestedWidth = false;
    private int requestedWidth = 0;

    public ImageCache(MainActivity mainActivity) {
        activity = mainActivity;
        // Errors are ignored; paint stays null if its constructor throws, or keeps the default
        // typeface if only setTypeface fails.
        try {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setTypeface(mainActivity.navigator.typeface);
        } catch (Exception e) {
        }
    }

    /**
     * Adds 120 to each of the three low bytes, capped at 255; for channels 32, 64 and 96 the
     * result has 152, 184 and 216, and the top byte is always zero.
     */
    public static int lighten(int color) {
        int lightened = 0;
        for (int channel = 0; channel < 3; channel++) {
            int shift = (2 - channel) * 8;
            lightened += Math.min(((color >> shift) & 255) + 120, 255) << shift;
        }
        return lightened;
    }

    public static Drawable createGradient(int color) {
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{-16777216 | color, lighten(color) | -16777216});
    }

    public static String pointsCounterName(int index) {
        // Any index other than 0 or 1, negatives included, gives the red counter.
        return index == 0 ? "points_counter_green" : index == 1 ? "points_counter_blue" : "points_counter_red";
    }

    /**
     * Draws the icon centred on the round button; the pressed state layers the light overlay on
     * top of that composition.
     */
    public Drawable createButtonDrawable(String name) {
        Bitmap icon = getBitmap(name);
        Bitmap button = getBitmap("round_button");
        Bitmap composed = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        CanvasDrawer canvasDrawer = new CanvasDrawer(new Canvas(composed));
        composed.eraseColor(16711935);
        canvasDrawer.drawImage(button, 0, 0, CanvasDrawer.TOP | CanvasDrawer.LEFT);
        canvasDrawer.drawImage(icon, button.getWidth() / 2, button.getHeight() / 2, CanvasDrawer.HCENTER | CanvasDrawer.VCENTER);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), composed);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{bitmapDrawable, new BitmapDrawable(activity.getResources(), getBitmap("round_button_light"))});
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the pressed entry must be added
        // before the wildcard or it would never show.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, layerDrawable);
        stateListDrawable.addState(StateSet.WILD_CARD, bitmapDrawable);
        return stateListDrawable;
    }

    public Bitmap getBitmap(String name) {
        return getScaledBitmap(name, 0);
    }

    /**
     * For photo keys a width of 0 means the avatar frame's width, and that frame-sized request
     * also changes which variant is picked and triggers rescaling.
     */
    public synchronized Bitmap getScaledBitmap(String name, int width) {
        boolean isPhoto;
        boolean useFrameWidth;
        boolean photoKey;
        Bitmap best;
        Bitmap result;
        if (cache == null)
            cache = new HashMap(600);
        photoKey = isPhotoKey(name);
        isPhoto = false;
        useFrameWidth = false;
        if (photoKey) {
            if (width == 0) {
                width = getBitmap("ramka_avatar").getWidth();
                useFrameWidth = true;
            }
            isPhoto = true;
        }
        CacheEntry cacheEntry = (CacheEntry) cache.get(name);
        best = null;
        if (cacheEntry != null) {
            cacheEntry.lastUsed = generation;
            // Non-photo entries are returned whatever width was asked; photos only on an exact
            // width match.
            if (cacheEntry.bitmap != null && (!isPhoto || width == cacheEntry.bitmap.getWidth())) {
                return cacheEntry.bitmap;
            }
            // A single bitmap at least as wide as requested becomes the fallback candidate.
            if (cacheEntry.bitmap != null && width <= cacheEntry.bitmap.getWidth()) {
                best = cacheEntry.bitmap;
            }
            if (cacheEntry.variants != null) {
                // Pick an exact match, otherwise the closest larger variant (the largest one for frame-sized requests)
                for (Bitmap variant : (Set<Bitmap>) cacheEntry.variants) {
                    if (variant.getWidth() == width)
                        return variant;
                    if (variant.getWidth() > width && (best == null || ((!useFrameWidth && variant.getWidth() < best.getWidth()) || (useFrameWidth && variant.getWidth() > best.getWidth()))))
                        best = variant;
                }
            }
        } else {
            best = null;
        }
        // Frame-sized requests scale the candidate to a square and store it as another width
        // variant; explicit widths get the larger bitmap unscaled.
        if (isPhoto && best != null) {
            if (useFrameWidth) {
                result = Bitmap.createScaledBitmap(best, width, width, true);
                storeBitmap(name, result);
                return result;
            }
            return best;
        }
        // With no usable size, a request is started (ignored while one is pending or offline) and
        // the frame placeholder is returned.
        if (isPhoto) {
            requestAvatar(name, width, useFrameWidth);
            return getBitmap("ramka_avatar");
        }
        // Catching Throwable also covers OutOfMemoryError; nothing is cached on failure, so a
        // later call tries again.
        try {
            result = decodeBitmap(name);
            if (result != null)
                storeBitmap(name, result);
            return result;
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean isPending() {
        return pending;
    }

    abstract int getCardColumns();

    /**
     * Returns null when the asset has no data; card sheets other than cards_back are treated as
     * grids of getCardColumns by getGridRows cells.
     */
    public Bitmap decodeBitmap(String name) {
        AssetFile asset = activity.assetLoader.load(name + ".png");
        if (asset.data == null || asset.data.length == 0)
            return null;
        Bitmap decoded = BitmapFactory.decodeByteArray(asset.data, 0, asset.data.length);
        int columns = 1;
        int rows = 1;
        if (name.startsWith("cards_") && !name.equals("cards_back")) {
            columns = getCardColumns();
            rows = getGridRows(name);
        }
        // Scale each grid cell separately so the sheet stays evenly divisible
        int scaledWidth = Math.max(1, BaseScreen.scaleSize(decoded.getWidth() / columns, asset.scale) * columns);
        // If scaleSize turned a 100-pixel cell into 150, a 13-column sheet becomes exactly 1950
        // wide; Math.max keeps a zero result at 1.
        int scaledHeight = Math.max(1, BaseScreen.scaleSize(decoded.getHeight() / rows, asset.scale) * rows);
        if (name.startsWith("cards_") && !name.equals("cards_back"))
            setCardSize(name, scaledWidth, scaledHeight);
        // Reuses the decoded bitmap when scaling leaves its size unchanged.
        return (scaledWidth == decoded.getWidth() && scaledHeight == decoded.getHeight()) ? decoded : Bitmap.createScaledBitmap(decoded, scaledWidth, scaledHeight, true);
    }

    /**
     * Card sheets have 4 rows unless a subclass overrides this.
     */
    public int getGridRows(String name) {
        return 4;
    }

    public boolean isPhotoKey(String name) {
        return name.startsWith("photo_");
    }

    /**
     * Dropping the cached entry makes the next lookup request the photo again.
     */
    public void refreshPhoto(int playerId) {
        invalidatePhoto("photo_" + playerId);
        activity.dispatch(Action.PLAYER_CHANGES, playerId);
    }

    /**
     * The first decode reads only the bounds, so no pixels are allocated before a sample size is
     * chosen.
     */
    public void decodePhoto(int playerId, byte[] bytes) {
        Bitmap bitmap = null;
        if (bytes != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                int outWidth = options.outWidth;
                int outHeight = options.outHeight;
                int width = getBitmap("ramka_avatar").getWidth();
                // Keeps the frame width unless the request was at least that wide, was
                // frame-sized, or the image is narrower than the frame; with frame 80, request 60
                // and a 500-wide image the result stays 80.
                if (requestedWidth >= width || keepRequestedWidth || width > outWidth) {
                    width = requestedWidth;
                }
                options.inJustDecodeBounds = false;
                int sampleSize = 1;
                // Try power-of-two sample sizes until the image fits within twice the target width
                while (true) {
                    if (bitmap != null || sampleSize >= outWidth || sampleSize >= outHeight) {
                        break;
                    }
                    // For a 1000 by 1000 image and width 80 the limit is 160: sizes 1, 2 and 4 are
                    // skipped and 8 decodes at 125; an OutOfMemoryError just moves on to the next
                    // size.
                    if (outWidth / sampleSize < width * 2 && outHeight / sampleSize < width * 2) {
                        try {
                            options.inSampleSize = sampleSize;
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        } catch (OutOfMemoryError e) {
                        }
                    }
                    sampleSize *= 2;
                }
                // The result is always a width-by-width square, whatever the source aspect ratio.
                if (bitmap != null)
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
            } catch (Exception e) {
            }
        }
        // Reached on every path, so a failed decode still stores the frame and clears pending.
        setPhoto(playerId, bitmap);
    }

    public synchronized void removeEntry(String key) {
        if (cache == null)
            return;
        cache.remove(key);
    }

    /**
     * images selects non-photo keys and photos selects photo keys; without all, only entries older
     * than generation minus 100 go, so at generation 250 those last used before 150.
     */
    public synchronized void evict(boolean images, boolean photos, boolean all) {
        if (cache == null)
            return;
        Iterator it = cache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((images && !isPhotoKey((String) entry.getKey())) || (photos && isPhotoKey((String) entry.getKey()))) && (all || ((CacheEntry) entry.getValue()).lastUsed < generation - 100)) {
                it.remove();
            }
        }
    }

    public void invalidatePhoto(String key) {
        if (isPhotoKey(key))
            removeEntry(key);
    }

    public void clearPending() {
        pending = false;
    }

    private void requestAvatar(String key, int width, boolean keepWidth) {
        if (pending || !activity.session.online)
            return;
        pending = true;
        requestedWidth = width;
        keepRequestedWidth = keepWidth;
        // The six-character prefix is cut off, so "photo_3" asks for player 3; a non-numeric
        // suffix makes parseInt throw.
        activity.session.requestPhoto(Integer.parseInt(key.substring(6)), width);
    }

    public void setPhoto(int playerId, Bitmap bitmap) {
        setRoundPhoto(playerId, bitmap, false);
    }

    /**
     * Draws the photo at the top-left of a square as wide as the photo, so a taller photo is
     * cropped, then stretches the frame over the whole square.
     */
    public void setRoundPhoto(int playerId, Bitmap bitmap, boolean replace) {
        if (bitmap == null) {
            bitmap = getBitmap("ramka_avatar");
        } else {
            int width = bitmap.getWidth();
            Bitmap framed = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            CanvasDrawer canvasDrawer = new CanvasDrawer(new Canvas(framed));
            framed.eraseColor(16711935);
            canvasDrawer.drawImage(bitmap, 0, 0, CanvasDrawer.TOP | CanvasDrawer.LEFT);
            Bitmap frame = getBitmap("ramka_avatar");
            canvasDrawer.canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()), new Rect(0, 0, width, width), canvasDrawer.paint);
            bitmap = Bitmap.createBitmap(framed);
        }
        // With replace the old entry is removed first, so the new bitmap starts a fresh entry
        // instead of becoming another width variant.
        if (replace)
            invalidatePhoto("photo_" + playerId);
        storeBitmap("photo_" + playerId, bitmap);
        pending = false;
        activity.dispatch(Action.PLAYER_CHANGES, playerId);
    }

    private synchronized void storeBitmap(String key, Bitmap bitmap) {
        // Evict the least recently used entries while the cache is over its limit
        while (cache.size() > 0 && cache.size() > 600) {
            String oldestKey = null;
            int oldestUsed = 0;
            for (String candidate : (Set<String>) cache.keySet()) {
                if (oldestKey == null || ((CacheEntry) cache.get(candidate)).lastUsed < oldestUsed) {
                    oldestUsed = ((CacheEntry) cache.get(candidate)).lastUsed;
                    oldestKey = candidate;
                }
            }
            cache.remove(oldestKey);
        }
        CacheEntry cacheEntry = (CacheEntry) cache.get(key);
        // An existing photo entry of the same width is overwritten; a different width turns the
        // entry into a variant set, after which lookups find it only through the variants.
        if (isPhotoKey(key) && cacheEntry != null) {
            if (cacheEntry.bitmap != null) {
                if (cacheEntry.bitmap.getWidth() == bitmap.getWidth()) {
                    cacheEntry.bitmap = bitmap;
                    return;
                } else {
                    cacheEntry.variants = new HashSet();
                    cacheEntry.variants.add(cacheEntry.bitmap);
                    cacheEntry.variants.add(bitmap);
                    cacheEntry.bitmap = null;
                    return;
                }
            }
            // Any variant of the same width is removed before adding, so each width appears once.
            Iterator it = cacheEntry.variants.iterator();
            while (it.hasNext()) {
                if (((Bitmap)it.next()).getWidth() == bitmap.getWidth())
                    it.remove();
            }
            cacheEntry.variants.add(bitmap);
            return;
        }
        // For non-photo keys this replaces any existing entry outright.
        CacheEntry newEntry = new CacheEntry();
        newEntry.lastUsed = generation;
        newEntry.bitmap = bitmap;
        cache.put(key, newEntry);
    }

    /**
     * Called by decodeBitmap with the scaled size of each card sheet.
     */
    public abstract void setCardSize(String name, int width, int height);
}
