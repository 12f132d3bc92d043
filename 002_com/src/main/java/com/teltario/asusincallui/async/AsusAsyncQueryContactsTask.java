/*
 * Looks up caller details for a phone number or SIP address in the contacts provider on a
 * background thread, and hands a CallerInfo, or null, to a listener on the main thread. startQuery
 * checks the read-contacts permission, builds a task carrying a preferred contact id and account
 * type, and runs it either on the shared AsyncTask pool (default directory) or on a small bounded
 * executor (remote directories). The task registers itself under its call id with
 * AsusInCallAsyncTaskManager in onPreExecute and removes itself in onPostExecute, so the manager
 * can call onCancel in between. onCancel stops the task and cancels whichever provider query is in
 * flight through the shared volatile CancellationSignal field; copyDataFromCursor turns the chosen
 * cursor row into CallerInfo.
 */
package com.teltario.asusincallui.async;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.teltario.asusincallui.CallerInfo;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.call.PhoneAccountType;
import com.teltario.asusincallui.util.CallerInfoUtil;
import com.teltario.asusincallui.util.PermissionsUtil;
import com.teltario.asusincallui.util.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsusAsyncQueryContactsTask extends AsyncTask<Void, CallerInfo, CallerInfo>
        implements AsusInCallAsyncTaskManager.CancelableTask {
    private static final String logTag = AsusAsyncQueryContactsTask.class.getSimpleName();

    /**
     * With 0 core threads the first task starts one worker and later tasks wait in the 32-slot
     * queue; a second thread starts only once the queue is full. With two running and 32 waiting,
     * a further task goes to the handler below, which only logs it, so that task never runs and
     * its listener is not called.
     */
    private static final ThreadPoolExecutor queryExecutor = new ThreadPoolExecutor(
            0 /* We never create a core thread */,
            2 /* 2 threads at most */ ,
            60 /* 60 seconds */,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(32),
            (r, executor) -> {
                logRejectedTask(r, executor);
            });

    /**
     * The second argument echoes which kind of lookup produced the result, so one listener can
     * tell default-directory results from remote-directory ones.
     */
    public interface OnQueryCompleteListener {
        void onQueryComplete(CallerInfo callerInfo, boolean queryDefaultDirectory);
    }

    private Context context;
    private String callId;
    private OnQueryCompleteListener listener;
    /**
     * Volatile because onCancel reads it from another thread while the worker thread sets it
     * before each provider query and clears it afterwards; it is null between queries.
     */
    private volatile CancellationSignal cancellationSignal;

    private String number;
    private boolean queryDefaultDirectory;
    /**
     * Zero means no preference: in queryDefaultDirectory any non-null phone lookup result then
     * counts as the preferred contact.
     */
    private long preferContactId = 0;
    private PhoneAccountType preferPhoneAccountType = PhoneAccountType.UNDEFINED_TYPE;


    public AsusAsyncQueryContactsTask(Context context, String number, boolean queryDefaultDirectory,
            OnQueryCompleteListener listener) {
        this.context = context;
        this.number = number;
        this.queryDefaultDirectory = queryDefaultDirectory;
        this.listener = listener;
    }

    /**
     * The number finally shown is the dialed number formatted for the country, using the
     * normalized number from the matched row, not the number stored in the contact; this only
     * happens when a match was found and the number is non-empty.
     */
    @Override
    protected CallerInfo doInBackground(Void... params) {
        CallerInfo callerInfo = null;
        if (queryDefaultDirectory) {
            Log.i(this, "doInBackground start query Default");
            //query contacts from the default directory
            callerInfo = queryDefaultDirectory();
        } else {
            Log.i(this, "doInBackground start query Other");
            //query contacts from the other remote directories
            callerInfo = queryOtherDirectories();
        }
        if (callerInfo != null && !TextUtils.isEmpty(number)) {
            callerInfo.phoneNumber = PhoneNumberHelper.formatNumberForCountry(context, number,
                    callerInfo.normalizedNumber);
        }
        return callerInfo;
    }

    /**
     * SIP addresses are looked up as SIP first, then by their user part when that is a global
     * number; plain numbers are looked up as numbers and retried as SIP when the preferred contact
     * was not found.
     */
    private CallerInfo queryDefaultDirectory() {
        if (PhoneNumberHelper.isSipNumber(number)) {
            // Sip address, lookup by SIP URI.
            CallerInfo sipCallerInfo = getCallerInfoFromUri(
                    buildPhoneLookupUri(number, -1, true));

            if (sipCallerInfo != null) {
                return sipCallerInfo;
            }

            Log.d(AsusAsyncQueryContactsTask.this,
                    "sipCallerInfo is null, do Secondary Lookup If Necessary");

            final String numberFromSipAddressUri = PhoneNumberHelper.getUsernameFromUriNumber(number);

            // If the effective number extracted from a SIP URI by
            // getUsernameFromUriNumber() is not a global phone number (i.e. E164 number), it
            // doesn't make sense to run secondary lookup.
            if (PhoneNumberUtils.isGlobalPhoneNumber(numberFromSipAddressUri) == false) {
                return null;
            }

            return getCallerInfoFromUri(
                    buildPhoneLookupUri(numberFromSipAddressUri, -1, false));
        } else {
            CallerInfo phoneNumberCallerInfo = getCallerInfoFromUri(
                    buildPhoneLookupUri(number, -1, false));
            // Example: preferContactId 7 and the number lookup returns contact 5, so this is false
            // and SIP is tried; if SIP returns contact 7 it wins, if it returns contact 9 contact
            // 5 is kept. With preferContactId 0 only a null result leads to the retry.
            boolean isPreferredContact = phoneNumberCallerInfo != null
                    && (phoneNumberCallerInfo.contactIdOrZero == preferContactId || preferContactId == 0);
            // Checking cancellation here avoids starting a second provider query for a task that
            // is already stopping.
            if (!isCancelled() && !isPreferredContact) {
                // Retry as SIP lookup when the preferred contact was not found.
                CallerInfo sipCallerInfo = getCallerInfoFromUri(
                        buildPhoneLookupUri(number, -1, true));
                // The SIP result replaces the number result only when it is the preferred contact
                // or when the number lookup found nothing at all.
                if ((sipCallerInfo != null && sipCallerInfo.contactIdOrZero == preferContactId)
                        || (phoneNumberCallerInfo == null && sipCallerInfo != null)) {
                    return sipCallerInfo;
                }
            }
            return phoneNumberCallerInfo;
        }
    }

    /**
     * Remote directories are searched one at a time in the order the provider lists them, and the
     * first directory with a match ends the search.
     */
    private CallerInfo queryOtherDirectories() {
        // Use CancellationSignal so the query can be cancelled.
        cancellationSignal = new CancellationSignal();
        List<Long> directories = getDirectoryIds(context, cancellationSignal);
        // Clearing the field keeps a later onCancel from touching the signal of a query that
        // already finished.
        cancellationSignal = null;

        if (directories.size() == 0) {
            Log.i(this, "No other directory");
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        for (long directoryId : directories) {
            final CallerInfo phoneNumberCallerInfo =
                    getCallerInfoFromUri(buildDirectoryFilterUri(number, directoryId));
            if (phoneNumberCallerInfo != null) {
                return phoneNumberCallerInfo;
            }
        }

        return null;
    }

    /**
     * A cancelled task yields null here even when the provider did return a row, because
     * cancellation is checked after the query.
     */
    private CallerInfo getCallerInfoFromUri(Uri uri) {
        Log.d(this, "getCallerInfoFromUri query URI: " + redactUri(uri));
        // A fresh signal is needed for every query, since a CancellationSignal stays cancelled
        // once cancel has been called.
        cancellationSignal = new CancellationSignal();
        CallerInfo callerInfo = getCallerInfo(context, uri, preferPhoneAccountType, preferContactId,
                cancellationSignal);
        cancellationSignal = null;

        Log.d(this, "==> Got mCallerInfo: " + callerInfo);

        if (isCancelled()) {
            return null;
        }

        return callerInfo;
    }

    /*
     * Queries of the default directory run on THREAD_POOL_EXECUTOR, queries of other
     * directories on the limited queryExecutor.
     */
    public static void startQuery(Context context, String number, boolean queryDefaultDirectory,
            OnQueryCompleteListener listener, String callId, PhoneAccountType preferPhoneAccountType, long preferContactId) {
        Log.info(logTag, "##### startQuery #####");
        Log.info(logTag, "- number: " + Log.pii(number));
        Log.info(logTag, "- callId: " + callId);
        Log.info(logTag, "- queryDefaultDirectory: " + queryDefaultDirectory);
        Log.info(logTag, "- preferContactId: " + preferContactId);
        Log.info(logTag, "- preferPhoneAccountType: " + preferPhoneAccountType);

        // Without permission no task is created or registered, and the listener is called at once
        // on the caller's thread with a null result.
        if (!PermissionsUtil.hasReadContactsPermission(context)) {
            Log.w(logTag, "Don't have permission to read contacts.");
            listener.onQueryComplete(null, queryDefaultDirectory);
            return;
        }
        // Preferences and call id must be set before execution, because onPreExecute reads callId
        // and doInBackground reads the preferences.
        AsusAsyncQueryContactsTask asyncTask = new AsusAsyncQueryContactsTask(context, number, queryDefaultDirectory, listener);
        asyncTask.setPreferences(preferContactId, preferPhoneAccountType);
        asyncTask.setCallId(callId);
        Log.info(logTag, "- task: " + asyncTask);
        if (queryDefaultDirectory) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.executeOnExecutor(queryExecutor);
        }
    }

    /**
     * AsyncTask calls this only for a task that was not cancelled, so a cancelled task never
     * notifies its listener.
     */
    @Override
    protected void onPostExecute(CallerInfo callerInfo) {
        Log.d(this, "##### onQueryComplete ##### notify DefaultDirectory = "
                + queryDefaultDirectory + ", mListener=" + listener);
        if (callId != null)
            AsusInCallAsyncTaskManager.removeTask(callId, this);
        listener.onQueryComplete(callerInfo, queryDefaultDirectory);
    }

    private void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * cancel(true) marks the task cancelled and interrupts its worker; the field is copied to a
     * local first because the worker may set it to null between the check and the cancel call.
     */
    @Override
    public void onCancel() {
        cancel(true);
        final CancellationSignal signal = cancellationSignal;
        if (signal != null && !signal.isCanceled()) {
            signal.cancel();
        }
        cancellationSignal = null;
    }

    /**
     * Runs on the thread that calls executeOnExecutor, before the task is handed to the executor,
     * so a task still waiting in the queue is already registered and can be cancelled.
     */
    @Override
    protected void onPreExecute() {
        if (callId != null) {
            AsusInCallAsyncTaskManager.addTask(callId, this);
        }
    }

    private static void logRejectedTask(Runnable r, ThreadPoolExecutor executor) {
        Log.w(logTag, "[OTHER] " + r + " is rejected. " + executor.getTaskCount() + " tasks is waiting.");
    }

    /**
     * A null projection returns every column the URI offers. No rows yields null, one row is read
     * from the first position, and any exception, including one raised by a cancelled signal, is
     * logged and also yields null; the cursor is closed by try-with-resources.
     */
    private static CallerInfo getCallerInfo(Context context, Uri contactRef,
            PhoneAccountType preferPhoneAccountType,
            long preferContactId,
            CancellationSignal cancellationSignal) {
        CallerInfo info = null;

        try (Cursor cursor = context.getContentResolver().query(contactRef, null, null, null, null, cancellationSignal)) {
            Log.verbose(logTag, "getCallerInfo: based on cursor...");
            if (cursor != null) {
                int cursorCount = cursor.getCount();
                Log.verbose(logTag, "getCallerInfo: cursor != null, count == " + cursorCount);
                // With several rows CallerInfoUtil.getBestMatchPosition picks the row. If that
                // position cannot be reached, the result stays null; there is no fallback to the
                // first row.
                if(cursorCount > 1) {
                    int bestPosition = CallerInfoUtil.getBestMatchPosition(contactRef,
                            cursor, preferPhoneAccountType, preferContactId);
                    if (cursor.moveToPosition(bestPosition)) {
                        info = new CallerInfo();
                        info.contactRefUri = contactRef;
                        copyDataFromCursor(contactRef, info, cursor);
                    }
                } else if (cursor.moveToFirst()) {
                    info = new CallerInfo();
                    info.contactRefUri = contactRef;
                    copyDataFromCursor(contactRef, info, cursor);
                }
            }
        } catch (Exception e) {
            Log.w(logTag, "getCallerInfo: Exception=" + e.getMessage());
        }

        Log.verbose(logTag, "getCallerInfo: " + info);
        return info;
    }

    private static String redactUri(Uri uri) {
        String uriString = "";
        if (uri != null) {
            uriString = uri.toString();
            final int lastSlash = uriString.lastIndexOf('/');
            final int lastQuestion = uriString.lastIndexOf('?');
            if (lastSlash > 0) {
                uriString = uriString.substring(0, lastSlash) + "/xxxxxxx";
                // Add uri original suffix
                if (lastQuestion > 0 && lastQuestion > lastSlash) {
                    uriString += uri.toString().substring(lastQuestion);
                }
            }
        }
        return uriString;
    }

    /**
     * Only the id is needed, since each directory is later searched through its own filter URI.
     */
    private static final String[] directoryProjection = { ContactsContract.Directory._ID };

    /**
     * Returns list of other visible contacts directories to be searched.
     */
    private static List<Long> getDirectoryIds(Context context, CancellationSignal cancellationSignal) {
        final List<Long> directoryIds = new ArrayList<Long>();
        // This is the same path as Directory.ENTERPRISE_CONTENT_URI, so directories of a work
        // profile are listed as well.
        final Uri directoryUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "directories_enterprise");

        // Get directories meeting criteria: caller has access and is remote.
        try (Cursor cursor = context.getContentResolver().query(
                directoryUri, directoryProjection, null, null, null, cancellationSignal)) {
            if (cursor != null) {
                // On a null cursor or an exception the list stays empty, which
                // queryOtherDirectories reports as having no other directory.
                collectRemoteDirectoryIds(cursor, directoryIds);
            }
        } catch (Exception e) {
            Log.w(logTag, "getDirectoryIds: Exception=" + e.getMessage());
        }
        return directoryIds;
    }

    private static void collectRemoteDirectoryIds(Cursor cursor, List<Long> directoryIds) {
        final int idIndex = cursor.getColumnIndex(ContactsContract.Directory._ID);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(idIndex);
            // Only ids the platform reports as remote are kept; local directories are left to the
            // phone lookup path.
            if (Directory.isRemoteDirectoryId(id)) {
                directoryIds.add(id);
            }
        }
    }

    /**
     * Builds {@link android.provider.ContactsContract.PhoneLookup} URI
     */
    private static Uri buildPhoneLookupUri(String number, long directoryId, boolean sip) {
        // Encode the phone number within the URI itself so it can be decoded
        // correctly in ContactsProvider.
        Uri.Builder builder = PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI
                .buildUpon()
                .appendPath(number)
                .appendQueryParameter(PhoneLookup.QUERY_PARAMETER_SIP_ADDRESS, String.valueOf(sip));

        // A directory id of -1 means no directory parameter is added; every call in this file
        // passes -1.
        if (directoryId != -1) {
            builder.appendQueryParameter(
                    ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(directoryId));
        }

        return builder.build();
    }

    /**
     * Builds {@link CommonDataKinds.Phone} filter URI
     */
    private static Uri buildDirectoryFilterUri(String number, long directoryId) {
        // The directory parameter is always set here, and copyDataFromCursor later parses it to
        // decide the enterprise flag.
        Uri.Builder builder = CommonDataKinds.Phone.ENTERPRISE_CONTENT_FILTER_URI
            .buildUpon()
            .appendPath(number);
        builder.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(directoryId));

        return builder.build();
    }

    private static void copyDataFromCursor(Uri queryUri, CallerInfo info, Cursor cursor) {
        final String queryUriString = queryUri.toString();
        Log.verbose(logTag, "copyDataFromCursor uri = " + redactUri(queryUri));

        final int nameColumnIndex;
        final int numberColumnIndex;
        final int normalizedNumberColumnIndex;
        // This is a prefix match, so the enterprise lookup and filter URIs built in this file
        // match their plain counterparts and use the same column names.
        if (queryUriString.startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
            nameColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
            numberColumnIndex = cursor.getColumnIndex(PhoneLookup.NUMBER);
            normalizedNumberColumnIndex = cursor.getColumnIndex(PhoneLookup.NORMALIZED_NUMBER);
        } else if (queryUriString.startsWith(CommonDataKinds.Phone.CONTENT_FILTER_URI.toString())) {
            nameColumnIndex = cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
            numberColumnIndex = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
            normalizedNumberColumnIndex = cursor.getColumnIndex(
                    CommonDataKinds.Phone.NORMALIZED_NUMBER);
        } else {
            Log.w(logTag, "copyDataFromCursor unknown uri, try indexes of PhoneLookup");

            nameColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
            numberColumnIndex = cursor.getColumnIndex(PhoneLookup.NUMBER);
            normalizedNumberColumnIndex = cursor.getColumnIndex(PhoneLookup.NORMALIZED_NUMBER);
        }
        // The remaining columns are read by PhoneLookup names for either URI kind; an index of -1
        // means the column is absent and the field gets its default.
        final int contactIdColumnIndex = cursor.getColumnIndex(PhoneLookup.CONTACT_ID);
        final int lookupKeyColumnIndex = cursor.getColumnIndex(PhoneLookup.LOOKUP_KEY);
        final int photoUriColumnIndex = cursor.getColumnIndex(PhoneLookup.PHOTO_URI);
        final int photoThumbUriColumnIndex = cursor.getColumnIndex(PhoneLookup.PHOTO_THUMBNAIL_URI);
        final int customRingtoneColumnIndex = cursor.getColumnIndex(PhoneLookup.CUSTOM_RINGTONE);
        final int sendToVoicemailColumnIndex = cursor.getColumnIndex(PhoneLookup.SEND_TO_VOICEMAIL);
        final int starredColumnIndex = cursor.getColumnIndex(PhoneLookup.STARRED);

        info.name = (nameColumnIndex != -1) ? cursor.getString(nameColumnIndex) : null;
        // An empty display name is stored as null, so callers need only check for null.
        if (TextUtils.isEmpty(info.name)) {
            info.name = null;
        }
        info.phoneNumber = (numberColumnIndex != -1) ? cursor.getString(numberColumnIndex) : null;
        info.normalizedNumber = (normalizedNumberColumnIndex != -1)
                ? cursor.getString(normalizedNumberColumnIndex) : null;
        info.contactIdOrZero = (contactIdColumnIndex != -1)
                ? cursor.getLong(contactIdColumnIndex) : 0;
        // The lookup key is kept only for a real contact, so contact id 0 also yields a null key.
        info.lookupKey = (lookupKeyColumnIndex != -1 && info.contactIdOrZero != 0)
                ? cursor.getString(lookupKeyColumnIndex) : null;

        final String photoUriString
                = (photoUriColumnIndex != -1) ? cursor.getString(photoUriColumnIndex) : null;
        info.photoUri = TextUtils.isEmpty(photoUriString) ? null : Uri.parse(photoUriString);

        final String photoThumbUriString
                = (photoThumbUriColumnIndex != -1) ? cursor.getString(photoThumbUriColumnIndex) : null;
        info.photoThumbnailUri = TextUtils.isEmpty(photoThumbUriString)
                ? null : Uri.parse(photoThumbUriString);

        final String customRingtone = (customRingtoneColumnIndex != -1)
                ? cursor.getString(customRingtoneColumnIndex): null;
        // An absent ringtone becomes Uri.EMPTY, unlike the photo fields, which become null.
        info.contactRingtoneUri = TextUtils.isEmpty(customRingtone) ?
                Uri.EMPTY : Uri.parse(customRingtone);

        // Only a stored value of exactly 1 counts as true for this flag and for starred.
        info.shouldSendToVoicemail = sendToVoicemailColumnIndex != -1 &&
                cursor.getInt(sendToVoicemailColumnIndex) == 1;
        info.contactStarred = starredColumnIndex != -1 &&
                cursor.getInt(starredColumnIndex) == 1;

        // Only directory filter URIs carry this parameter; when it is absent or not a number, the
        // enterprise flag is decided from the contact id instead.
        final String directory = queryUri.getQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY);
        Long directoryId = null;
        if (directory != null) {
            try {
                directoryId = Long.valueOf(directory);
            } catch (NumberFormatException e) {
                Log.verbose(logTag, "copyDataFromCursor NumberFormatException directory == "
                        + directory);
            }
        }
        info.isEnterpriseContact = (directoryId != null)
                ? ContactsContract.Directory.isEnterpriseDirectoryId(directoryId)
                : ContactsContract.Contacts.isEnterpriseContactId(info.contactIdOrZero);
    }

    /**
     * Must be called before the task executes, since doInBackground reads both values.
     */
    public void setPreferences(long preferContactId, PhoneAccountType preferPhoneAccountType) {
        this.preferContactId = preferContactId;
        this.preferPhoneAccountType = preferPhoneAccountType;
    }
}
