/*
 * Formats phone numbers for display, handles SIP-style addresses, and looks up a place description
 * through libphonenumber's offline geocoder. getCurrentCountryIso is the shared step: it takes the
 * network's country and falls back to a locale's country, and both formatting and geocoding parse
 * against its result.
 */
package com.teltario.asusincallui.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.asusincallui.AsusUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;

public class PhoneNumberHelper {

    /**
     * On Japanese telephony the number is returned untouched; otherwise it is formatted for the
     * country found with the JVM's default locale as fallback.
     */
    public static String formatNumber(Context context, String number) {
        if (AsusUtils.isJapaneseTelephony(context)) {
            return number;
        }
        return PhoneNumberUtils.formatNumber(number, getCurrentCountryIso(context, Locale.getDefault()));
    }

    /**
     * numberE164 is passed along as the normalized form that guides formatting; the Japanese case
     * bypasses it the same way formatNumber does.
     */
    public static String formatNumberForCountry(Context context, String number, String numberE164) {
        if (AsusUtils.isJapaneseTelephony(context)) {
            return number;
        }
        return PhoneNumberUtils.formatNumber(number, numberE164,
                getCurrentCountryIso(context, Locale.getDefault()));
    }

    public static String getCurrentCountryIso(Context context, Locale locale) {
        // Without any network info, we can only guess that the user is in their home country.
        String countryIso = null;
        final TelephonyManager telephonyManager =
                ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        countryIso = telephonyManager.getNetworkCountryIso();

        if (TextUtils.isEmpty(countryIso)) {
            countryIso = locale.getCountry();
            Log.i("PhoneNumberHelper", "getCurrentCountryIso"
                    + " No CountryDetector; falling back to countryIso based on locale: "
                    + countryIso);
        }
        // Uppercasing with Locale.ROOT gives the same result on any device language, e.g. "us"
        // becomes "US". The locale fallback may itself be an empty string.
        return countryIso.toUpperCase(Locale.ROOT);
    }

    private static String toPiiSafeString(Object o) {
        return com.teltario.asusincallui.Log.redact(o);
    }

    /**
     * True for any non-null string containing '@' or its URL-encoded form "%40"; null gives false.
     */
    public static boolean isSipNumber(String number) {
        return number != null && (number.contains("@") || number.contains
                ("%40"));
    }

    /**
     * '@' is searched first and "%40" only if there is none. With no delimiter the whole string is
     * returned, and a null number throws a NullPointerException; e.g. "100%40host" gives "100".
     */
    public static String getUsernameFromUriNumber(String number) {
        // The delimiter between username and domain name can be
        // either '@' or '%40'.
        int delimiterIndex = number.indexOf('@');
        if (delimiterIndex < 0) {
            delimiterIndex = number.indexOf("%40");
        }
        if (delimiterIndex < 0) {
            Log.i("PhoneNumberHelper", "getUsernameFromUriNumber: not SIP address: " + toPiiSafeString(number));
            return number;
        }
        return number.substring(0, delimiterIndex);
    }

    /**
     * Returns null for empty input or when the number cannot be parsed for the current country;
     * otherwise returns the geocoder's description for that number.
     */
    public static String getGeoDescription2(Context context, String raw) {
        Log.v("PhoneNumberHelper", "getGeoDescription('" + toPiiSafeString(raw) + "')...");
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        PhoneNumberOfflineGeocoder geoDescriptionLoader = PhoneNumberOfflineGeocoder.getInstance();
        // The resources' locale is used both as the country fallback and as the language of the
        // description, unlike formatNumber, which falls back to Locale.getDefault().
        Locale locale = context.getResources().getConfiguration().locale;

        String countryIso = getCurrentCountryIso(context, locale);
        Phonenumber.PhoneNumber pn = null;
        try {
            Log.v("PhoneNumberHelper", "parsing '" + toPiiSafeString(raw) + "' for countryIso '" + countryIso + "'...");
            pn = phoneNumberUtil.parse(raw, countryIso);
            Log.v("PhoneNumberHelper", "- parsed number: " + toPiiSafeString(pn));
        } catch (NumberParseException e) {
            Log.v("PhoneNumberHelper", "getGeoDescription: NumberParseException for incoming number '"
                    + toPiiSafeString(raw) + "'");
        }
        if (pn != null) {
            String description = geoDescriptionLoader.getDescriptionForNumber(pn, locale);
            Log.v("PhoneNumberHelper", "- got description: '" + description + "'");
            return description;
        }
        return null;
    }
}
