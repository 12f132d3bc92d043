/*
 * Reads a separate contacts provider through a ContentResolver: three switch settings and a custom
 * profile from its private_settings paths, and a contact's details for a phone number from its
 * phone_lookup path. The nested interfaces build every provider URI from one scheme and authority,
 * and the two holder classes carry query results as package-visible fields. Constructing the
 * object starts a background task that fills mPreferences through getPrivatePreferences, so
 * mPreferences holds the defaults until that task has run. Both static queries catch any
 * exception, print its stack trace and close their cursor in a finally block.
 */
package com.teltario.asusincallui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.io.File;

public class PrivateContactsQuery {
    private static final String TAG = "[INCALL][PRIVATECONTACTSQUERY]";
    private static final String SCHEME = "content://";
    public static final String AUTHORITY = "com.teltario.privatecontacts.provider";
    public interface PrivateData {
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + File.separator +"data");
    }

    public interface PrivatePhoneLookUp {
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + File.separator +"phone_lookup");
    }

    public interface PrivateRawContacts {
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + File.separator +"raw_contacts");
        public static final String LIST = "list";
    }

    public interface PrivateSettings {
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + File.separator +"private_settings");
        /**
         * Each key is appended as a path segment, and getPrivatePreferences reads the column named
         * by that same last segment, so the segment must match the provider's column name.
         */
        public static final Uri BLOCK_MODE_URI = Uri.withAppendedPath(CONTENT_URI, "key_always_block_calls");
        public static final Uri HIDE_NUMBER_URI = Uri.withAppendedPath(CONTENT_URI, "key_hide_caller_number");
        public static final Uri CUSTOM_PROFILE_URI = Uri.withAppendedPath(CONTENT_URI, "key_custom_profile_switch");
    }

    public static class PrivatePreferences {
        /**
         * Flags stay false when a query returns no row, lacks the column or throws.
         */
        boolean isBlockEnable = false;
        boolean isHideNumberEnable = false;
        boolean isCustomProfileEnable = false;
        /**
         * The profile strings stay null unless the custom-profile row has the matching column.
         */
        String category;
        String phone;
        String photoUri;
        String name;
    }

    public static class PrivateContact {
        /**
         * Filled from a phone_lookup row; stays at zero and null when no row has a number.
         */
        long id;
        long photoId;
        String lookupKey;
        String photoUri;
        String photoThumbUri;
        String number;
        String name;
    }

    private static String mNumber = "";

    // Loads the private preferences off the main thread.
    class QueryAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // Replaces the default instance the constructor set; until then readers see all flags
            // false.
            mPreferences = getPrivatePreferences(mResolver);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

    private ContentResolver mResolver;
    private PrivatePreferences mPreferences;
    /**
     * The query starts at once on the shared thread pool, so construction does not wait for the
     * provider.
     */
    PrivateContactsQuery(Context context) {
        mResolver = context.getContentResolver();
        mPreferences = new PrivatePreferences();
        new QueryAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static PrivatePreferences getPrivatePreferences(ContentResolver resolver) {
        PrivatePreferences preferences = new PrivatePreferences();
        Cursor cursor = null;
        try {
            cursor = resolver.query(PrivateSettings.BLOCK_MODE_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = 0;
                index = cursor.getColumnIndex(PrivateSettings.BLOCK_MODE_URI.getLastPathSegment());
                if (index >= 0) {
                    int value = cursor.getInt(index);
                    // Only the value 1 counts as enabled; 0, 2 or any other value leave the flag
                    // false.
                    preferences.isBlockEnable = (value == 1);
                }
            }
            // The cursor variable is reused by the next query, and the finally block only closes
            // the last cursor, so each earlier one is closed here.
            if (cursor != null) {
                cursor.close();
            }

            cursor = resolver.query(PrivateSettings.HIDE_NUMBER_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = 0;
                index = cursor.getColumnIndex(PrivateSettings.HIDE_NUMBER_URI.getLastPathSegment());
                if (index >= 0) {
                    int value = cursor.getInt(index);
                    preferences.isHideNumberEnable = (value == 1);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            cursor = resolver.query(PrivateSettings.CUSTOM_PROFILE_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = 0;
                index = cursor.getColumnIndex(PrivateSettings.CUSTOM_PROFILE_URI.getLastPathSegment());
                if (index >= 0) {
                    int value = cursor.getInt(index);
                    preferences.isCustomProfileEnable = (value == 1);
                }

                // The profile name, photo, phone and category come from the same row as the
                // custom-profile switch, so they are read only when that query returns a row.
                index = cursor.getColumnIndex("key_custom_profile_name");
                if (index >= 0) {
                    preferences.name = cursor.getString(index);
                }

                index = cursor.getColumnIndex("key_custom_profile_photo");
                if (index >= 0) {
                    preferences.photoUri = cursor.getString(index);
                }

                index = cursor.getColumnIndex("key_custom_profile_phone");
                if (index >= 0) {
                    preferences.phone = cursor.getString(index);
                }

                index = cursor.getColumnIndex("key_custom_profile_phone_category");
                if (index >= 0) {
                    preferences.category = cursor.getString(index);
                }
                cursor.close();
            }
        } catch (Exception e){
            // An exception partway through leaves earlier flags set and later ones at their
            // defaults, and the partly filled preferences are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return preferences;
    }

    /**
     * Returns null only for a null or empty number; otherwise it returns a PrivateContact, left at
     * defaults when nothing matches.
     */
    public static PrivateContact getPrivateContacts(ContentResolver resolver, String number) {
        if( TextUtils.isEmpty(number)) {
            Log.debugTagged(TAG, "getPrivateContacts(): Failed to get private contacts since number is null!");
            return null;
        }

        Cursor cursor = null;
        PrivateContact contact = new PrivateContact();
        try {
            Log.debugTagged(TAG, "getPrivateContacts(): start");
            // withAppendedPath encodes the number as a single path segment, so characters such as
            // spaces or "+" do not split the path.
            Uri uri = Uri.withAppendedPath(PrivatePhoneLookUp.CONTENT_URI, number);
            cursor = resolver.query(
                    uri,
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Each row with a non-null number overwrites every field, so when several rows
                // match, the last such row wins.
                do {
                    // If a column is missing, getColumnIndex gives -1 and the read throws; the
                    // catch below then returns the contact partly filled.
                    String currentNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    if (currentNumber != null) {
                        Log.debugTagged(TAG, "getPrivateContacts(): get contact info");
                        Log.debugTagged(TAG, "getPrivateContacts(): number = " + cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
                        contact.id = cursor.getLong(cursor.getColumnIndex(Phone._ID));
                        contact.photoId = cursor.getLong(cursor.getColumnIndex(Phone.PHOTO_ID));
                        contact.lookupKey = cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY));
                        contact.photoUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_URI));
                        contact.photoThumbUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                        contact.name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                        contact.number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The contact is returned even after an exception, holding whatever fields were set before
        // it.
        return contact;
    }
}
