package app.navigation;

import android.content.Context;

import com.google.android.gms.ads.AdSize;

public class AdSizeHelper {
    /**
     * The adaptive banner for the full width, in dp, in the current orientation.
     */
    public static AdSize getAdaptiveSize(Context context, int widthDp) {
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp);
    }
}
