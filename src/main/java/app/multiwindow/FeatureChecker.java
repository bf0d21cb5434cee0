package app.multiwindow;

import android.content.Context;

/**
 * Vendor features of devices older than API 24. Feature 1 is multi-window, which such devices
 * declare as a system feature.
 */
public class FeatureChecker {
    private boolean multiWindow;

    public void init(Context context) {
        multiWindow = context.getPackageManager().hasSystemFeature("com.sec.feature.multiwindow");
    }

    public boolean supports(int feature) {
        return feature == 1 && multiWindow;
    }
}
