package com.android.dialer.calllog;

import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Builds the contacts provider queries that find the contact of a number.
 */
public class ContactInfoHelper {

    private ContactInfoHelper() {
    }

    /**
     * The phone lookup URI of the number.
     */
    public static Uri getContactInfoLookupUri(String number) {
        return Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    }
}
