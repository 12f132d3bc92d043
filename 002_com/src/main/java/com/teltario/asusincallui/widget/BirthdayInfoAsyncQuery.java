package com.teltario.asusincallui.widget;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;

import com.teltario.asusincallui.AsusInCallUIUtils;
import com.teltario.asusincallui.CallerInfo;
import com.teltario.asusincallui.ContactInfoCache;
import com.teltario.asusincallui.Log;

import java.util.ArrayList;

/**
 * Helper class to asynchronously query the birthday info of a contact and
 * store it in a ContactCacheEntry.
 */
public class BirthdayInfoAsyncQuery {

    private static final String TAG = "BirthdayInfoAsyncQuery";

    /**
     * Stages carried in CookieWrapper.event: raw contact ids first, then birthday rows for those
     * ids, then a no-op step that releases the handler.
     */
    private static final int EVENT_RAW_CONTENT_QUERY = 1;
    private static final int EVENT_BIRTHDAY_INFO_QUERY = 2;
    private static final int EVENT_END_OF_QUERY = 3;

    /**
     * Interface to listen for the completion of the birthday info query.
     */
    public interface OnQueryCompleteListener {
        /**
         * Called when the birthday info query is complete.
         *
         * @param token the token to identify the query, passed in from #startRowContactQuery.
         * @param cookie the cookie object that's passed in from #startRowContactQuery.
         * @param entry the ContactCacheEntry updated with the birthday info
         */
        void onBirthdayInfoQueryComplete(int token, Object cookie, ContactInfoCache.ContactCacheEntry entry);
    }

    /**
     * Wrap the incoming cookie so that we can relay it to the caller.
     */
    private static final class CookieWrapper {
        /**
         * onQueryComplete advances this field, and the same wrapper is reused for the birthday
         * query, so cookie and listener survive both stages.
         */
        public int event;
        public Object cookie; // should be the ContactCacheEntry object
        public OnQueryCompleteListener listener;
    }

    private BirthdayInfoAsyncQueryHandler mHandler;
    private Context mContext;

    /**
     * Creates the query handler and stores the query parameters.
     *
     * @param context Context in use.
     * @param data the URI used in the query, used to validate the query.
     */
    private void allocate(Context context, Uri data) {
        // A null context or uri throws QueryPoolException before any handler exists.
        if (((context == null) || (data == null))) {
            throw new QueryPoolException("Bad context or query uri.");
        }
        mHandler = new BirthdayInfoAsyncQueryHandler (context);
        mHandler.mQueryContext = context;
        mHandler.mQueryUri = data;
        mContext = context;
    }

    /**
     * Releases the relevant data members.
     */
    private void release() {
        // After this, mHandler is null, so this instance cannot start another query.
        mHandler.mQueryContext = null;
        mHandler.mQueryUri = null;
        mHandler = null;
    }

    /**
     * Joins column 0 of every row, e.g. ids 4, 7, 9 give "4,7,9". A null or empty cursor gives "".
     */
    private String getRawContactIds (Cursor cursor) {
        Log.debugTagged(TAG, "getRawContactIds(): cursor = " + cursor);
        String rawContactId = "";
        if (cursor != null && cursor.moveToFirst()) {
            rawContactId += Integer.toString(cursor.getInt(0)) + ",";
            while(cursor.moveToNext()) {
                rawContactId += Integer.toString(cursor.getInt(0)) + ",";
            }
        }
        // Drops the trailing comma left by the loop.
        if (rawContactId.length() > 0) {
            rawContactId = rawContactId.substring(0, rawContactId.length()-1);
        }
        Log.debugTagged(TAG, "getRawContactIds(): raw contact id = " + rawContactId);
        return rawContactId;
    }

    /**
     * Collects column 0 of every row in cursor order; a null or empty cursor gives an empty list.
     */
    private ArrayList<String> getBirthdayInfo(Cursor cursor) {
        Log.debugTagged(TAG, "getBirthdayInfo(): cursor = " + cursor);
        ArrayList<String> birthdayInfo = new ArrayList<String>();
        if (cursor != null && cursor.moveToFirst()) {
            birthdayInfo.add(cursor.getString(0));
            while(cursor.moveToNext()) {
                birthdayInfo.add(cursor.getString(0));
            }
        }
        Log.debugTagged(TAG, "getBirthdayInfo(): birthday info = " + birthdayInfo);
        return birthdayInfo;
    }

