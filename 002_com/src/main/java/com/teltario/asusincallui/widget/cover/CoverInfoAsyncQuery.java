/*
 * Looks up a cover image URI for a contact through a chain of asynchronous content-provider
 * queries and hands the result to an OnQueryCompleteListener. startQueryCover builds the first
 * query and a CookieWrapper that travels with every step; the cookie's event field tells the
 * worker thread what to do and tells onQueryComplete which step just finished. Each completion
 * either starts the next query with the same cookie or posts an end-marker request and notifies
 * the listener. The end marker skips the provider on the worker thread, returns to onQueryComplete
 * with a null cursor and triggers release, which clears the handler's context and URI.
 */
package com.teltario.asusincallui.widget.cover;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.teltario.asusincallui.Log;
import com.teltario.provider.SocialNetworkContract;

public class CoverInfoAsyncQuery {
    private static final String TAG = "CoverInfoAsyncQuery";

    /**
     * Step codes stored in CookieWrapper.event, not in Message.what; what stays the query command
     * of AsyncQueryHandler, so the same message type carries every step.
     */
    private static final int EVENT_COVER_URI_QUERY = 1;
    private static final int EVENT_SOURCEID_QUERY = 2;
    private static final int EVENT_FACEBOOK_USER_ID_QUERY = 3;
    private static final int EVENT_FACEBOOK_RECENTPHOTO_QUERY = 4;
    private static final int EVENT_FACEBOOK_COVER_QUERY = 5;
    private static final int EVENT_END_OF_QUERY = 6;

    /**
     * The contact id is appended straight after the trailing slash to form the first query's URI.
     */
    private static final String COVER_URI = "content://com.android.contacts/contact_cover/";
    /**
     * Literal selections joined by getSelectionCondition; the first query passes no selection
     * arguments.
     */
    private static final String PORTRAIT_SELECTION = "configuration = portrait";
    private static final String LANSCPAE_SELECTION = "configuration = landscape";
    private static final String FACEBOOK_COVER = "FBCover = WallCover";

    /**
     * Called from onQueryComplete, which AsyncQueryHandler runs on the looper thread that created
     * the handler, i.e. the thread that called startQueryCover.
     */
    public interface OnQueryCompleteListener {
        void onCoverInfoQueryComplete(int token, String callId, long id, String coverUri, boolean isPortrait, boolean isIncoming);
    }

    /**
     * SQLException is unchecked, so this escapes startQueryCover or onQueryComplete without being
     * declared.
     */
    public static class QueryPoolException extends SQLException {
        public QueryPoolException(String error) {
            super(error);
        }
    }

    /**
     * Starts the chain and returns at once; the token and all other arguments are copied into the
     * cookie and come back unchanged to the listener.
     */
    public static CoverInfoAsyncQuery startQueryCover(int token, Context context, String callId, long id, boolean isPortrait, boolean isIncoming, OnQueryCompleteListener listener) {
        Log.d(TAG, "##### CoverInfoAsyncQuery startQuery()... #####");
        Log.d(TAG, "- contactId: " + id);

        Uri uri = Uri.parse(COVER_URI + id);
        String selection = getSelectionCondition(isPortrait);
        CoverInfoAsyncQuery c = new CoverInfoAsyncQuery();
        // Throws QueryPoolException before any query is posted if the context is null.
        c.allocate(context, uri);
        CookieWrapper cw = new CookieWrapper();
        cw.listener = listener;
        cw.contactId = id;
        cw.isPortrait = isPortrait;
        cw.callId = callId;
        cw.isIncoming = isIncoming;
        cw.event = EVENT_COVER_URI_QUERY;
        // The query itself runs on AsyncQueryHandler's worker thread; the answer arrives later
        // through onQueryComplete.
        c.mHandler.startQuery(token, cw, uri, null, selection, null, null);

        return c;
    }

    private CoverInfoAsyncQueryHandler mHandler;

