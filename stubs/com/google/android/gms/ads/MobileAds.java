package com.google.android.gms.ads;

/**
 * Replacement of the ad SDK's global settings: only the app volume that ads play at.
 */
public class MobileAds {
    private static float appVolume = 1;

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    public static float getAppVolume() {
        return appVolume;
    }
}
