package app.navigation;

import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.karmangames.spades.MainActivity;

public class BannerAdView extends FrameLayout {
    private AdSize adSize;

    public BannerAdView(MainActivity activity) {
        super(activity);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public boolean isExpired() {
        return false;
    }

    public void requestAd() {
    }

    public void resumeAd() {
    }

    public void pauseAd() {
    }

    public void destroyAd() {
    }
}
