/*
 * Keeps one process-wide SQLite table of IVR numbers, holding preload rows (is_preload 1, seeded
 * from a resource array) and user rows (is_preload 0). Inserts and deletes run on
 * AsyncTask.SERIAL_EXECUTOR, one at a time and in call order, away from the calling thread.
 * Registered listeners are notified from onPostExecute, and only when a row was actually added or
 * removed. Numbers are matched with Android's PHONE_NUMBERS_EQUAL SQL function rather than plain
 * string equality. One shared last-operation record drops a repeat of the same operation on the
 * same number within 30 seconds.
 */
package com.teltario.asusincallui.ivr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;

import java.util.HashSet;

public class IvrDbHelper extends SQLiteOpenHelper {

    public interface OnChangeListener {
        void onNumberChanged(Boolean change, String number, Long preferredContactIdOrZero);
    }

    private enum Operation {
        NONE, INSERT, DELETE
    }

    /**
     * Created by the first getInstance call and then returned to every later caller.
     */
    private static IvrDbHelper instance;

    /**
     * A set, so a listener added twice is still called only once per change.
     */
    private HashSet<OnChangeListener> listeners = new HashSet<>();
    /**
     * These three fields are shared by insert and delete. Any accepted call of either kind
     * overwrites them, so an insert followed by a delete of the same number lets the next insert
     * through.
     */
    private Operation lastOperation = Operation.NONE;
    private String lastNumber = "";
    private long lastOperationTime = 0;
    private Context context;

    private IvrDbHelper(@NonNull Context context) {
        super(context, "ivr.db", null, 1);
        this.context = context;
    }

    public static IvrDbHelper getInstance(@NonNull Context context) {
        if (instance == null) {
            // The application context is stored because the singleton outlives whatever component
            // first asks for it.
            Context appContext = context.getApplicationContext();
            instance = new IvrDbHelper(appContext);
        }
        return instance;
    }