    /**
     * Creates the handler and gives it the context and URI that onQueryComplete later checks to
     * detect a released query.
     */
    private void allocate(Context context, Uri dataRef) {
        if (context == null || dataRef == null) {
            throw new QueryPoolException("Bad context or query uri.");
        }

        mHandler = new CoverInfoAsyncQueryHandler(context);
        mHandler.mQueryContext = context;
        mHandler.mQueryUri = dataRef;
        mContext = context;
    }

    private Context mContext;
    /**
     * Per-request state carried as the query cookie; the same object is reused and its event
     * changed at each step, while facebookUserId is filled in only once the user-id step has run.
     */
    private static final class CookieWrapper {
        public OnQueryCompleteListener listener;
        public long contactId;
        public boolean isPortrait;
        public String callId;
        public boolean isIncoming;
        public int event;
        public long facebookUserId;
    }

    /**
     * Portrait gives "configuration = portrait AND FBCover = WallCover"; otherwise the landscape
     * form is used.
     */
    private static String getSelectionCondition(boolean isPortrait) {
        if (isPortrait) {
            return PORTRAIT_SELECTION + " AND " + FACEBOOK_COVER;
        }

        return LANSCPAE_SELECTION + " AND " + FACEBOOK_COVER;
    }

    /**
     * Replaces the last path segment so ids stay out of logs: ".../contact_cover/42" becomes
     * ".../contact_cover/xxxxxxx". A null URI gives "", and a string with no slash after position
     * 0 is returned as is.
     */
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

