package com.android.contacts.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Reads telephony facts for phone number handling.
 */
public class TelephonyManagerUtils {

    private TelephonyManagerUtils() {
    }

    /**
     * The upper-case ISO country code of the network the phone is on, else of the SIM, else of
     * the given locale.
     */
    public static String getCurrentCountryIso(Context context, Locale locale) {
        String countryIso = null;
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        if (telephonyManager != null) {
            countryIso = telephonyManager.getNetworkCountryIso();
            if (TextUtils.isEmpty(countryIso)) {
                countryIso = telephonyManager.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = locale.getCountry();
        }
        return countryIso.toUpperCase(Locale.US);
    }
}
