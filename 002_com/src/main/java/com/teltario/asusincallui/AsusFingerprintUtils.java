/*
 * Keeps one app-wide fingerprint authentication session in static state and reports on it to a
 * flip cover. The fingerprint service is looked up once and cached; the availability check
 * requires detected hardware and at least one enrolled finger. Starting a session always cancels
 * the previous one first, then stores a new cancellation signal that a later stop uses. Broadcasts
 * send results to a flip cover, and the lockout helper turns a global setting into the
 * milliseconds left.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.provider.Settings;

public class AsusFingerprintUtils {
    private static String TAG  = "AsusFingerprintUtils";
    private static FingerprintManager fingerprintManager;
    /**
     * Belongs to the latest authenticate call and is replaced on each start.
     */
    private static CancellationSignal cancellationSignal;

    public static void stopFingerprintListener(Context context) {
        if (isFingerprintAvailable(context)) {
            if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
                Log.d(TAG, "stop FingerprintListener");
                cancellationSignal.cancel();
            }
        }
    }

    public static void startFingerprintListener(Context context, FingerprintManager.AuthenticationCallback authenticationCallback) {
        Log.d(TAG, "start FingerprintListener");
        // Cancels any running session before its signal is overwritten; otherwise that session
        // could no longer be stopped.
        stopFingerprintListener(context);

        try {
            if (isFingerprintAvailable(context)) {
                cancellationSignal = new CancellationSignal();
                fingerprintManager.authenticate(null, cancellationSignal, 0, authenticationCallback, null);
            }
        } catch (SecurityException ex){
            Log.e(TAG, ex.toString());
        }
    }

    public static void sendBroadcastToFlipCover(Context context, String action, Boolean is_unlocking_disabled) {
        Log.d(TAG, "sendBroadcastToFlipCover : action = " + action + " unlockDisable = " + is_unlocking_disabled);
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("app", "phone");
        // Only the failure action carries the too-many-failures flag; every other action sends
        // just the app extra.
        if (action.equals("com.teltario.flipcover.action.fingerprint.failed")) {
            intent.putExtra("is_failed_too_many", is_unlocking_disabled);
        }
        context.sendBroadcast(intent);
    }

    public static long getFingerprintLockResetTime2(Context context) {
        if (!isFingerprintAvailable(context)) {
            return 0;
        }

        long current = SystemClock.elapsedRealtime();
        long lockResetTime = 0;
        if (context != null) {
            // When setting resetTime to current for default value to prevent unnormal case happening!
            final long resetTime = Settings.Global.getLong(context.getContentResolver() , "fingerprint_lockout_reset_time", current);
            Log.d(TAG, "getFingerprintLockResetTime() current: " + current + "resetTime: " + resetTime);
            // For example, resetTime 30000 and current 25000 give 5000 ms; a reset time now or in
            // the past leaves 0.
            if (resetTime > current) {
                lockResetTime = resetTime - current;
            }
            Log.d(TAG, "getFingerprintLockResetTime() lockResetTime: " + lockResetTime);
        }
        return lockResetTime;
    }
    public static boolean isFingerprintAvailable(Context context) {
        if (fingerprintManager == null) {
            // With a null context and nothing cached, the check returns false and a later call can
            // retry.
            if (context != null) {
                fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            }
            if(fingerprintManager == null) {
                return false;
            }
        }
        try {
            if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                return true;
            }
        } catch (SecurityException ex) {
            Log.d(TAG, ex.toString());
            return false;
        }
        return false;
    }
}
