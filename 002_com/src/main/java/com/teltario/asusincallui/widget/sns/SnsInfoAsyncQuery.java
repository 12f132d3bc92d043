/*
 * Looks up the newest social-network stream item for a contact through a chain of asynchronous
 * content queries. startRowContactQuery first reads the source id of the contact's raw contacts
 * that belong to supported account types. onQueryComplete then uses that id as the author id in a
 * second query on stream items, newest first. When that query returns, the handler posts an
 * end-of-query request that its own worker sends straight back, so the handler releases itself,
 * and the listener receives the SnsInfo. A CookieWrapper travels with each query, and its event
 * field decides which step runs next.
 */
package com.teltario.asusincallui.widget.sns;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;

import com.teltario.asusincallui.Log;
import com.teltario.provider.SocialNetworkContract;

import java.util.List;

public class SnsInfoAsyncQuery {

    private static final String TAG = "SnsInfoAsyncQuery";

    /**
     * Event codes stored in CookieWrapper.event; they steer both the worker thread's dispatch and
     * the next step in onQueryComplete.
     */
    private static final int EVENT_NEW_RAW_CONTENT_QUERY = 1;
    private static final int EVENT_NEW_SNS_STREAM_QUERY = 2;
    private static final int EVENT_END_OF_QUERY = 3;

    private static final int EVENT_NEW_CONTACTID_LOOKUP_KEY_QUERY = 4;
    private static final int EVENT_NEW_NAME_LOOKUP_KEY_QUERY = 5;

    /**
     * Context kept on the outer instance; the inner handler uses it to allocate the follow-up
     * stream query.
     */
    private Context mContext;

    private SnsInfoAsyncQueryHandler mHandler;

    /**
     * Called from the handler's onQueryComplete, so it runs on the thread that created the query
     * handler, with the caller's original token and cookie.
     */
    public interface OnQueryCompleteListener {
        public void onQueryComplete(int token, Object cookie, SnsInfo ci);
    }

    /**
     * Passed as the AsyncQueryHandler cookie. The event field selects the next step, while
     * listener and the caller's own cookie are carried unchanged from the first query to the
     * second.
     */
    private static final class CookieWrapper{
        public int event;
        public OnQueryCompleteListener listener;
        public Object cookie;
    }

    /**
     * Unchecked, because android.database.SQLException is a RuntimeException. It is thrown for a
     * null context or uri, and when a completion arrives after release.
     */
    public static class QueryPoolException extends SQLException {
        public QueryPoolException(String error) {
            super(error);
        }
    }

    /**
     * Starts step one and returns at once; the result reaches the listener only later. The
     * selection keeps rows for this contact id whose account type is in the quoted list from
     * SnsUtils.getSupportAccount. Only SOURCE_ID is projected, so column 0 of the result is the
     * source id that becomes the author id.
     */
    public static SnsInfoAsyncQuery startRowContactQuery(int token,
                                    Context context,
                                    long contactId, OnQueryCompleteListener listener,
                                    Object cookie) {
        Log.d(TAG, "##### SnsInfoAsyncQuery startQuery()... #####");
        Log.d(TAG, "- contactId: " + contactId);
        Log.d(TAG, "- cookie: " + cookie);

        String supportAccount = SnsUtils.getSupportAccount();

        Uri contactRef = ContactsContract.RawContacts.CONTENT_URI;
        String selection = ContactsContract.RawContacts.CONTACT_ID + " = " + contactId
                + " and "
                + "account_id"
                + " in (select _id from accounts where account_type in (" + supportAccount + "))";

        Log.d(TAG, "startRowContactQuery(): selection = " + selection);

        String[] PROJECTION_Sourceid = new String[] {
                ContactsContract.RawContacts.SOURCE_ID  //0
        };

        // Each query gets its own instance and handler. allocate must run before mHandler is used,
        // because mHandler is null until then.
        SnsInfoAsyncQuery c = new SnsInfoAsyncQuery();
        c.allocate(context, contactRef);

        //create cookieWrapper, start query
        CookieWrapper cw = new CookieWrapper();
        cw.listener = listener;
        cw.cookie = cookie;
        // Marks the completion as step one, so onQueryComplete launches the stream query.
        cw.event = EVENT_NEW_RAW_CONTENT_QUERY;

        c.mHandler.startQuery(token, cw, contactRef, PROJECTION_Sourceid,
                selection, null, null);

        return c;
    }

