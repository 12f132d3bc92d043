/*
 * Decides in the background whether a call should be recorded automatically, based on global
 * settings and the call's numbers, and passes the boolean to a listener. startQuery creates and
 * starts the task. onPreExecute registers it with AsusInCallAsyncTaskManager under the call id,
 * and onPostExecute notifies the listener and unregisters it. The enable setting must be on, and
 * then one of three rules must hold: all numbers are selected, unknown numbers are selected and a
 * party is not a contact, or a party's number is in a provider list. For a conference call the
 * child calls supply the numbers and the contact state.
 */
package com.teltario.asusincallui.async;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.ContactInfoCache;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.util.PermissionsUtil;
import com.teltario.asusincallui.util.TelecomUtil;

import java.util.ArrayList;

/**
 * Responsible for querying asynchronously whether recording for a call shall be auto enabled.
 */

public class AsusAsyncQueryAutoCallRecordingTask extends AsyncTask<Void, Void, Boolean>
    implements AsusInCallAsyncTaskManager.CancelableTask {

    public interface OnQueryCompleteListener {
        void onQueryComplete(boolean result);
    }

    /**
     * Content provider holding the user's list of numbers for automatic recording; isNumberInList
     * queries it on its phonenumber column.
     */
    private static final Uri numberListUri = Uri.parse(
            "content://autocallrecordinguserlist/autocallrecordingusernumber");

    /**
     * Set only while the list query runs, so onCancel can abort it from another thread.
     */
    private volatile CancellationSignal cancellationSignal;

    private String callId;

    private Context context;

    private Call call;

    private OnQueryCompleteListener listener;

    /**
     * @param context          Must not be null.
     * @param queryCompListener Listener to be notified when async operation has completed.
     */
    private AsusAsyncQueryAutoCallRecordingTask(Context context, Call call,
                                                   OnQueryCompleteListener queryCompListener) {

        this.listener = queryCompListener;
        this.context = context;
        this.call = call;
        this.callId = call.getCallId();
    }

    /**
     * For a conference this recurses into the child calls and concatenates their results. An
     * emergency call contributes the line number of its phone account, and any other call
     * contributes the number in its ContactInfoCache entry. Calls with no usable number add
     * nothing, so the list may be empty.
     */
    private ArrayList<String> collectNumbers(Context context, Call call) {
        ArrayList<String> numbers = new ArrayList<String>();

        if (call.isConference()) {
            for (Call childCall :
                    CallList.getInstance().getChildCalls(call)) {
                numbers.addAll(collectNumbers(context, childCall));
            }
        } else {
            if (call.isEmergency()) {
                // use SIM phone number
                final String simPhoneNumber =
                        TelecomUtil.getLine1Number2(context, call.getPhoneAccountHandle());

                if (TextUtils.isEmpty(simPhoneNumber)) {
                    return numbers;
                } else {
                    numbers.add(simPhoneNumber);

                }
            } else {
                ContactInfoCache.ContactCacheEntry cce = ContactInfoCache
                        .getInstance(context).getInfo(call.getCallId());

                if (cce == null || TextUtils.isEmpty(cce.number)) {
                    return numbers;
                } else {
                    numbers.add(cce.number);
                }
            }
        }

        return numbers;
    }

    /**
     * A party counts as non-contact only when its cache entry exists and has no lookup URI; a
     * party with no cache entry does not count. For a conference the first such child ends the
     * scan.
     */
    private boolean hasNonContactNumber2() {

        ContactInfoCache cic = ContactInfoCache.getInstance(context);
        boolean result = false;

        if (call.isConference()) {

            for (Call childCall :
                    CallList.getInstance().getChildCalls(call)) {

                ContactInfoCache.ContactCacheEntry cce = cic.getInfo(childCall.getCallId());
                if (cce != null && cce.lookupUri == null) {
                    result = true; // has a non-contact number
                    break;
                }
            }
        } else {
            ContactInfoCache.ContactCacheEntry cce = cic.getInfo(call.getCallId());
            if (cce != null && cce.lookupUri == null) { // non-contact number
                result = true;
            }
        }

        Log.verbose(this, "hasNonContactNumber(): " + result);

        return result;
    }

    private boolean isAutoRecordingAll2() {
        boolean result;

        // When the setting is absent, the default 0 equals NUMBERS_ALL, so an unset value means
        // every number is recorded once recording is enabled.
        int numbersSettingValue = Settings.Global.getInt(context.getContentResolver(),
                "button_auto_record_settings_key",
                0
        );

        final int NUMBERS_ALL = 0;

        Log.verbose(this, "isAutoRecordingAll(): numbersSettingValue = " + numbersSettingValue);

        result = (numbersSettingValue == NUMBERS_ALL);

        return result;
    }

    private boolean isAutoRecordingEnabled2() {
        boolean result;

        // An unset value defaults to 0, which leaves automatic recording disabled.
        int enabledSettingValue = Settings.Global.getInt(
                context.getContentResolver(),
                "button_auto_call_recording_settings_key",
                0
        );

        final int SETTING_ENABLED = 1;

        result = (enabledSettingValue == SETTING_ENABLED);

        Log.verbose(this, "isAutoRecordingEnabled(): enabledSettingValue = " + enabledSettingValue);

        return result;
    }

    private boolean isAutoRecordingNonContact2() {
        // Use to check if auto recording for non-contact number setting is enabled or disabled.
        boolean result;

        int nonContactNumberSettingValue = Settings.Global.getInt(context.getContentResolver(),
                "button_call_recording_unknown_numbers_key",
                0
        );

        final int ENABLED = 1;

        Log.verbose(this, "isAutoRecordingNonContact(): nonContactNumberSettingValue = "
                + nonContactNumberSettingValue);

        result = (nonContactNumberSettingValue == ENABLED);

        return result;
    }

    private boolean isNumberInList() {
        boolean result;
        String what = "isNumbersInList: ";

        final boolean permissionGranted =
                PermissionsUtil.hasReadContactsPermission(context);

        // Without permission to read contacts the list is not queried and the result is false.
        if (!permissionGranted) {
            what += "No permission granted.";
            result = false;

        } else {

            final ArrayList<String> numbers = collectNumbers(context, call);

            // An empty list would produce an empty selection, so the method returns false early;
            // this path skips the final log line.
            if (numbers.isEmpty()) {
                Log.verbose(this, what + "no number.");
                return false;
            }

            final String[] projection = {
                    "phonenumber"
            };

            StringBuilder builder = new StringBuilder();
            String[] selectionArgs = new String[numbers.size()];

            // Builds one PHONE_NUMBERS_EQUAL clause per number, joined by OR, and passes each
            // number stripped of separators as its argument. Example: the numbers "555-1234" and
            // "555 9876" give two clauses with the arguments "5551234" and "5559876".
            for (int i = 0; i < numbers.size(); i++) {

                if (i > 0) {
                    builder.append(" OR ");
                }
                builder.append("PHONE_NUMBERS_EQUAL( phonenumber, ?, 0 )");
                selectionArgs[i] = PhoneNumberUtils.stripSeparators(numbers.get(i));
            }
            final String where = builder.toString();

            cancellationSignal = new CancellationSignal();

            final Cursor cursor =
                    context.getContentResolver().query(numberListUri, projection, where, selectionArgs,
                            null, cancellationSignal);

            cancellationSignal = null;

            if (cursor != null) {
                // Any matching row counts as a hit, and a null cursor is treated as no match.
                if (cursor.getCount() > 0) {
                    result = true;
                } else {
                    result = false;
                }

                cursor.close();
            } else {
                result =false;
            }

            what += result;

        }

        Log.verbose(this, what);

        return result;
    }

    /**
     * Begins asynchronous query for Auto Call Recording setting for a give call.
     *
     * @param call The call for which the user using auto recording.
     * @param queryCompListener Listener to be notified when async operation has completed.
     */
    public static void startQuery(Context context, Call call,
                                  OnQueryCompleteListener queryCompListener) {

        AsusAsyncQueryAutoCallRecordingTask task =
                new AsusAsyncQueryAutoCallRecordingTask(context, call, queryCompListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // The checks run left to right and stop at the first decisive result. The settings are
        // read first, and the provider query in isNumberInList runs only when recording is enabled
        // and neither the all-numbers rule nor the unknown-number rule has matched. Example:
        // enabled = 1, all-numbers = 2 and unknown = 1 with a non-contact party give true without
        // querying the list.
        boolean result = false;

        // Check for Sound Recording settings

        if (isAutoRecordingEnabled2()
                && (isAutoRecordingAll2()
                || (isAutoRecordingNonContact2() &&
                        hasNonContactNumber2()) ||
                        isNumberInList())
                ) {

            result = true;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {

        Log.verbose(this, "Complete. result=" + aBoolean + ", Notify " + listener);
        // The listener is called without a null check, so startQuery needs a non-null listener. It
        // is called before the task is removed from the manager.
        listener.onQueryComplete(aBoolean);

        AsusInCallAsyncTaskManager.removeTask(callId, this);
    };

    @Override
    public void onCancel() {

        // For a cancelled task AsyncTask runs onCancelled instead of onPostExecute, so the
        // listener is not called for a cancelled query.
        cancel(true); // May interrupt on progress.

        final CancellationSignal signal = cancellationSignal;
        if (signal != null) {
            if (!signal.isCanceled()) {
                signal.cancel();
            }

            cancellationSignal = null;
        }
    }

    @Override
    protected void onPreExecute() {
        Log.verbose(this, "startQuery for call " + callId);
        AsusInCallAsyncTaskManager.addTask(callId, this);
    }
}
