package com.google.android.gms.ads;

/**
 * Replacement of the ad SDK's global settings: only the app volume setter. The ads here are
 * placeholder views that play no sound, so the volume is not kept.
 */
public class MobileAds {
    public static void setAppVolume(float volume) {
    }
}
