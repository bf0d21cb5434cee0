package app.multiwindow;

import android.content.Context;

/**
 * Vendor features of devices older than API 24. Feature 1 is multi-window.
 */
public class FeatureChecker {
    public void init(Context context) {
    }

    public boolean supports(int feature) {
        return false;
    }
}