    /**
     * Attempts to get a string representation of the data inside a URI,
     * minus the last path.  This is used to sanitize the Uri data before
     * printing it out in logs.
     *
     * If the uri is null, an empty string is returned.
     */
    private static String sanitizeUriToString(Uri uri) {
        String uriString;
        if (uri != null) {
            uriString = uri.toString();
            int indexLastSlash = uriString.lastIndexOf('/');
            if (indexLastSlash > 0) {
                uriString = uriString.substring(0, indexLastSlash) + "/xxxxxxx";
            }
        } else {
            uriString = "";
        }
        return uriString;
    }

    private class BirthdayInfoAsyncQueryHandler extends AsyncQueryHandler{
        private CallerInfo mCallerInfo;

        private Context mQueryContext;
        /**
         * Used to store the query parameters.  This variable gets cleared on release().
         */
        private Uri mQueryUri;

        public BirthdayInfoAsyncQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        /**
         * Installs the custom worker so EVENT_END_OF_QUERY can be answered without touching the
         * content resolver.
         */
        protected Handler createHandler(Looper looper) {
            return new BirthdayInfoWorkerHandler(looper);
        }

        /**
         * Worker handler for the birthday info queries.
         */
        protected class BirthdayInfoWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public BirthdayInfoWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                WorkerArgs args = (WorkerArgs) msg.obj;

                CookieWrapper cookie = (CookieWrapper) args.cookie;
                if (cookie == null) {
                    Log.debugTagged(TAG, "Unexpected command (CookieWrapper is null): " + msg.what +
                            " ignored by BirthdayInfoWorkerHandler, passing onto parent.");
                    super.handleMessage(msg);
                } else {
                    Log.debugTagged(TAG, "msg = " + msg);
                    Log.debugTagged(TAG, "Processing event: " + cookie.event +
                            " token (arg1): " + msg.arg1 +
                            " command: " + msg.what +
                            " query URI: " + sanitizeUriToString(args.uri));

                    switch (cookie.event) {
                        case EVENT_RAW_CONTENT_QUERY:
                            Log.debugTagged(TAG, "BirthdayInfoWorkerHandler: EVENT_RAW_CONTENT_QUERY");
                            super.handleMessage(msg);
                            break;
                        case EVENT_BIRTHDAY_INFO_QUERY:
                            Log.debugTagged(TAG, "BirthdayInfoWorkerHandler: EVENT_BIRTHDAY_INFO_QUERY");
                            super.handleMessage(msg);
                            break;
                        case EVENT_END_OF_QUERY:
                            // Reply directly without running a query
                            Log.debugTagged(TAG, "BirthdayInfoWorkerHandler: EVENT_END_OF_QUERY");
                            // Builds the same reply the default worker would send, but args.result
                            // stays unset, so onQueryComplete gets a null cursor.
                            Message reply = args.handler.obtainMessage(msg.what);
                            reply.obj = args;
                            reply.arg1 = msg.arg1;
                            reply.sendToTarget();
                            break;
                        // Any other event gets no reply, so onQueryComplete never runs for it.
                        default:
                    }
                }
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Log.debugTagged(TAG, "##### onQueryComplete() #####   query complete for token: " + token);

