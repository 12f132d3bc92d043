package com.teltario.standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;

/**
 * Stand-in for the phone's call log provider (authority call_log), which the app's Wear service
 * reads for the watch. It keeps the calls given to it with addCall in a table with the columns
 * that the app's queries name, and answers those queries on it.
 */
public class CallLogStandIn extends ReadOnlyProvider {

    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    /** Adds a call: the values of its columns (number, date, name, type...); returns its id. */
    public long addCall(ContentValues values) {
        return db.insert("calls", null, values);
    }

    @Override
    public boolean onCreate() {
        // "block" holds the contact id that the VIP call log is filtered by.
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, " + Calls.NUMBER + " TEXT, " + Calls.DATE
                + " INTEGER, " + Calls.TYPE + " INTEGER DEFAULT " + Calls.INCOMING_TYPE + ", "
                + Calls.CACHED_NAME + " TEXT, " + Calls.CACHED_FORMATTED_NUMBER + " TEXT, " + Calls.COUNTRY_ISO
                + " TEXT, " + Calls.PHONE_ACCOUNT_ID + " TEXT, " + Calls.CACHED_LOOKUP_URI + " TEXT, "
                + Calls.NUMBER_PRESENTATION + " INTEGER DEFAULT " + Calls.PRESENTATION_ALLOWED + ", block TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }
}
