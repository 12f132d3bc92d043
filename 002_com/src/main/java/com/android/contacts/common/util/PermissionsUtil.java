/*
 * Reports whether the given runtime permission is currently granted to the app, by comparing
 * ContextCompat's check result with PackageManager.PERMISSION_GRANTED.
 */
package com.android.contacts.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;

public class PermissionsUtil {
    public static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
}
