/*
 * Wraps TelecomManager queries used by the in-call screen, fetching the service from the passed
 * Context on each call. Several reads first check the read-phone-state permission through
 * PermissionsUtil and return null, false or 0 when it is missing. isVideoEnabled first applies the
 * AsusUtils feature check, then tests bit 1 of the type that getVideoCallType derives from the
 * call-capable accounts. Two static flags make repeated calls log only the first value and later
 * changes.
 */
package com.teltario.asusincallui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.teltario.asusincallui.AsusUtils;
import com.teltario.asusincallui.Log;

import java.util.List;

public class TelecomUtil {
    private static final String LOG_TAG;
    /**
     * Holds the last value isVideoEnabled computed. It is compared with the next result only after
     * videoStateLogged is set, and is shared by every caller in the process.
     */
    private static boolean lastVideoEnabled = false;
    /**
     * Stays false until the first isVideoEnabled call gets past the feature check; that call logs
     * unconditionally and then sets it.
     */
    private static boolean videoStateLogged = false;

    public static PhoneAccount getPhoneAccount2(Context context, PhoneAccountHandle phoneAccountHandle) {
        return context.getSystemService(TelecomManager.class).getPhoneAccount(phoneAccountHandle);
    }

    /**
     * A null handle gives false. Otherwise the answer rests only on whether PhoneNumberHelper
     * treats the handle's id string as a SIP number, and the id is redacted before logging.
     */
    public static boolean isSipPhoneAccountHandle(PhoneAccountHandle phoneAccountHandle) {
        boolean result = false;
        if (phoneAccountHandle != null) {
            String phoneAccountId = phoneAccountHandle.getId();
            Log.verboseTagged(LOG_TAG, "isSipPhoneAccountHandle: id == " + Log.redact(phoneAccountId));
            if (PhoneNumberHelper.isSipNumber(phoneAccountId)) {
                result = true;
            }
        }
        Log.verboseTagged(LOG_TAG, "isSipPhoneAccountHandle: return " + result);
        return result;
    }

    public static String getLine1Number2(Context context, PhoneAccountHandle phoneAccountHandle) {
        // A null handle returns before the permission check, so TelecomManager is never queried
        // with null here.
        if (phoneAccountHandle == null || !PermissionsUtil.hasReadPhoneStatePermission(context)) {
            return null;
        }
        return context.getSystemService(TelecomManager.class).getLine1Number(phoneAccountHandle);
    }

    public static String getVoiceMailNumber2(Context context, PhoneAccountHandle phoneAccountHandle) {
        if (!PermissionsUtil.hasReadPhoneStatePermission(context)) {
            return null;
        }
        return context.getSystemService(TelecomManager.class).getVoiceMailNumber(phoneAccountHandle);
    }

    public static boolean isVoiceMailNumber2(Context context, PhoneAccountHandle phoneAccountHandle, String number) {
        // The && short-circuit means TelecomManager is queried only when the permission is held;
        // otherwise the number counts as not voicemail.
        return PermissionsUtil.hasReadPhoneStatePermission(context) && context.getSystemService(TelecomManager.class).isVoiceMailNumber(phoneAccountHandle, number);
    }

    public static void silenceRinger2(Context context) {
        // A missing permission is logged as a warning instead of thrown, so callers cannot tell
        // whether the ringer was silenced.
        try {
            context.getSystemService(TelecomManager.class).silenceRinger();
        } catch (SecurityException e) {
            Log.warning(LOG_TAG, "TelecomManager.silenceRinger called without permission.");
        }
    }

    public static boolean hasMultipleCallAccounts(Context context) {
        if (!PermissionsUtil.hasReadPhoneStatePermission(context)) {
            return false;
        }
        List<PhoneAccountHandle> callCapablePhoneAccounts = context.getSystemService(TelecomManager.class).getCallCapablePhoneAccounts();
        // A null list or a single account both give false; two accounts give true.
        return callCapablePhoneAccounts != null && callCapablePhoneAccounts.size() > 1;
    }

    @SuppressLint({"MissingPermission"})
    public static int getVideoCallType(Context context) {
        if (!PermissionsUtil.hasReadPhoneStatePermission(context)) {
            return 0;
        }
        // Looked up by service name string, so a null result is possible and is checked next.
        TelecomManager telecomManager = (TelecomManager) context.getSystemService("telecom");
        if (telecomManager == null) {
            return 0;
        }
        for (PhoneAccountHandle handle : telecomManager.getCallCapablePhoneAccounts()) {
            PhoneAccount account = telecomManager.getPhoneAccount(handle);
            // Only the first account with capability bit 8 decides the result, giving 3 if it also
            // has bit 256, else 1; later accounts are not examined. The result is 0 when there is
            // no permission, no TelecomManager, or no such account.
            if (account != null && account.hasCapabilities(8)) {
                return account.hasCapabilities(256) ? 3 : 1;
            }
        }
        return 0;
    }

    public static boolean isVideoEnabled(Context context) {
        if (context == null) {
            return false;
        }
        if (!AsusUtils.isVideoFeatureEnabled(context)) {
            Log.debugTagged(LOG_TAG, "isDialerVideoFeatureEnabled = false");
            return false;
        }
        // Both non-zero types from getVideoCallType, 1 and 3, have bit 1 set, so either counts as
        // enabled.
        boolean enabled = (getVideoCallType(context) & 1) != 0;
        // Log the first result, then only changes of it
        if (!videoStateLogged) {
            Log.debugTagged(LOG_TAG, "isVideoEnabled: " + enabled);
            videoStateLogged = true;
        } else {
            // An unchanged result returns early, skipping the store because the stored value
            // already matches.
            if (lastVideoEnabled == enabled) {
                return enabled;
            }
            Log.debugTagged(LOG_TAG, "isVideoEnabled changed " + lastVideoEnabled + " -> " + enabled);
        }
        lastVideoEnabled = enabled;
        return enabled;
    }

    static {
        // LOG_TAG is final, so this static initializer is its single assignment and runs before
        // any method can use it.
        LOG_TAG = "TelecomUtil";
    }
}
