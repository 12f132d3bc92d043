package com.teltario.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** The part that the other apps' providers here share: they are read, not written, by the app. */
abstract class ReadOnlyProvider extends ContentProvider {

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
