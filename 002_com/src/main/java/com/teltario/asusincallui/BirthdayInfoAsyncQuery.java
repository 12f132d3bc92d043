/*
 * Looks up a contact's birthday through two chained asynchronous ContentResolver queries and
 * stores the result on a ContactCacheEntry. startRowContactQuery queries raw contacts by contact
 * id. When that completes, onQueryComplete turns the raw contact ids into an IN list and starts a
 * birthday-event query on the Data table, using a new instance. When that one completes, it sets
 * entry.minBirthday from CallUtils.getMinBirthday, queues an end marker that releases the handler,
 * and calls the listener. One CookieWrapper carries the listener, the entry and the current step
 * through the chain, and its event field decides what the worker thread and the completion code
 * do.
 */
package com.teltario.asusincallui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.teltario.asusincallui.ContactInfoCache.ContactCacheEntry;

import java.util.ArrayList;

/**
 * This class is used to run queries in the background.  It manages the query
 * pool, and handles message passing to start up a background query, and call
 * the requesting activity/component back once the query has completed (if
 * requested).
 */
public class BirthdayInfoAsyncQuery {

    /**
     * Passed as the AsyncQueryHandler cookie. The same object serves both query steps, with only
     * its event field advanced, so the listener and entry reach the last step unchanged.
     */
    private static final class CookieWrapper {
        public OnQueryCompleteListener listener;
        public Object cookie;
        // Which step of the query chain this cookie belongs to
        public int event;
    }

    // Define an event corresponding to the three existing queries.
    private static final int EVENT_END_OF_QUERY = 3;
    /**
     * The steps run in order: 1 is the raw contact query, 2 the birthday query, and 3 the end
     * marker.
     */
    private static final int EVENT_RAW_CONTENT_QUERY = 1;
    private static final int EVENT_BIRTHDAY_INFO_QUERY = 2;

    /**
     * Kept so the follow-up birthday query can be allocated with the same context.
     */
    private Context mContext;

    private BirthdayInfoAsyncQueryHandler mHandler;

    private class BirthdayInfoAsyncQueryHandler extends AsyncQueryHandler {

        /**
         * The information relevant to the current query.
         */
        private Uri mQueryUri;
        /**
         * Set by allocate and cleared by release. onQueryComplete reads null here as an already
         * released instance and throws.
         */
        private Context mQueryContext;

        protected class BirthdayInfoWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public BirthdayInfoWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Runs on the AsyncQueryHandler worker thread, not the thread that started the
                // query.
                WorkerArgs args = (WorkerArgs) msg.obj;

