/*
 * Turns a phone number into a geographic description, such as a region name, using
 * libphonenumber's offline geocoder. The number is parsed against the country ISO that
 * TelephonyManagerUtils reports for the current locale, and the description is produced in that
 * same locale.
 */
package com.android.dialer.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.contacts.common.util.TelephonyManagerUtils;
import com.google.common.collect.Sets;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;
import java.util.Set;

public class PhoneNumberUtil {
    private static final Set<String> INVALID_NUMBERS = Sets.newHashSet(new String[]{"-1", "-2", "-3"});

    /**
     * Routes every number and parsed object logged here through the app's Log.toSafeString, so all
     * log lines format them the same way.
     */
    private static String toSafeString(Object object)
    {
        return com.teltario.asusincallui.Log.toSafeString(object);
    }

    /**
     * Returns null for a null or empty number and for any number libphonenumber cannot parse.
     * Otherwise it returns the geocoder's description. A number without a leading plus sign is
     * read as local to countryIso, so the same digits can map to different regions under different
     * networks or locales.
     */
    public static String getGeoDescription2(Context context, final String number)
    {
        Log.v("PhoneNumberUtil", "getGeoDescription('" + toSafeString(number) + "')...");
        Phonenumber.PhoneNumber phoneNumber = null;
        if (!TextUtils.isEmpty(number))
        {
            final com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            final PhoneNumberOfflineGeocoder geocoder = PhoneNumberOfflineGeocoder.getInstance();
            Locale locale = context.getResources().getConfiguration().locale;
            String countryIso = TelephonyManagerUtils.getCurrentCountryIso(context, locale);
            try
            {
                Log.v("PhoneNumberUtil", "parsing '" + toSafeString(number) + "' for countryIso '" + countryIso + "'...");
                phoneNumber = phoneUtil.parse(number, countryIso);
                Log.v("PhoneNumberUtil", "- parsed number: " + toSafeString(phoneNumber));
                if (phoneNumber != null)
                {
                    String description = geocoder.getDescriptionForNumber(phoneNumber, locale);
                    Log.v("PhoneNumberUtil", "- got description: '" + description + "'");
                    return description;
                }
            }
            catch (NumberParseException e)
            {
                // Parse failures are only logged, and control falls through to the null return.
                Log.v("PhoneNumberUtil", "getGeoDescription: NumberParseException for incoming number '" + toSafeString(number) + "'");
            }
        }
        return null;
    }
}
