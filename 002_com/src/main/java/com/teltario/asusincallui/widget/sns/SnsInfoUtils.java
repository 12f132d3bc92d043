/*
 * Starts the social-network lookup for a call and hands back a placeholder SnsInfo at once. The
 * real result reaches the listener later, with callId as the cookie and QUERY_TOKEN as the token.
 */
package com.teltario.asusincallui.widget.sns;

import android.content.Context;

import com.teltario.asusincallui.ContactInfoCache;
import com.teltario.asusincallui.Log;

public class SnsInfoUtils {

    private static final String TAG = "SnsInfoutils";

    // Token for our SnsInfoAsyncQuery
    private static final int QUERY_TOKEN = -1;

    public static SnsInfo getSnsInfoForContact(Context context, String callId, long contactId,
            SnsInfoAsyncQuery.OnQueryCompleteListener listener) {

        SnsInfo info = buildSnsInfo(context, callId);

        // -1 marks an unset contact id; the id is then read from the contact info cache entry for
        // the same call.
        if (contactId == -1) {
            //if contactId isn't set, take it from the contact info cache
            Log.d(TAG, "getSnsInfoForCall(): contactId is -1");

            ContactInfoCache.ContactCacheEntry entry =
                    ContactInfoCache.getInstance(context).getInfo(callId);

            contactId = entry.contactId;

            Log.d(TAG, "getSnsInfoForCall(): get contactId from CallerInfo = "
                    + contactId);
        }

        Log.d(TAG, "==> Actually starting CallerInfoAsyncQuery.startQuery()...");
        SnsInfoAsyncQuery.startRowContactQuery(QUERY_TOKEN, context,
                contactId, listener, callId);

        return info;

    }


    /**
     * Default record with an empty author id and status and a timestamp of -1, the same defaults
     * SnsInfo and SnsInfoCache use for no data.
     */
    public static SnsInfo buildSnsInfo(Context context, String callId) {
        final SnsInfo snsInfo = new SnsInfo();
        
        snsInfo.authorId = "";
        snsInfo.status = "";
        snsInfo.timeStamp = -1;

        return snsInfo;
    }

}
