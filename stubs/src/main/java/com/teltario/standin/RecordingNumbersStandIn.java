package com.teltario.standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the sound recorder's provider of the numbers chosen for auto recording (authority
 * autocallrecordinguserlist, path autocallrecordingusernumber, column phonenumber). It keeps the
 * numbers given to it with addNumber and answers the app's queries on them.
 */
public class RecordingNumbersStandIn extends ReadOnlyProvider {

    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    public void addNumber(String number) {
        ContentValues values = new ContentValues();
        values.put("phonenumber", number);
        db.insert("autocallrecordingusernumber", null, values);
    }

    @Override
    public boolean onCreate() {
        db.execSQL("CREATE TABLE autocallrecordingusernumber (_id INTEGER PRIMARY KEY, phonenumber TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query("autocallrecordingusernumber", projection, selection, selectionArgs, null, null, sortOrder);
    }
}
