package com.google.android.gms.instantapps;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Replacement of the instant-apps library (not served): hands the instant-app cookie on to the
 * platform PackageManager.
 */
public class InstantApps {
    public static class PackageManagerCompat {
        private final PackageManager packageManager;

        PackageManagerCompat(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        public byte[] getInstantAppCookie() {
            return packageManager.getInstantAppCookie();
        }

        /** null clears the cookie. */
        public boolean setInstantAppCookie(byte[] cookie) {
            if (cookie == null) {
                packageManager.clearInstantAppCookie();
                return true;
            }
            packageManager.updateInstantAppCookie(cookie);
            return true;
        }
    }

    public static PackageManagerCompat getPackageManagerCompat(Context context) {
        return new PackageManagerCompat(context.getPackageManager());
    }
}
