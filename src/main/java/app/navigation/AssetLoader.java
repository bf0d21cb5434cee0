package app.navigation;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads images from the img/ asset folder, drawn for a screen whose short side is SCALE pixels.
 */
public class AssetLoader {
    public static final int SCALE = 720;
    private final AssetManager assets;

    public AssetLoader(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * A missing or unreadable asset gives an AssetFile whose data is null.
     */
    public AssetFile load(String fileName) {
        try (InputStream in = assets.open("img/" + fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; )
                out.write(buffer, 0, count);
            return new AssetFile(out.toByteArray(), SCALE);
        } catch (Exception e) {
            return new AssetFile(null, SCALE);
        }
    }
}
