/*
 * Tells whether the current user's storage is unlocked, and returns true for any device that fails
 * the N compatibility check.
 */
package com.android.dialer.compat;

import android.content.Context;

import com.android.contacts.common.compat.CompatUtils;

public class UserManagerCompat {
    public static boolean isUserUnlocked(Context context) {
        return CompatUtils.isNCompatible() ? UserManagerSdkCompat.isUserUnlocked(context) : true;
    }
}