    private class CoverInfoAsyncQueryHandler extends AsyncQueryHandler {
        private Context mQueryContext;
        private Uri mQueryUri;

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The finally block closes the cursor on every path, including returns and a thrown
            // QueryPoolException.
            try {
                Log.d(this, "##### onQueryComplete() #####   query complete for token: " + token);

                CookieWrapper cw = (CookieWrapper)cookie;
                if (cw == null) {
                    Log.d(this, "Cookie is null, ignoring onQueryComplete() request.");
                    return;
                }

                // Reply to the end marker posted by a completed step; its cursor is null, and this
                // is the point where the instance is released.
                if (cw.event == EVENT_END_OF_QUERY) {
                    Log.d(TAG, "onQueryComplete(): EVENT_END_OF_QUERY");
                    release();
                    return;
                }

                // release nulls these fields, so a step that finishes after release ends here with
                // an exception.
                if ((mQueryContext == null) || (mQueryUri == null)) {
                    throw new QueryPoolException("Bad context or query uri, or CoverInfoAsyncQuery already released.");
                }

                // First step: read the cover URI and its type from the contact cover row.
                if (cw.event == EVENT_COVER_URI_QUERY) {
                    String coverUri = CoverInfoUtil.getCoverUri(cursor);
                    int coverType = CoverInfoUtil.getCoverType(cursor);

                    Log.d(TAG, "onQueryComplete(): callId = " + cw.callId + " contactId = " + cw.contactId + ", Uri = " + coverUri + " , type = " + coverType);

                    // Type 2 is a Facebook cover
                    if (2 == coverType) {
                        Log.d(TAG, "Cover type is Facebook. Query Facebook cover");
                        Log.d(TAG, "Cover type is Facebook. set default cover");
                        // Marks the contact for the default cover, then runs the whole lookup
                        // again as a new instance with token -1, so any notification from this
                        // path comes from that new query and carries -1 instead of the caller's
                        // token.
                        CoverInfoUtil.useDeafultCover(mQueryContext, cw.contactId);
                        startQueryCover(-1, mQueryContext, cw.callId, cw.contactId, cw.isPortrait, cw.isIncoming, cw.listener);
                    } else {
                        Log.d(TAG, "Use Contacts cover");
                        // The end marker is queued before the listener runs, and release only
                        // happens when its reply is handled later on this thread, so the handler
                        // is still intact during the callback.
                        CookieWrapper endMarker = new CookieWrapper();
                        endMarker.event = EVENT_END_OF_QUERY;
                        startQuery(token, endMarker, null, null, null, null, null);

                        if (cw.listener != null) {
                            Log.d(this, "notifying listener: " + cw.listener.getClass().toString() + " for token: " + token);
                            cw.listener.onCoverInfoQueryComplete(token, cw.callId, cw.contactId, coverUri, cw.isPortrait, cw.isIncoming);
                        }
                    }
                } else if (cw.event == EVENT_SOURCEID_QUERY) {
                    // Social-network chain: source id, then internal user _id, then recent photo,
                    // then cover, each step reusing this cookie.
                    Log.d(this, "onQueryComplete(): EVENT_SOURCEID_QUERY");
                    String sourceId = CoverInfoUtil.getFirstSourceId(cursor);
                    Log.i(this, "sourceId = " + sourceId);

                    Uri uri = SocialNetworkContract.Users.CONTENT_URI;
                    String[] projection = { "_id" };
                    String slection = "user_id=?";
                    // The source id is bound as a selection argument rather than joined into the
                    // selection string.
                    String[] selectionArgs = new String[] { sourceId };
                    cw.event = EVENT_FACEBOOK_USER_ID_QUERY;
                    startQuery(token, cw, uri, projection, slection, selectionArgs, null);
                } else if (cw.event == EVENT_FACEBOOK_USER_ID_QUERY) {
                    Log.d(this, "onQueryComplete(): EVENT_FACEBOOK_USER_ID_QUERY");
                    long userId = CoverInfoUtil.getFaceBookUserId(cursor);
                    Log.i(this, "userId = " + userId);

                    // The user id becomes the last path segment, e.g. 7 gives the recent-photo URI
                    // followed by "/7".
                    Uri uri = Uri.withAppendedPath(SocialNetworkContract.UserData.RecentPhoto.CONTENT_RECENTPHOTO_URI, String.valueOf(userId));
                    String[] projection = { "usd_data1" };
                    cw.event = EVENT_FACEBOOK_RECENTPHOTO_QUERY;
                    // Kept in the cookie because the cover step needs it if no recent photo is
                    // found.
                    cw.facebookUserId = userId;
                    startQuery(token, cw, uri, projection, null, null, null);
                } else if (cw.event == EVENT_FACEBOOK_RECENTPHOTO_QUERY) {
                    Log.d(this, "onQueryComplete(): EVENT_FACEBOOK_RECENTPHOTO_QUERY");
                    String recentPhotoUriStr = CoverInfoUtil.getFaceBookUri(cursor);
                    Log.i(this, "recentPhotoUriStr = " + recentPhotoUriStr);

                    // Only a non-empty recent-photo URI ends the chain; otherwise the next step
                    // looks for a cover.
                    if ((recentPhotoUriStr != null) && (!TextUtils.isEmpty(recentPhotoUriStr))) {
                        Log.d(this, "Use recent photo");
                        CookieWrapper endMarker = new CookieWrapper();
                        endMarker.event = EVENT_END_OF_QUERY;
                        startQuery(token, endMarker, null, null, null, null, null);

                        if (cw.listener != null) {
                            Log.d(this, "notifying listener: " + cw.listener.getClass().toString() + " for token: " + token);
                            cw.listener.onCoverInfoQueryComplete(token, cw.callId, cw.contactId, recentPhotoUriStr, cw.isPortrait, cw.isIncoming);
                        }
                    } else {
                        long userId = cw.facebookUserId;
                        // Same cookie object as cw, now set to the cover step.
                        Uri uri = Uri.withAppendedPath(SocialNetworkContract.UserData.Cover.CONTENT_COVER_URI, String.valueOf(userId));
                        String[] projection = { "usd_data1" };
                        cw.event = EVENT_FACEBOOK_COVER_QUERY;
                        startQuery(token, cookie, uri, projection, null, null, null);
                    }
                } else if (cw.event == EVENT_FACEBOOK_COVER_QUERY) {
                    Log.d(TAG, "Use Facebook cover");
                    // Final step: whatever getFaceBookUri returns, null or empty included, goes to
                    // the listener.
                    String facebookCoverUriStr = CoverInfoUtil.getFaceBookUri(cursor);
                    Log.d(this, "facebookCoverUriStr = " + facebookCoverUriStr);
                    CookieWrapper endMarker = new CookieWrapper();
                    endMarker.event = EVENT_END_OF_QUERY;
                    startQuery(token, endMarker, null, null, null, null, null);

                    if (cw.listener != null) {
                        Log.d(this, "notifying listener: " + cw.listener.getClass().toString() + " for token: " + token);
                        cw.listener.onCoverInfoQueryComplete(token, cw.callId, cw.contactId, facebookCoverUriStr, cw.isPortrait, cw.isIncoming);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        public CoverInfoAsyncQueryHandler(Context context) {
            // All queries go through the content resolver of the context given to startQueryCover.
            super(context.getContentResolver());
        }

        @Override
        protected Handler createHandler(Looper looper) {
            return new CoverInfoWorkHandler(looper);
        }

        protected class CoverInfoWorkHandler extends WorkerHandler {
            public CoverInfoWorkHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Every message comes from startQuery, so obj is always the WorkerArgs built
                // there.
                WorkerArgs args = (WorkerArgs)msg.obj;

                CookieWrapper cw = (CookieWrapper)args.cookie;
                // Requests without a CookieWrapper get the default worker behaviour.
                if (cw == null) {
                    Log.d(this, "Unexpected command (CookieWrapper is null): " + msg.what + " ignored by CoverInfoWorkHandler, passing onto parent.");
                    super.handleMessage(msg);
                } else {
                    Log.d(this, "msg = " + msg);

                    Log.d(this, "Processing event: " + cw.event + " token (arg1): " + msg.arg1 + " command: "
                            + msg.what + " query URI: " + sanitizeUriToString(args.uri));

                    // Each query step is passed to the default worker, which runs the provider
                    // operation named by msg.what and replies to the calling thread.
                    switch (cw.event) {
                        case EVENT_COVER_URI_QUERY:
                            Log.d(TAG, "CoverInfoWorkHandler: EVENT_COVER_URI_QUERY");
                            super.handleMessage(msg);
                            break;
                        case EVENT_SOURCEID_QUERY:
                            Log.d(TAG, "CoverInfoWorkHandler: EVENT_SOURCEID_QUERY");
                            super.handleMessage(msg);
                            break;
                        case EVENT_FACEBOOK_USER_ID_QUERY:
                            Log.d(TAG, "CoverInfoWorkHandler: EVENT_FACEBOOK_USER_ID_QUERY");
                            super.handleMessage(msg);
                            break;
                        case EVENT_FACEBOOK_RECENTPHOTO_QUERY:
                            Log.d(TAG, "CoverInfoWorkHandler: EVENT_FACEBOOK_RECENTPHOTO_QUERY");
                            super.handleMessage(msg);
                            break;
                        case EVENT_FACEBOOK_COVER_QUERY:
                            Log.d(TAG, "CoverInfoWorkHandler: EVENT_FACEBOOK_COVER_QUERY");
                            super.handleMessage(msg);
                            break;

                        case EVENT_END_OF_QUERY:
                            Log.d(TAG, "CoverInfoWorkHandler: EVENT_END_OF_QUERY");
                            // notify the main thread that we are done
                            Message reply = args.handler.obtainMessage(msg.what);
                            reply.obj = args;
                            reply.arg1 = msg.arg1;
                            reply.sendToTarget();
                            break;
                        // Unknown events are dropped, so no reply and no onQueryComplete follow.
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs only for the end-marker reply; clearing the handler's fields makes any later step fail
     * the check in onQueryComplete.
     */
    private void release() {
        mHandler.mQueryContext = null;
        mHandler.mQueryUri = null;
        mHandler = null;
    }
}
