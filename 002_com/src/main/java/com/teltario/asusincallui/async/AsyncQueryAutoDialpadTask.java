/*
 * Checks on a background thread whether the call's number appears in the numbers table of the IVR
 * database and passes true or false to a callback on the main thread. An empty number, a device
 * the user has not yet unlocked, or a database that cannot be opened all give false. Like the
 * contacts query task, it registers under its call id with AsusInCallAsyncTaskManager in
 * onPreExecute and removes itself in onPostExecute; onCancel cancels both the task and the running
 * query.
 */
package com.teltario.asusincallui.async;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.UserManager;
import android.text.TextUtils;

import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.ivr.IvrDbHelper;

public class AsyncQueryAutoDialpadTask extends AsyncTask<Void, Void, Boolean>
        implements AsusInCallAsyncTaskManager.CancelableTask {

    private Context context;
    private String number;
    private String callId;
    private Callback callback;

    private CancellationSignal cancellationSignal;

    public interface Callback {
        void onAutoDialpadResult(boolean needAutoDialpad);
    }

    public AsyncQueryAutoDialpadTask(Context context, String number, Callback callback) {
        this.context = context;
        this.number = number;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Before the user unlocks the device the database is not opened at all and the result is
        // false.
        if(!context.getSystemService(UserManager.class).isUserUnlocked()) {
            String toast = false + ", device is not user unlocked";
            Log.w(this, toast);
            return false;
        }
        SQLiteOpenHelper dbHelper = IvrDbHelper.getInstance(context);
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            String toast = "getReadableDatabase failed: " + e.getMessage();
            Log.w(this, toast);
            return false;
        }
        boolean isNeedAutoDialpad = false;

        // The selected column is the constant 1, because only the number of matching rows matters.
        String isIvr = "1";
        String[] columns = new String[] {isIvr};
        // PHONE_NUMBERS_EQUAL compares by phone-number rules rather than exact text, so
        // differently formatted forms of the same number can match.
        String selection = "PHONE_NUMBERS_EQUAL(number, ?, 0)";
        String[] selectionArgs = new String[] {number};

        cancellationSignal = new CancellationSignal();
        Cursor cursor = db.query(false, "numbers", columns,
                selection, selectionArgs,
                null /* groupBy */,
                null /* having */,
                null /* orderBy */,
                null /* limit */,
                cancellationSignal);
        cancellationSignal = null;

        if (cursor != null) {
            // Any matching row, even a duplicate, turns the result true.
            isNeedAutoDialpad = (cursor.getCount() > 0);
            cursor.close();
        }
        return isNeedAutoDialpad;
    }

    @Override
    protected void onPostExecute(Boolean isNeedAutoDialpad) {
        if (callId != null) {
            AsusInCallAsyncTaskManager.removeTask(callId, this);
        }
        callback.onAutoDialpadResult(isNeedAutoDialpad);
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * Cancels the task by canceling the task itself and its
     * {@code CancellationSignal}.
     */
    @Override
    public void onCancel() {
        // The signal is copied to a local before use, because doInBackground may clear the field
        // at the same moment.
        cancel(true);
        CancellationSignal signal = cancellationSignal;
        if (signal != null && !signal.isCanceled()) {
            signal.cancel();
        }
        cancellationSignal = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callId != null) {
            AsusInCallAsyncTaskManager.addTask(callId, this);
        }
    }
}
