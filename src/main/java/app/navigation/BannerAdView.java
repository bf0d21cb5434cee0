package app.navigation;

import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

/**
 * The banner strip. No ad network is reached (see the ad stand-in in stubs/): a loaded banner is
 * a plain placeholder, a solid strip with the word "Ad", and it expires an hour after loading as a
 * served banner does.
 */
public class BannerAdView extends TextView {
    private static final long EXPIRY_MS = 60 * 60 * 1000;
    private AdSize adSize;
    /** -1 while nothing is loaded. */
    private long loadedAt = -1;

    public BannerAdView(MainActivity activity) {
        super(activity);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public boolean isExpired() {
        return loadedAt >= 0 && SystemClock.elapsedRealtime() - loadedAt > EXPIRY_MS;
    }

    public void requestAd() {
        loadedAt = SystemClock.elapsedRealtime();
        setBackgroundColor(0xFF3060A0);
        setText(R.string.Ad);
    }

    // The placeholder neither refreshes nor plays, so there is nothing to pause or resume.
    public void resumeAd() {
    }

    public void pauseAd() {
    }

    public void destroyAd() {
        loadedAt = -1;
        setBackground(null);
        setText(null);
    }
}