                CookieWrapper cw = (CookieWrapper) args.cookie;
                // Messages without a CookieWrapper get the default AsyncQueryHandler processing.
                if (cw == null) {
                    // Normal query, execute as usual.
                    Log.d(this,"Unexpected command (CookieWrapper is null): " + msg.what +
                            " ignored by BirthdayInfoWorkerHandler, passing onto parent.");
                    super.handleMessage(msg);
                } else {
                    Log.d(this,"msg = "+msg);
                    Log.d(this,"Processing event: " + cw.event + " token (arg1): " +
                            msg.arg1 + " command: " + msg.what + " query URI: " +
                            sanitizeUriToString(args.uri));

                    switch (cw.event) {
                        case EVENT_RAW_CONTENT_QUERY:
                            Log.d("BirthdayInfoAsyncQuery","BirthdayInfoWorkerHandler: EVENT_RAW_CONTENT_QUERY");

                            super.handleMessage(msg);
                            break;

                        case EVENT_BIRTHDAY_INFO_QUERY:
                            Log.d("BirthdayInfoAsyncQuery","BirthdayInfoWorkerHandler: EVENT_BIRTHDAY_INFO_QUERY");

                            super.handleMessage(msg);
                            break;

                        // The end marker touches no database. It returns the WorkerArgs to the
                        // calling handler with the same command and token. No result is set, so
                        // onQueryComplete receives a null cursor and sees the end event.
                        case EVENT_END_OF_QUERY:
                            Log.d("BirthdayInfoAsyncQuery","BirthdayInfoWorkerHandler: EVENT_END_OF_QUERY");

                            // notify parent this is the end of all queries.
                            Message temp_msg = args.handler.obtainMessage(msg.what);
                            temp_msg.obj = args;
                            temp_msg.arg1 = msg.arg1;
                            temp_msg.sendToTarget();
                            break;
                    }
                }
            }
        }

        /**
         * Asynchronous query handler class for the contact/callerinfo object.
         */
        public BirthdayInfoAsyncQueryHandler(Context context) {
            // Only the resolver is passed here; allocate fills in the query context and URI
            // afterwards.
            super(context.getContentResolver());
        }

        @Override
        protected Handler createHandler(Looper looper) {
            // Installs the custom worker so each message's step can be inspected before the parent
            // runs it.
            return new BirthdayInfoWorkerHandler(looper);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Log.d(this, "##### onQueryComplete() #####   query complete for token: " + token);

            // Check the token and build the entry based on the token.  If we have
            // a listener registered, then call it with the entry.
            try {
                CookieWrapper cw = (CookieWrapper) cookie;
                // Cookie is null, ignore this request.
                if (cw == null) {
                    Log.d(this, "Cookie is null, ignoring onQueryComplete() request.");
                    return;
                }

                // The end marker is checked before the context and URI test, so releasing happens
                // while those fields are still set.
                if (cw.event == EVENT_END_OF_QUERY) {
                    Log.d("BirthdayInfoAsyncQuery","onQueryComplete(): EVENT_END_OF_QUERY");

                    release();
                    return;
                }

                // After release, a late completion fails here and throws QueryPoolException, but
                // the finally block still closes its cursor.
                if ((mQueryContext == null) || (mQueryUri == null)) {
                    throw new QueryPoolException("Bad context or query uri, or " +
                            "BirthdayInfoAsyncQuery already released.");
                }

                if (cw.event == EVENT_RAW_CONTENT_QUERY) {
                    Log.d("BirthdayInfoAsyncQuery", "onQueryComplete(): EVENT_RAW_CONTENT_QUERY");
                    // For example, raw contacts 12 and 15 produce "12,15", so the filter becomes
                    // RAW_CONTACT_ID in (12,15) AND MIMETYPE equals the event item type AND TYPE
                    // equals TYPE_BIRTHDAY.
                    String mRawContactId = getRawContactIds(cursor);
                    Uri mUri = Data.CONTENT_URI;
                    String[] mPrj = {
                            Data.DATA1
                    };
                    String mSelection = Data.RAW_CONTACT_ID + " in (" + mRawContactId+ ") "
                            + "AND " + Data.MIMETYPE + " = '" + Event.CONTENT_ITEM_TYPE + "'"
                            + " AND " + Event.TYPE + " = " + Event.TYPE_BIRTHDAY;
                    Log.d("BirthdayInfoAsyncQuery", "onQueryComplete(): selection = " + mSelection);

                    // The step is advanced before the wrapper is handed to the second query, so
                    // its completion takes the birthday branch.
                    cw.event = EVENT_BIRTHDAY_INFO_QUERY;
                    // The birthday query runs on a separate instance with its own handler. It
                    // keeps the same token and cookie, so the listener sees one continuous
                    // request.
                    BirthdayInfoAsyncQuery mQuery = new BirthdayInfoAsyncQuery(); // allocated another query handler, will auto release after done.
                    mQuery.allocate(mContext, mUri);
                    mQuery.mHandler.startQuery(token, cw, mUri, mPrj, mSelection, null, null);
                } else if (cw.event == EVENT_BIRTHDAY_INFO_QUERY) {
                    Log.d("BirthdayInfoAsyncQuery", "onQueryComplete(): EVENT_BIRTHDAY_INFO_QUERY");
                    // Every DATA1 value is collected, and CallUtils.getMinBirthday reduces the
                    // list to the single value stored on the entry.
                    ArrayList<String> mBirthdayInfo = getBirthdayInfo(cursor);
                    ContactCacheEntry entry = (ContactCacheEntry) cw.cookie;
                    entry.minBirthday = CallUtils.getMinBirthday(mBirthdayInfo);

                    // Send EVENT_END_OF_QUERY so this query handler is released once it gets the message.
                    CookieWrapper endMarker = new CookieWrapper();
                    endMarker.event = EVENT_END_OF_QUERY;
                    startQuery(token, endMarker, null, null, null, null, null);

                    // The listener receives the same entry object it passed in, now with
                    // minBirthday set. The call runs on the thread that owns this query handler.
                    if (cw.listener != null) {
                        Log.d(this,"notifying listener: " + cw.listener.getClass().toString() +
                                " for token: " + token + entry);
                        cw.listener.onBirthdayInfoQueryComplete(token, cw.cookie, entry);
                    }
                }
            } finally {
                // The cursor is closed on every path, including the throw above. The end-marker
                // path arrives with a null cursor.
                if (cursor != null && !cursor.isClosed()) {
                    Log.d("BirthdayInfoAsyncQuery","onQueryComplete(): close cursor");
                    cursor.close();
                }
            }
        }
    }

    public static class QueryPoolException extends SQLException {
        public QueryPoolException(String error) {
            super(error);
        }
    }

    /**
     * Interface to listen for the completion of the query.
     */
    public interface OnQueryCompleteListener {
        /**
         * Birthday Query complete, return information in ContactCacheEntry object.
         */
        void onBirthdayInfoQueryComplete(int token, Object cookie, ContactCacheEntry entry);
    }

    /**
     * Query handler initialization.
     */
    private void allocate(Context context, Uri dataRef) {
        // QueryPoolException extends SQLException, which is unchecked, so bad arguments fail
        // before any handler exists.
        if ((context == null) || (dataRef == null)) {
            throw new QueryPoolException("Bad context or query uri.");
        }
        // AsyncQueryHandler is a Handler bound to the calling thread's Looper, so this must be
        // called on a thread that has one.
        mHandler = new BirthdayInfoAsyncQueryHandler(context);
        mHandler.mQueryContext = context;
        mHandler.mQueryUri = dataRef;
        mContext = context;
    }

    /**
     * Release the query handler.
     */
    private void release() {
        // Clearing the context and URI makes any later completion fail the check in
        // onQueryComplete.
        mHandler.mQueryContext = null;
        mHandler.mQueryUri = null;
        mHandler = null;
    }

    /**
     * Wrap the birthday lookup in an async query.
     *
     * This method starts the birthday query and returns immediately. The
     * Async Query Hander calls the listener upon finished.
     */
    public static BirthdayInfoAsyncQuery startRowContactQuery(int token, ContactCacheEntry entry, Context context, long data, OnQueryCompleteListener listener) {

        Log.d("BirthdayInfoAsyncQuery","##### BirthdayInfoAsyncQuery startQuery()... #####");
        Log.d("BirthdayInfoAsyncQuery","- contactId: " + data);

        Uri mUri = RawContacts.CONTENT_URI;
        // The contact id is concatenated as a number; for example, 42 gives "contact_id = 42".
        String mSelection = RawContacts.CONTACT_ID + " = " + data;
        String[] mPrj = {
                RawContacts._ID
        };

        Log.d("BirthdayInfoAsyncQuery", "startRowContactQuery(): selection = " + mSelection);

        BirthdayInfoAsyncQuery mQuery = new BirthdayInfoAsyncQuery();
        mQuery.allocate(context, mUri);
        CookieWrapper cw = new CookieWrapper();
        cw.listener = listener;
        cw.cookie = entry; // ContactCacheEntry, since it has a reference, no need to send individual variable.
        cw.event = EVENT_RAW_CONTENT_QUERY;

        mQuery.mHandler.startQuery(token, cw, mUri, mPrj, mSelection, null, null);
        // The caller need not keep or release the returned instance, because results arrive
        // through the listener.
        return mQuery;
    }

    private String getRawContactIds(Cursor cursor) {
        Log.d("BirthdayInfoAsyncQuery", "getRawContactIds(): cursor = " + cursor);

        // Each id gets a trailing comma, and the last comma is trimmed. For example, ids 7 and 9
        // give "7,9," and then "7,9". A null or empty cursor gives "".
        String mRawContactIds = "";
        if (null != cursor && cursor.moveToFirst()) {
            mRawContactIds += (Integer.toString(cursor.getInt(0)) + ",");

            while (cursor.moveToNext()) {
                mRawContactIds += (Integer.toString(cursor.getInt(0)) + ",");
            }
        }

        if (mRawContactIds.length() > 0) {
            mRawContactIds = mRawContactIds.substring(0, mRawContactIds.length() - 1);
        }
        Log.d("BirthdayInfoAsyncQuery", "getRawContactIds(): raw contact id = " + mRawContactIds);

        return mRawContactIds;
    }

    private ArrayList<String> getBirthdayInfo(Cursor cursor) {
        Log.d("BirthdayInfoAsyncQuery", "getBirthdayInfo(): cursor = " + cursor);

        ArrayList<String> mBirthdayInfo = new ArrayList<String>();
        // A null or empty cursor yields an empty list.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mBirthdayInfo.add(cursor.getString(0));

                while (cursor.moveToNext()) {
                    mBirthdayInfo.add(cursor.getString(0));
                }
            }
        }
        // Birthday values are logged only when the private-data debug flag is on.
        if (CallUtils.PRIVATE_DATA_DBG) {
            Log.d("BirthdayInfoAsyncQuery", "getBirthdayInfo(): birthday info = " + mBirthdayInfo);
        }

        return mBirthdayInfo;
    }

    /**
     * Sanitize the query URI for logging by masking its last path segment.
     */
    private static String sanitizeUriToString(Uri uri) {
        String uriString = "";
        if (uri != null) {
            uriString = uri.toString();
            int indexLastSlash = uriString.lastIndexOf('/');
            if (indexLastSlash > 0) {
                uriString = uriString.substring(0, indexLastSlash) + "/xxxxxxx";
            }
        }
        return uriString;
    }
}
