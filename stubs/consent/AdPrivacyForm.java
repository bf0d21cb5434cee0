package consent;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the ad network's privacy (consent) form. The ads here are plain placeholders that
 * collect nothing, so the form is always offered and only says so.
 */
public class AdPrivacyForm {
    private final Activity activity;

    public AdPrivacyForm(Activity activity) {
        this.activity = activity;
    }

    public boolean isAdsAvailable() {
        return true;
    }

    public void openAdSettings() {
        new AlertDialog.Builder(activity).setTitle("Ad privacy")
                .setMessage("The ads in this app are placeholders: no personal data is collected or shared.")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
