/*
 * Wraps runtime permission checks with logging and works out whether a denied permission can still
 * be asked for again. It also keeps a flag in the default shared preferences that is set once the
 * camera privacy toast has been shown.
 */
package com.teltario.asusincallui.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;

public class PermissionsUtil {

    private static final String TAG = PermissionsUtil.class.getSimpleName();

    /**
     * True only when the system reports PERMISSION_GRANTED for this app; every has* method below
     * goes through here.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean hasPermission;
        hasPermission = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        Log.verboseTagged(TAG, "checkPermission(): " + permission + " = " + hasPermission);
        return hasPermission;
    }

    public static boolean hasReadContactsPermission(Context context) {
        return checkPermission(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasReadMediaImagesPermission(Context context) {
        return checkPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        return checkPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasPostNotificationsPermission(Context context) {
        return checkPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static boolean hasBluetoothConnectPermission(Context context) {
        return checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static boolean hasWriteSecureSettingsPermission(Context context) {
        return checkPermission(context, Manifest.permission.WRITE_SECURE_SETTINGS);
    }

    /**
     * For apps targeting above Android R (API 30) this returns whether BLUETOOTH_CONNECT is
     * granted, and for older targets it always returns true.
     */
    public static boolean needsBluetoothConnectPermission(Context context) {
        if (context.getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
            return hasBluetoothConnectPermission(context);
        }
        return true;
    }

    /**
     * If the two arrays differ in length, the current status of each permission is queried again
     * instead. A denied permission counts as permanent when the activity no longer wants to show a
     * rationale for it, and one such permission is enough for the result to be true. For example,
     * a single denied permission with no rationale gives true.
     */
    public static boolean isPermissionPermanentlyDenied(String[] permissions, int[] grantResults, Activity activity) {
        boolean isPermanentlyDenied = false;
        if (permissions.length != grantResults.length) {
            grantResults = new int[permissions.length];
            for (int index = 0; index < permissions.length; index++) {
                grantResults[index] = activity.checkSelfPermission(permissions[index]);
            }
        }
        for (int index = 0; index < permissions.length; index++) {
            android.util.Log.d(TAG, "show request " + permissions[index] + " granted " + grantResults[index] +
                    ", rationale: " + activity.shouldShowRequestPermissionRationale(permissions[index]));
            if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                isPermanentlyDenied |= !activity.shouldShowRequestPermissionRationale(permissions[index]);
            }
        }
        return isPermanentlyDenied;
    }

    /**
     * Preference key for the camera flag; this class only ever sets it to true and never clears
     * it.
     */
    private static final String CAMERA_ALLOWED_BY_USER = "camera_allowed_by_user";
    public static boolean isCameraAllowedByUser(Context context) {
        if (context == null) return false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(CAMERA_ALLOWED_BY_USER, false);
    }

    public static void setCameraAllowedByUser(Context context) {
        if (context == null) return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(CAMERA_ALLOWED_BY_USER, true).apply();
    }

    /**
     * Showing the toast also records the flag, so isCameraAllowedByUser returns true from then on;
     * a null context does neither.
     */
    public static void showCameraPrivacyToast(Context context) {
        if (context == null) return;
        Toast.makeText(context, context.getString(R.string.camera_privacy_text), Toast.LENGTH_LONG).show();
        setCameraAllowedByUser(context);
    }

}
