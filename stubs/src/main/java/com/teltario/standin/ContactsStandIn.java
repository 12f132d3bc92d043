package com.teltario.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the contacts provider (authority com.android.contacts), another app that the
 * in-call app queries. It answers the phone lookups (phone_lookup and phone_lookup_enterprise)
 * by matching the number against the contacts given to it with addContact; every other query
 * gets an empty cursor.
 */
public class ContactsStandIn extends ContentProvider {

    private static final String[] LOOKUP_COLUMNS = {PhoneLookup._ID, PhoneLookup.CONTACT_ID,
            PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER,
            PhoneLookup.NORMALIZED_NUMBER, PhoneLookup.TYPE, PhoneLookup.LABEL};

    private final List<String[]> contacts = new ArrayList<>();

    /** Adds a contact with one phone number. */
    public void addContact(String name, String number) {
        contacts.add(new String[] {name, number});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !segments.get(0).startsWith("phone_lookup")) {
            return new MatrixCursor(projection != null ? projection : new String[] {"_id"});
        }
        String number = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(LOOKUP_COLUMNS);
        for (int i = 0; i < contacts.size(); i++) {
            String[] contact = contacts.get(i);
            if (PhoneNumberUtils.compare(number, contact[1])) {
                long id = i + 1;
                cursor.addRow(new Object[] {id, id, "lookup" + id, contact[0], contact[1],
                        PhoneNumberUtils.normalizeNumber(contact[1]), 2, null});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
