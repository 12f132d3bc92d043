/*
 * Loads the user-added numbers (is_preload 0) from IvrDbHelper's table in the background and turns
 * them into an IvrNumber list. The last result is kept and delivered again on each start. While
 * the loader is not reset, a listener registered with the shared helper marks the content as
 * changed after every successful insert or delete. That triggers a reload right away if the loader
 * is started, or on its next start if not. Reset drops the cached result and unregisters the
 * listener.
 */
package com.teltario.asusincallui.ivr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;

public class IvrNumberListLoader extends AsyncTaskLoader<ArrayList<IvrNumber>> {
    /**
     * Holds the last result; null means nothing has been loaded since creation or the last reset.
     */
    private ArrayList<IvrNumber> cachedData;
    private IvrDbHelper.OnChangeListener changeListener;

    public IvrNumberListLoader(@NonNull Context context) {
        super(context);
    }

    /**
     * The arguments are ignored; any change leads to a full reload.
     */
    private void onDbChanged(Boolean isInsert, String number, Long contactId) {
        onContentChanged();
    }

    @Override
    public void deliverResult(ArrayList<IvrNumber> data) {
        if (isReset()) {
            // An async query came in while the loader is reset
            return;
        }
        // The result is cached even while stopped, so onStartLoading can deliver it later.
        cachedData = data;
        if (isStarted()) {
            // deliver the data only while started
            super.deliverResult(data);
        }
    }

    @Override
    public ArrayList<IvrNumber> loadInBackground() {
        // Reads through the same singleton helper that performs the inserts and deletes.
        SQLiteDatabase db = IvrDbHelper.getInstance(getContext()).getReadableDatabase();
        Cursor cursor = db.query("numbers",
                new String[]{"number", "preferred_contact_id_or_zero"},
                "is_preload=?",
                new String[]{"0"},
                null,
                null,
                null);
        ArrayList<IvrNumber> ivrNumbers = new ArrayList<>();
        if (cursor != null) {
            // These indexes come from the two-column projection above.
            int numberColIndex = cursor.getColumnIndex("number");
            int preferredColIndex = cursor.getColumnIndex("preferred_contact_id_or_zero");
            while (cursor.moveToNext()) {
                String number = cursor.getString(numberColIndex);
                long preferredContactId = cursor.getLong(preferredColIndex);
                ivrNumbers.add(new IvrNumber(number, preferredContactId));
            }
            cursor.close();
        }
        return ivrNumbers;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        cachedData = null;
        // Unregistering stops the long-lived helper from holding a reference to this loader after
        // reset.
        if (changeListener != null) {
            IvrDbHelper.getInstance(getContext()).removeOnChangeListener(changeListener);
            changeListener = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // deliver the result if we already have it
        if (cachedData != null) {
            deliverResult(cachedData);
        }
        // The null check registers at most one listener per start–reset cycle. The field keeps
        // that same instance so onReset can remove it.
        if (changeListener == null) {
            changeListener = this::onDbChanged;
            IvrDbHelper.getInstance(getContext()).addOnChangeListener(changeListener);
        }
        // has the data set changed since the last time we loaded the data
        if (cachedData == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels any background load still in progress.
        cancelLoad();
    }
}
