/*
 * Forwards the user-unlocked query to the androidx UserManagerCompat method of the same name.
 */
package com.android.dialer.compat;

import android.content.Context;

public class UserManagerSdkCompat {
    public static boolean isUserUnlocked(Context context) {
        return androidx.core.os.UserManagerCompat.isUserUnlocked(context);
    }
}
