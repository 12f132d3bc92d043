package com.android.contacts.common.compat;

import android.os.Build;

/**
 * Checks of the platform version for features that came with a given release.
 */
public final class CompatUtils {

    private CompatUtils() {
    }

    /**
     * True on Android N (API 24) and later.
     */
    public static boolean isNCompatible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * The in-call ringtone and tone handling needs Android N or later.
     */
    public static boolean isRingtoneCompatible() {
        return isNCompatible();
    }
}
