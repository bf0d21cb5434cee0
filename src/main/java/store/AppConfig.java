package store;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * Numbers and names the app can be tuned by, read from the defaults file config.properties in the assets.
 */
public class AppConfig {
    private final Properties values = new Properties();

    public AppConfig(Context context) {
        try (InputStream in = context.getAssets().open("config.properties")) {
            values.load(in);
        } catch (Exception e) {
            // Without the file every number reads as 0.
        }
    }

    public long getNumber(String key) {
        return Long.parseLong(values.getProperty(key, "0").trim());
    }

    public String getText(String key) {
        return values.getProperty(key, "").trim();
    }
}
