package com.teltario.asusincallui.widget.cover;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.teltario.asusincallui.Log;

import java.io.InputStream;

/**
 * Reads the rows of the cover queries made by CoverInfoAsyncQuery. Each getter reads the first row
 * of the cursor and returns a default (null, 0 or -1) when there is none.
 */
class CoverInfoUtil {
    private static final String TAG = "CoverInfoUtil";

    private static final String COVER_URI = "content://com.android.contacts/contact_cover/";
    private static final String COLUMN_COVER_URI = "uri";
    private static final String COLUMN_COVER_TYPE = "type";
    /** The cover type of a contact that uses the default cover. */
    private static final int COVER_TYPE_DEFAULT = 0;

    static String getCoverUri(Cursor cursor) {
        return getString(cursor, COLUMN_COVER_URI);
    }

    static int getCoverType(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(COLUMN_COVER_TYPE);
            if (index >= 0) {
                return cursor.getInt(index);
            }
        }
        return COVER_TYPE_DEFAULT;
    }

    static String getFirstSourceId(Cursor cursor) {
        return getString(cursor, ContactsContract.RawContacts.SOURCE_ID);
    }

    static long getFaceBookUserId(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("_id");
            if (index >= 0) {
                return cursor.getLong(index);
            }
        }
        return -1;
    }

    static String getFaceBookUri(Cursor cursor) {
        return getString(cursor, "usd_data1");
    }

    /**
     * Switches the contact's cover back to the default one.
     */
    static void useDeafultCover(Context context, long contactId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_COVER_TYPE, COVER_TYPE_DEFAULT);
        try {
            context.getContentResolver().update(Uri.parse(COVER_URI + contactId), values, null, null);
        } catch (Exception e) {
            Log.d(TAG, "useDeafultCover(): " + e);
        }
    }

    /**
     * Decodes the image at coverUri, or returns null when there is none.
     */
    static Bitmap getCoverBitmap(Context context, String coverUri) {
        if (TextUtils.isEmpty(coverUri)) {
            return null;
        }
        try (InputStream stream = context.getContentResolver().openInputStream(Uri.parse(coverUri))) {
            return stream == null ? null : BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            Log.d(TAG, "getCoverBitmap(): " + e);
            return null;
        }
    }

    private static String getString(Cursor cursor, String column) {
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(column);
            if (index >= 0) {
                return cursor.getString(index);
            }
        }
        return null;
    }
}
