package app.navigation;

import android.app.Dialog;
import android.view.Gravity;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

/**
 * The full-screen ad between games. No ad network is reached (see the ad stand-in in stubs/): a
 * loaded interstitial is a plain full-screen placeholder with the word "Ad" that closes on a tap.
 */
public class InterstitialAdManager {
    private final MainActivity activity;
    private boolean loaded;
    private Dialog dialog;

    public InterstitialAdManager(MainActivity activity) {
        this.activity = activity;
    }

    public void load() {
        loaded = true;
    }

    /**
     * Shows the loaded interstitial, or loads one for the next time when none is ready.
     */
    public void show() {
        if (!loaded) {
            load();
            return;
        }
        loaded = false;
        TextView view = new TextView(activity);
        view.setText(R.string.AdTapToClose);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(0xFF3060A0);
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        view.setOnClickListener(v -> {
            dialog.dismiss();
            // A shown interstitial is used up; the next one loads at once.
            load();
        });
        dialog.show();
    }

    public void destroy() {
        if (dialog != null)
            dialog.dismiss();
    }
}
