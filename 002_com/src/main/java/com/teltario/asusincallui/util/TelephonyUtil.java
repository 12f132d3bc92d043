/*
 * Resolves a Telecom phone account handle to its SIM subscription and answers SIM questions such
 * as display names, emergency numbers and operator membership. getSubscriptionInfo first confirms
 * the account has capability bit 4. On Android 11 or later it then asks TelephonyManager for the
 * subscription id. On older releases it matches the handle id against active ICCIDs and falls back
 * to a reflective sub-id lookup. isEmergencyNumber uses that result, retries the reflective lookup
 * when no id came back, and picks a per-subscription or device-wide emergency check.
 */
package com.teltario.asusincallui.util;

import android.content.Context;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltario.asusincallui.AsusUtils;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.call.PhoneAccountType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class TelephonyUtil {
    private static final String LOG_TAG = "TelephonyUtil";

    // Hidden API, reached through reflection
    private static boolean isLocalEmergencyNumberForSub(Context context, int sub_id, String str) {
        boolean flag;
        Log.verboseTagged(LOG_TAG, "isLocalEmergencyNumberUnsafe: subId == " + sub_id);
        try {
            // Looks up the three-argument PhoneNumberUtils overload by name, with the sub id boxed
            // to match Integer.TYPE, and invokes it with a null receiver as a static method.
            flag = (boolean)PhoneNumberUtils.class.getMethod("isLocalEmergencyNumber", new Class[] {
                android.content.Context.class, Integer.TYPE, java.lang.String.class
            }).invoke(null, new Object[] {
                context, Integer.valueOf(sub_id), str
            });
            Log.verboseTagged(LOG_TAG, "isLocalEmergencyNumberUnsafe: " + flag);
            return flag;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e2) {
            e2.printStackTrace();
            flag = PhoneNumberUtils.isLocalEmergencyNumber(context, str);
            Log.verboseTagged(LOG_TAG, "isLocalEmergencyNumberUnsafe: " + flag);
            return flag;
        }
    }

    // Hidden API, reached through reflection
    private static int getSubIdForAccount(Context context, PhoneAccount account) {
        try {
            TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
            // The method is looked up on every call. Any reflection failure is logged and returns
            // INVALID_SUBSCRIPTION_ID, which callers treat as no subscription found.
            Method method = TelephonyManager.class.getMethod("getSubIdForPhoneAccount", new Class[] {
                PhoneAccount.class
            });
            return (int)method.invoke(telephonyManager, account);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.warning(LOG_TAG, "getSubIdByPhoneAccountUnsafe - " + e.getMessage());
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
    }

    private static SubscriptionInfo getSubscriptionInfoBySubId(Context context, int sub_id) {
        String str = null;
        if (!PermissionsUtil.hasReadPhoneStatePermission(context)) {
            str = "getSubscriptionInfoBySubId - Permission denied";
            Log.warning(LOG_TAG, str);
            return null;
        }
        SubscriptionManager subMgr = context.getSystemService(SubscriptionManager.class);
        if (subMgr != null) {
            // Only active subscriptions are returned. Missing permission or a missing
            // SubscriptionManager gives null with a warning.
            return subMgr.getActiveSubscriptionInfo(sub_id);
        }
        str = "getSubscriptionInfoBySubId - SubscriptionManager is null";
        Log.warning(LOG_TAG, str);
        return null;
    }

    private static SubscriptionInfo getSubscriptionInfoByIccId(Context context, String iccId) {
        String str = null;
        // A null or empty iccId is rejected before any permission or service lookup.
        if (TextUtils.isEmpty(iccId)) {
            str = "getSubscriptionInfoByIccId - iccId is empty";
            Log.warning(LOG_TAG, str);
            return null;
        } else if (!PermissionsUtil.hasReadPhoneStatePermission(context)) {
            str = "getSubscriptionInfoByIccId - Permission denied";
            Log.warning(LOG_TAG, str);
            return null;
        } else {
            SubscriptionManager subMgr = context.getSystemService(SubscriptionManager.class);
            if (subMgr == null) {
                str = "getSubscriptionInfoByIccId - SubscriptionManager is null";
                Log.warning(LOG_TAG, str);
                return null;
            }
            List<SubscriptionInfo> subList = subMgr.getActiveSubscriptionInfoList();
            if (subList != null) {
                for (SubscriptionInfo subInfo : subList) {
                    // Prefix match: the handle id only has to begin with a subscription's ICCID,
                    // and the first match in list order wins. Entries with an empty ICCID are
                    // skipped, since an empty prefix would match any id.
                    if (!TextUtils.isEmpty(subInfo.getIccId()) && iccId.startsWith(subInfo.getIccId())) {
                        return subInfo;
                    }
                }
                // A list with no match returns null without a warning; only a null list is logged
                // as a failure.
                return null;
            }
            str = "getSubscriptionInfoByIccId - getActiveSubscriptionInfoList failed";
            Log.warning(LOG_TAG, str);
            return null;
        }
    }

    public static SubscriptionInfo getSubscriptionInfo(Context context, PhoneAccountHandle phoneAccountHandle) {
        String str = null;
        if (phoneAccountHandle == null) {
            str = "getSubscriptionInfo - phoneAccountHandle is null";
            Log.warning(LOG_TAG, str);
            return null;
        }
        PhoneAccount phoneAccount = TelecomUtil.getPhoneAccount2(context, phoneAccountHandle);

        // A missing account, or one without capability bit 4, stops here; the warning calls these
        // non-SIM accounts. Such accounts never reach the subscription lookups.
        if (phoneAccount == null || !phoneAccount.hasCapabilities(4)) {
            str = "getSubscriptionInfo - Not Sim PhoneAccount";
            Log.warning(LOG_TAG, str);
            return null;
        }
        SubscriptionInfo subInfo ;
        if (AsusUtils.isAndroid11OrLater) {
            // Only this branch checks the permission itself before calling getSubscriptionId. The
            // older branch relies on the checks inside the ICCID and sub-id helpers.
            if (!PermissionsUtil.hasReadPhoneStatePermission(context)) {
                str = "getSubscriptionInfo - Permission denied";
                Log.warning(LOG_TAG, str);
                return null;
            }

            TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
            int subId = telephonyManager.getSubscriptionId(phoneAccountHandle);
            subInfo = getSubscriptionInfoBySubId(context, subId);
        } else {
            subInfo = getSubscriptionInfoByIccId(context, phoneAccountHandle.getId());
            if (subInfo == null) {
                Log.warning(LOG_TAG, "getSubscriptionInfo - Try unsafe method");
                // Reached only when no active ICCID matched the handle id; an invalid id from the
                // reflective lookup leaves subInfo null.
                int subId = getSubIdForAccount(context, phoneAccount);
                if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    subInfo = getSubscriptionInfoBySubId(context, subId);
                }
            }
        }
        Log.verboseTagged(LOG_TAG, "getSubscriptionInfo: " + subInfo);
        return subInfo;
    }

    public static String getSimName(Context context, int slotIndex) {
        Log.verboseTagged(LOG_TAG, "getSimName: slotIndex == " + slotIndex);
        String simName = "";

        // Read the user-set SIM name from global settings
        if (slotIndex == -1) {
            // Slot -1 returns the empty string at once, skipping both the settings lookup and the
            // default name.
            return simName;
        } else if (slotIndex == 0) {
            simName = Settings.Global.getString(context.getContentResolver(), "multi_sim_one_slot_name");
        } else if (slotIndex == 1) {
            simName = Settings.Global.getString(context.getContentResolver(), "multi_sim_two_slot_name");
        }

        // An unset setting comes back as null, which isEmpty also catches. A non-negative slot
        // then gets a one-based default: slot 0 becomes "SIM 1", and slot 2, which has no settings
        // key here, becomes "SIM 3". Negative slots other than -1 end with the empty string.
        if (TextUtils.isEmpty(simName)) {
            if (slotIndex < 0){
                Log.verboseTagged(LOG_TAG, "getSimName: simName is Empty.");
            } else {
                simName = "SIM " + (slotIndex + 1);
                Log.verboseTagged(LOG_TAG, "getSimName: simName is Empty. Set simName=" + simName);
            }
        } else {
            Log.verboseTagged(LOG_TAG, "getSimName: simName == " + simName);
        }

        return simName;
    }

    public static String getSimNameForType(Context context, PhoneAccountType type) {
        switch (type) {
            // Only SIM1 and SIM2 map to slots 0 and 1; every other type gives null rather than an
            // empty name.
            case SIM1:
                return getSimName(context, 0);
            case SIM2:
                return getSimName(context, 1);
            default:
                return null;
        }
    }

    public static boolean isCustomSimName(String simName, PhoneAccountType type) {
        // True only for a non-empty name on a non-SIP account that differs from the default
        // getSimName gives that type. "SIM 1" on SIM1 is not custom, but "SIM 1" on SIM2 is,
        // because each default is compared only against its own type.
        return !TextUtils.isEmpty(simName) && type != PhoneAccountType.SIP &&
                (type != PhoneAccountType.SIM1 || !simName.equals("SIM 1")) &&
                (type != PhoneAccountType.SIM2 || !simName.equals("SIM 2"));
    }

    public static boolean isEmergencyNumber(Context context, PhoneAccountHandle handle, String number) {
        int subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        SubscriptionInfo info = getSubscriptionInfo(context, handle);

        if (info != null) {
            subId = info.getSubscriptionId();
        }

        // Retried only when getSubscriptionInfo gave nothing and the account still has capability
        // bit 4, so the reflective lookup gets a second chance. On Android 11 or later,
        // getSubscriptionInfo never tries it.
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            PhoneAccount account = TelecomUtil.getPhoneAccount2(context, handle);
            if (account != null && account.hasCapabilities(4)) {
                subId = getSubIdForAccount(context, account);
            }
        }

        boolean isEmergency;
        // A valid id selects the per-subscription check; otherwise the context-only check decides.
        if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            isEmergency = isLocalEmergencyNumberForSub(context, subId, number);
        } else {
            isEmergency = PhoneNumberUtils.isLocalEmergencyNumber(context, number);
        }

        Log.verboseTagged(LOG_TAG, "isEmergencyNumber: " + isEmergency);
        return isEmergency;
    }

    public static boolean hasMultipleSims(Context context) {
        // Compares TelephonyManager's phone count against one, not the number of active
        // subscriptions.
        return context.getSystemService(TelephonyManager.class).getPhoneCount() > 1;
    }

    public static boolean isJapanSimOperator(Context context) {
        String simOperator = context.getSystemService(TelephonyManager.class).getSimOperator();
        boolean bResult = false;

        // Matches the current SIM operator code against a fixed list of twenty codes; any other
        // string, including an empty one, gives false.
        switch (simOperator) {
            case "44007":
            case "44008":
            case "44050":
            case "44051":
            case "44052":
            case "44053":
            case "44054":
            case "44055":
            case "44056":
            case "44070":
            case "44071":
            case "44072":
            case "44073":
            case "44074":
            case "44075":
            case "44076":
            case "44077":
            case "44079":
            case "44088":
            case "44089":
                bResult = true;
                break;
        }
        return bResult;
    }

    public static TelephonyManager getTelephonyManagerForHandle(Context context, PhoneAccountHandle phoneAccountHandle) {
        // Returns a TelephonyManager scoped to the given account, so queries on it apply to that
        // account rather than the default one.
        return context.getSystemService(TelephonyManager.class).createForPhoneAccountHandle(phoneAccountHandle);
    }
}
