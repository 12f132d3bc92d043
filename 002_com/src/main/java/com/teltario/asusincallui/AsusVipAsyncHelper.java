/*
 * Looks up whether a contact belongs to a global group whose system_id is "VIP" and reports the
 * answer asynchronously. startQuery packs its arguments into a QueryArgs and posts them to a
 * single background HandlerThread, where QueryHandler runs two ContentResolver queries. The
 * outcome travels back as a ResultArgs to resultHandler, which calls the listener. Each step uses
 * message code 1, and any other code is ignored.
 */
package com.teltario.asusincallui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;

public class AsusVipAsyncHelper {

    /**
     * Created lazily on the first startQuery call and then shared, so every query runs one after
     * another on the same worker thread.
     */
    private static Handler queryHandler = null;
    /**
     * Built without a Looper argument, so it delivers callbacks on the looper of the thread that
     * first initializes this class. A null listener simply drops the result.
     */
    static Handler resultHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    final ResultArgs args = (ResultArgs) msg.obj;
                    if (args.listener != null) {
                        args.listener.onVipQueryComplete(args.number, args.isVip);
                    }
                    break;
            }
        }
    };

    /**
     * Returns at once and does the lookup later on the worker. The context must not be null,
     * because the worker calls getContentResolver on it.
     */
    public static final void startQuery(Context context, String number, long contactId, OnAsusVipQueryCompleteListener listener) {
        if (queryHandler == null) {
            HandlerThread thread = new HandlerThread("AsusVipAsyncWorker");
            thread.start();
            queryHandler = new QueryHandler(thread.getLooper());
        }
        QueryArgs queryArgs = new QueryArgs();
        queryArgs.context = context;
        queryArgs.number = number;
        queryArgs.contactId = contactId;
        queryArgs.listener = listener;
        Message msg = queryHandler.obtainMessage(1);
        msg.obj = queryArgs;
        queryHandler.sendMessage(msg);
    }

    static class QueryHandler extends Handler {
        public QueryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    QueryArgs args = (QueryArgs) message.obj;
                    // The number and listener pass through unchanged, so the callback can tell
                    // which call it answers.
                    ResultArgs result = new ResultArgs();
                    result.number = args.number;
                    result.listener = args.listener;
                    ContentResolver contentResolver = args.context.getContentResolver();
                    int i;
                    long sAsusVIPGroupID;
                    // Look up the id of the ASUS "VIP" global group
                    Cursor cursor;
                    // An IllegalArgumentException from the query is handled the same way as a null
                    // cursor: no group id is found.
                    try {
                        cursor = contentResolver.query(Uri.parse("content://com.android.contacts/asus_global_groups"),
                                new String[]{"_id"}, "system_id=?", new String[]{"VIP"}, null);
                    } catch (IllegalArgumentException e) {
                        Log.debug(this, "IllegalArgumentException: e == " + e.getLocalizedMessage());
                        e.printStackTrace();
                        cursor = null;
                    }
                    if (cursor != null) {
                        // i ends up as the _id column index, or -1 when there is no row or no such
                        // column. Only the first row is read; for example, one row with _id 7
                        // gives i = 0 and a group id of 7.
                        if (cursor.moveToFirst()) {
                            i = cursor.getColumnIndex("_id");
                        } else {
                            i = -1;
                        }
                        if (i != -1) {
                            sAsusVIPGroupID = cursor.getLong(i);
                            Log.debug(this, "handleMessage: asusVipGroupId == " + sAsusVIPGroupID);
                        } else {
                            sAsusVIPGroupID = -1;
                        }
                        cursor.close();
                    } else {
                        sAsusVIPGroupID = -1;
                        i = -1;
                    }

                    // With no group id the contact is reported as not VIP, and the membership
                    // query is skipped.
                    if (i == -1) {
                        result.isVip = false;
                        sendResult(result);
                    } else {
                        // The contact is a VIP if it is a member of the VIP group
                        cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
                                "(mimetype=?) AND (data2=?) AND (contact_id=?)",
                                new String[]{"vnd.android.cursor.item/group_membership", String.valueOf(sAsusVIPGroupID), String.valueOf(args.contactId)}, null);
                        // Any matching row counts as membership; zero rows or a null cursor give
                        // false. For contact 42 in group 7, the selection arguments are the
                        // group_membership mimetype, "7" and "42".
                        boolean isAsusVip;
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                isAsusVip = true;
                            } else {
                                isAsusVip = false;
                            }
                            cursor.close();
                        } else {
                            isAsusVip = false;
                        }
                        Log.debug(this, "handleMessage: isAsusVip == " + isAsusVip);
                        result.isVip = isAsusVip;
                        sendResult(result);
                    }
                    break;
            }
        }

        /**
         * Moves the result from the worker thread to resultHandler's thread.
         */
        private static void sendResult(ResultArgs resultArgs) {
            Message message = resultHandler.obtainMessage(1);
            message.obj = resultArgs;
            resultHandler.sendMessage(message);
        }
    }

    /**
     * Result message payload; isVip is false whenever either lookup yields nothing.
     */
    static class ResultArgs {
        String number;
        OnAsusVipQueryCompleteListener listener;
        boolean isVip;

        private ResultArgs() {
        }
    }

    /**
     * Query message payload that the worker thread reads.
     */
    static class QueryArgs {
        Context context;
        String number;
        long contactId;
        OnAsusVipQueryCompleteListener listener;

        private QueryArgs() {
        }
    }

    /**
     * callingNumber is the number that was passed to startQuery.
     */
    public interface OnAsusVipQueryCompleteListener {
        void onVipQueryComplete(String callingNumber, boolean isVip);
    }
}
