package consent;

import android.app.Activity;

/**
 * Stand-in for the ad network's privacy (consent) form.
 */
public class AdPrivacyForm {
    private final Activity activity;

    public AdPrivacyForm(Activity activity) {
        this.activity = activity;
    }

    public boolean isAdsAvailable() {
        return false;
    }

    public void openAdSettings() {
    }
}