    /**
     * The transaction is marked successful only if the loop completes without an exception.
     * Otherwise endTransaction rolls back every row inserted in this call.
     */
    private void insertPreloadNumbers(SQLiteDatabase db, String[] numbers) {
        db.beginTransaction();
        try {
            for (String number : numbers) {
                ContentValues values = new ContentValues();
                values.put("number", number);
                values.put("is_preload", 1);
                db.insert("numbers", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void deletePreloadNumbers(SQLiteDatabase db) {
        db.delete("numbers", "is_preload == ?", new String[]{"1"});
    }

    /**
     * Deletes matching rows whatever their is_preload value. onUpgrade uses this to remove user
     * copies of preload numbers before adding them back.
     */
    private void deleteNumbers(SQLiteDatabase db, String[] numbers) {
        db.beginTransaction();
        try {
            for (String number : numbers) {
                db.delete("numbers", "PHONE_NUMBERS_EQUAL(number, ?, 0)", new String[]{number});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void notifyListeners(Boolean change, String number, long contactId) {
        for (OnChangeListener listener : listeners) {
            listener.onNumberChanged(change, number, contactId);
        }
    }

    public void addOnChangeListener(OnChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnChangeListener(OnChangeListener listener) {
        listeners.remove(listener);
    }

    public void asyncInsertNumberIfNotExist(@NonNull final String number,
            final long preferredContactIdOrZero) {
        Log.logFrom(this, "asyncInsertNumberIfNotExist: " +
                "number == " + Log.toLogString(number) + ", " +
                "preferredContactIdOrZero == " + Log.toLogString(preferredContactIdOrZero));
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // elapsedRealtime is monotonic, so changes to the wall clock cannot break the 30-second
        // window.
        final long currentTime = SystemClock.elapsedRealtime();
        // Example: inserting "123" at t = 10,000 ms and again at t = 25,000 ms gives a difference
        // of 15,000 < 30,000, so the second call is ignored. A third call at t = 45,000 is
        // accepted.
        if (lastOperation == Operation.INSERT &&
                lastNumber.contentEquals(number) &&
                currentTime - lastOperationTime < 1000 * 30) {
            Log.logFrom(this, "asyncInsertNumberIfNotExist: duplicate operation, ignore");
            return;
        }
        // The record is updated before the background existence check, so a call that later finds
        // the number already stored still counts as the last insert.
        lastOperation = Operation.INSERT;
        lastNumber = number;
        lastOperationTime = currentTime;

        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                SQLiteDatabase db = getWritableDatabase();
                Cursor cursor = db.query(
                        "numbers",
                        new String[]{"1"},
                        "PHONE_NUMBERS_EQUAL(number, ?, 0)",
                        new String[]{number},
                        null,
                        null,
                        null);
                // Holds the number of rows that match the number, or 0 if there is no cursor.
                int exists = 0;
                if (cursor != null) {
                    exists = cursor.getCount();
                    cursor.close();
                }
                if (exists > 0) {
                    Log.logFrom(this, "doInBackground: " + Log.toLogString(number) + " already exist, ignore");
                    // -1 is also what db.insert returns on failure, so onPostExecute treats
                    // "already exists" and "insert failed" the same way and notifies no one.
                    return (long) -1;
                } else {
                    ContentValues values = new ContentValues();
                    values.put("number", number);
                    values.put("is_preload", 0);
                    values.put("preferred_contact_id_or_zero", preferredContactIdOrZero);
                    return db.insert("numbers", null, values);
                }
            }

            @Override
            protected void onPostExecute(Long newId) {
                if (newId != -1) {
                    Log.logFrom(this, "onPostExecute: " + Log.toLogString(number) + " is successfully inserted");
                    notifyListeners(true, number, preferredContactIdOrZero);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void asyncDeleteNumber(@NonNull final String number) {
        Log.logFrom(this, "asyncDeleteNumber: number == " + Log.toLogString(number));
        if (TextUtils.isEmpty(number)) {
            return;
        }
        final long currentTime = SystemClock.elapsedRealtime();
        if (lastOperation == Operation.DELETE &&
                lastNumber.contentEquals(number) &&
                currentTime - lastOperationTime < 1000 * 30) {
            Log.logFrom(this, "asyncDeleteNumber: duplicate operation, ignore");
            return;
        }
        lastOperation = Operation.DELETE;
        lastNumber = number;
        lastOperationTime = currentTime;

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                SQLiteDatabase db = getWritableDatabase();
                // Only user rows (is_preload 0) can be deleted here, so preload numbers stay. The
                // result is the number of rows removed.
                return db.delete(
                        "numbers",
                        "PHONE_NUMBERS_EQUAL(number, ?, 0) AND is_preload=?",
                        new String[]{number, "0"});
            }

            @Override
            protected void onPostExecute(Integer rows) {
                if (rows > 0) {
                    Log.logFrom(this, "onPostExecute: " + Log.toLogString(number) + " is successfully deleted");
                    // 0 is passed as the contact id, meaning no preferred contact.
                    notifyListeners(false, number, 0);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs when the database file is first created: it builds the table and then seeds the preload
     * numbers from resources.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE numbers (" +
                "_id INTEGER PRIMARY KEY," +
                "number TEXT NOT NULL," +
                "is_preload INTEGER DEFAULT 0," +
                "preferred_contact_id_or_zero INTEGER DEFAULT 0" +
                ")");
        String[] preloadNumbers = context.getResources()
                .getStringArray(R.array.asus_preload_ivr_numbers);
        insertPreloadNumbers(db, preloadNumbers);
    }

    /**
     * Replaces the preload set with the current resource array. It removes all old preload rows,
     * then any row matching a new preload number, then inserts the new numbers as preload rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        deletePreloadNumbers(db);
        String[] preloadNumbers = context.getResources()
                .getStringArray(R.array.asus_preload_ivr_numbers);
        deleteNumbers(db, preloadNumbers);
        insertPreloadNumbers(db, preloadNumbers);
    }
}