    /**
     * Rejects a null context or uri with QueryPoolException before building the handler. The
     * handler keeps both, so onQueryComplete can tell a live handler from a released one.
     */
    private void allocate(Context context, Uri contactRef) {
        if ((context == null) || (contactRef == null)) {
            throw new QueryPoolException(
                    "Bad context or query uri.");
        }
        mHandler = new SnsInfoAsyncQueryHandler(context);
        mHandler.mQueryContext = context;
        mHandler.mQueryUri = contactRef;

        mContext = context;
    }

    /**
     * Drops the handler's references. A later non-end completion on the same handler then fails
     * the null check in onQueryComplete with QueryPoolException.
     */
    private void release() {
        mHandler.mQueryContext = null;
        mHandler.mQueryUri = null;
        mHandler.mSnsInfo = null;

        mHandler = null;
    }

    /**
     * Joins author ids with commas and strips the trailing comma: entries "12" and "34" give
     * "12,34", a single "12" gives "12", and an empty list gives an empty string.
     */
    private String constructAuthorId(List<SnsInfo> list) {
        String strAuthorId = new String();

        for(SnsInfo si : list) {
            strAuthorId += si.authorId + ",";
        }

        if(strAuthorId.length() > 0)
            strAuthorId = strAuthorId.substring(0, strAuthorId.length()-1);

        Log.d(TAG, "constructAuthorId(): " + strAuthorId);

        return strAuthorId;
    }

    private static String sanitizeUriToString(Uri uri) {
        String uriString = "";
        if (uri != null) {
            uriString = uri.toString();

            int indexOfLastSlash = uriString.lastIndexOf('/');
            if (indexOfLastSlash > 0) {
                uriString = uriString.substring(0, indexOfLastSlash) + "/xxxxxxx";
            }
        }
        return uriString;
    }

    /**
     * Runs the query steps and keeps the context, uri and latest SnsInfo until release clears
     * them.
     */
    private class SnsInfoAsyncQueryHandler extends AsyncQueryHandler {
        private Context mQueryContext;
        private Uri mQueryUri;
        private SnsInfo mSnsInfo;