            try {
                //get the cookie and notify the listener.
                CookieWrapper cw = (CookieWrapper) cookie;
                if (cw == null) {
                    Log.debugTagged(TAG, "Cookie is null, ignoring onQueryComplete() request.");
                    return;
                }

                // Checked before the context guard because this step needs no cursor and is the
                // one that releases the handler.
                if (cw.event == EVENT_END_OF_QUERY) {
                    Log.debugTagged(TAG, "onQueryComplete(): EVENT_END_OF_QUERY");
                    release();
                    return;
                }

                if (mQueryContext == null || mQueryUri == null) {
                    throw new QueryPoolException(
                            "Bad context or query uri, or BirthdayInfoAsyncQuery already released.");
                }

                if (cw.event == EVENT_RAW_CONTENT_QUERY) {
                    Log.debugTagged(TAG, "onQueryComplete(): EVENT_RAW_CONTENT_QUERY");
                    String rawContactIds = BirthdayInfoAsyncQuery.this.getRawContactIds(cursor);

                    Uri uri = ContactsContract.Data.CONTENT_URI;
                    String[] projection = {
                            ContactsContract.CommonDataKinds.Event.START_DATE
                    };
                    // Built by concatenation. The ids come from getInt, so the list holds only
                    // digits and commas.
                    String selection = ContactsContract.Data.RAW_CONTACT_ID + " in (" + rawContactIds + ")" + " AND " +
                        ContactsContract.Data.MIMETYPE + " = " + "'" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'" + " AND " +
                        ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
                    Log.debugTagged(TAG, "onQueryComplete(): selection = " + selection);

                    cw.event = EVENT_BIRTHDAY_INFO_QUERY;
                    // The birthday stage runs on a new instance; only that instance later receives
                    // EVENT_END_OF_QUERY and is released.
                    BirthdayInfoAsyncQuery biq = new BirthdayInfoAsyncQuery();
                    biq.allocate(mContext, uri);
                    biq.mHandler.startQuery(token, cw, uri, projection, selection, null, null);
                } else if (cw.event == EVENT_BIRTHDAY_INFO_QUERY) {
                    Log.debugTagged(TAG, "onQueryComplete(): EVENT_BIRTHDAY_INFO_QUERY");
                    ArrayList<String> birthdayInfo = BirthdayInfoAsyncQuery.this.getBirthdayInfo(cursor);
                    // cw.cookie must be a ContactCacheEntry, or this cast throws
                    // ClassCastException.
                    ContactInfoCache.ContactCacheEntry entry = (ContactInfoCache.ContactCacheEntry)cw.cookie;
                    entry.minBirthday = AsusInCallUIUtils.getMinBirthday(birthdayInfo);

                    CookieWrapper c = new CookieWrapper();
                    c.event = EVENT_END_OF_QUERY;
                    // The reply returns through this same handler, so release() runs only after
                    // this callback, and the listener notification below, has finished.
                    startQuery(token, c, null, null, null, null, null);

                    if (cw.listener != null) {
                        Log.debugTagged(TAG, "notifying listener: " + cw.listener.getClass().toString() +
                                " for token: " + token + entry);
                        // cw.cookie and entry are the same object.
                        cw.listener.onBirthdayInfoQueryComplete(token, cw.cookie, entry);
                    }
                }
            } finally {
                // Runs on every path, including the early returns. The end-of-query step arrives
                // with a null cursor.
                if (cursor != null && !cursor.isClosed()) {
                    Log.debugTagged(TAG, "onQueryComplete(): close cursor");
                    cursor.close();
                }
            }
        }
    }

    /**
     * This is thrown when the query context or uri is invalid, or the query
     * has already been released.
     */
    public static class QueryPoolException extends SQLException {
        public QueryPoolException(String error) {
            super(error);
        }
    }

    /**
     * Starts the chain. AsyncQueryHandler needs a Looper on the calling thread. The token is
     * passed unchanged to the listener.
     */
    public static BirthdayInfoAsyncQuery startRowContactQuery(int token, ContactInfoCache.ContactCacheEntry entry, Context context,
            long contactId, OnQueryCompleteListener listener) {

        Log.debugTagged(TAG, "##### BirthdayInfoAsyncQuery startQuery()... #####");
        Log.debugTagged(TAG, "- contactId: " + contactId);

        Uri queryUri;
        String selection;

        // Construct our Uri and selection strings
        queryUri = ContactsContract.RawContacts.CONTENT_URI;
        // contactId is a long, so the selection holds only a number.
        selection = ContactsContract.RawContacts.CONTACT_ID + " = " + contactId;
        Log.debugTagged(TAG, "startRowContactQuery(): selection = " + selection);

        // Setup our projection
        String[] projection = {
                ContactsContract.RawContacts._ID
        };

        BirthdayInfoAsyncQuery biaq = new BirthdayInfoAsyncQuery();
        biaq.allocate(context, queryUri);

        CookieWrapper cw = new CookieWrapper();
        cw.listener = listener;
        cw.cookie = entry;
        cw.event = EVENT_RAW_CONTENT_QUERY;

        // Kick off the query for the raw contact ids
        biaq.mHandler.startQuery(
                token,
                cw,    // cookie = CookieWrapper
                queryUri,
                projection,
                selection,
                null,
                null);

        // The chain never releases the handler of the returned instance.
        return biaq;
    }
}
