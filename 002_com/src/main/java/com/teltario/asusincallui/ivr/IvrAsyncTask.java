/*
 * Checks in the background whether a call's number is in the local IVR numbers table and stores
 * the answer on the call. onPreExecute registers the task with the async task manager under the
 * call id. onPostExecute sets the flag and removes the registration, and cancelLookup lets the
 * manager abort both the task and a running query.
 */
package com.teltario.asusincallui.ivr;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.async.AsusInCallAsyncTaskManager;

public class IvrAsyncTask extends AsyncTask<Void, Void, Boolean>
  implements AsusInCallAsyncTaskManager.CancelableTask
{
  private CancellationSignal cancellationSignal;
  private Call call;
  private Context context;
  private String number;

  public IvrAsyncTask(Context context, Call call)
  {
    this.context = context;
    this.call = call;
    // Holds the call id, which is the key used to add this task to the task manager and remove it.
    this.number = this.call.getId();
  }

  protected void applyIvrResult(Boolean isIvr)
  {
    this.call.setIsIvr(isIvr.booleanValue());
    AsusInCallAsyncTaskManager.removeTask(this.number, this);
  }

  @Override
  public void cancelLookup()
  {
    cancel(true);
    // The signal is non-null only while the database query runs, so this also aborts a query in
    // progress.
    CancellationSignal signal = this.cancellationSignal;
    if ((signal != null) && (!signal.isCanceled()))
      signal.cancel();
    this.cancellationSignal = null;
  }

  // Checks whether the call's number is stored in the IVR numbers table.
  protected Boolean queryInBackground(Void[] params)
  {
    String phoneNumber = this.call.getNumber();
    if (TextUtils.isEmpty(phoneNumber))
      return Boolean.valueOf(false);
    SQLiteDatabase database = IvrDbHelper.getInstance(this.context).getReadableDatabase();
    String[] columns = new String[1];
    // Selecting a constant column means only the row count decides the result.
    columns[0] = "1";
    String[] selectionArgs = new String[1];
    selectionArgs[0] = phoneNumber;
    this.cancellationSignal = new CancellationSignal();
    // PHONE_NUMBERS_EQUAL is Android's SQLite phone-number comparison, so stored numbers can match
    // despite formatting differences.
    Cursor cursor = database.query(false, "numbers", columns, "PHONE_NUMBERS_EQUAL(number, ?, 0)", selectionArgs, null, null, null, null, this.cancellationSignal);
    this.cancellationSignal = null;
    boolean found = false;
    if (cursor != null)
    {
      int count = cursor.getCount();
      found = false;
      if (count > 0)
        found = true;
      cursor.close();
    }
    return Boolean.valueOf(found);
  }

  @Override
  protected Boolean doInBackground(Void... params)
  {
    return queryInBackground(params);
  }

  @Override
  protected void onPostExecute(Boolean result)
  {
    applyIvrResult(result);
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
    AsusInCallAsyncTaskManager.addTask(this.number, this);
  }
}