        public SnsInfoAsyncQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        /**
         * Swaps in SnsInfoWorkerHandler so the end-of-query request can be answered without
         * touching the database.
         */
        @Override
        protected Handler createHandler(Looper looper) {
            return new SnsInfoWorkerHandler(looper);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Log.d(this, "##### onQueryComplete() #####   query complete for token: " + token);

            try {
                //if completing a null query, ignore...or at least detect it and bail.
                CookieWrapper cw = (CookieWrapper) cookie;

                // Without a CookieWrapper there is no step to run, so the completion is dropped;
                // the finally block still closes the cursor.
                if (cw == null) {
                    Log.d(this, "Cookie is null, ignoring onQueryComplete() request.");
                    return;
                }

                //check the token and if needed, create the listener cookie pair.
                if (cw.event == EVENT_END_OF_QUERY) {
                    Log.d(TAG, "onQueryComplete(): EVENT_END_OF_QUERY");
                    release();
                    return;
                } else {

                    // Guards every step that carries a result: a handler that was already released
                    // cannot run another step.
                    if (mQueryContext == null || mQueryUri == null) {
                        throw new QueryPoolException(
                                "Bad context or query uri, or SnsInfoAsyncQuery already released.");
                    }

                    if (cw.event == EVENT_NEW_RAW_CONTENT_QUERY) {
                        Log.d(TAG, "onQueryComplete(): EVENT_NEW_RAW_CONTENT_QUERY");

                        // The author id comes from the first raw-contact row. If no row matched,
                        // the list is empty and the author id is an empty string, which the stream
                        // query then matches literally.
                        List<SnsInfo> list = SnsInfo.getSnsAuthorIdInfo(mQueryContext, mQueryUri, cursor);
                        String authodId = constructAuthorId(list);

                        Uri contactRef = SocialNetworkContract.StreamItems.CONTENT_URI;
                        String[] PROJECTION_StreamItems = new String[] {
                                "author_id",                    //0
                                "message",                      //1
                                "timestamp",                    //2
                        };

                        //create cookieWrapper, start query
                        cw.event = EVENT_NEW_SNS_STREAM_QUERY;

                        // The same wrapper is reused with its event switched to the stream step,
                        // so the caller's listener and cookie reach the second completion. The
                        // stream query runs on a fresh instance allocated with the stream uri.
                        SnsInfoAsyncQuery c = new SnsInfoAsyncQuery();
                        c.allocate(mContext, contactRef);

                        // Newest item first, so getSnsInfo's read of the first row yields the
                        // latest status.
                        String orderBy = "timestamp DESC";
                        String whereClause = "author_id=?";

                        c.mHandler.startQuery(token, cw, contactRef, PROJECTION_StreamItems, whereClause,
                                new String[]{authodId}, orderBy);
                    } else if (cw.event == EVENT_NEW_SNS_STREAM_QUERY) {
                        Log.d(TAG, "onQueryComplete(): EVENT_NEW_SNS_STREAM_QUERY");

                        // A null or empty cursor still yields an SnsInfo with default fields, so
                        // the listener always receives a non-null result.
                        mSnsInfo = SnsInfo.getSnsInfo(mQueryContext, mQueryUri, cursor);
                        Log.d(TAG, "mSnsInfo: mSnsInfo.authorId = " + mSnsInfo.authorId
                                + " mSnsInfo.status = " + mSnsInfo.status
                                + " mSnsInfo.timeStamp = " + mSnsInfo.timeStamp);

                        // Setup the cookie for the termination request.
                        CookieWrapper endWrapper = new CookieWrapper();
                        endWrapper.event = EVENT_END_OF_QUERY;
                        // A null uri and projection are fine here, because the worker returns this
                        // request without querying. It is posted before the listener is notified,
                        // and release runs only once the reply is handled after this call returns.
                        startQuery(token, endWrapper, null, null, null, null, null);

                        //notify listener of SnsInfo query complete
                        if (cw.listener != null) {
                            Log.d(this, "notifying listener: "
                                    + cw.listener.getClass().toString() + " for token: "
                                    + token + mSnsInfo);
                            cw.listener.onQueryComplete(token, cw.cookie, mSnsInfo);
                        }
                    }
                }
            } finally {
                // Closed on every path, including the early returns and thrown exceptions, since
                // the cursor is only read inside this call.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Our own implementation of the WorkerHandler. Queries are passed on to the
         * parent, while the end-of-query request is sent straight back to the
         * query handler.
         *
         * @see android.content.AsyncQueryHandler
         */
        protected class SnsInfoWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public SnsInfoWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Runs on the worker thread; args.cookie is the cookie given to startQuery.
                WorkerArgs args = (WorkerArgs) msg.obj;

                CookieWrapper cw = (CookieWrapper) args.cookie;

                // Requests without a wrapper get the stock AsyncQueryHandler processing.
                if (cw == null) {
                    // Normal request from the AsyncQueryHandler
                    Log.d(this, "Unexpected command (CookieWrapper is null): " + msg.what +
                            " ignored by SnsInfoAsyncQueryHandler, passing onto parent.");
                    super.handleMessage(msg);
                } else {

                    Log.d(this, "Processing event: " + cw.event + " token (arg1): " + msg.arg1
                            + " command: " + msg.what + " query URI: "
                            + sanitizeUriToString(args.uri));

                    //Don't do database wait during onQueryComplete
                    switch (cw.event) {
                        case EVENT_NEW_RAW_CONTENT_QUERY:
                            Log.d(TAG, "SnsInfoWorkerHandler: EVENT_NEW_RAW_CONTENT_QUERY");
                            super.handleMessage(msg);
                            break;

                        case EVENT_NEW_SNS_STREAM_QUERY:
                            Log.d(TAG, "SnsInfoWorkerHandler: EVENT_NEW_SNS_STREAM_QUERY");
                            super.handleMessage(msg);
                            break;

                        // Skips the database and sends the original WorkerArgs back to the query
                        // handler with the same command and token. onQueryComplete then sees the
                        // end marker and releases.
                        case EVENT_END_OF_QUERY:
                            Log.d(TAG, "SnsInfoWorkerHandler: EVENT_END_OF_QUERY");
                            //pass the message back to query handler
                            Message reply = args.handler.obtainMessage(msg.what);
                            reply.obj = args;
                            reply.arg1 = msg.arg1;

                            reply.sendToTarget();
                            break;

                        case EVENT_NEW_CONTACTID_LOOKUP_KEY_QUERY:
                            Log.d(TAG, "SnsInfoWorkerHandler: EVENT_NEW_CONTACTID_LOOKUP_KEY_QUERY");
                            super.handleMessage(msg);
                            break;

                        case EVENT_NEW_NAME_LOOKUP_KEY_QUERY:
                            Log.d(TAG, "SnsInfoWorkerHandler: EVENT_NEW_NAME_LOOKUP_KEY_QUERY");
                            super.handleMessage(msg);
                            break;

                        // Unknown events are dropped without a reply, so onQueryComplete is never
                        // called for them.
                        default:
                            // Ignore message
                    }
                }
            }
        }
    }
}
