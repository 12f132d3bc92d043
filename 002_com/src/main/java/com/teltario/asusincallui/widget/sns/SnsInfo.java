/*
 * Holds one social-network status (author id, message text, timestamp) and builds such records
 * from query cursors, reading only the first row of each cursor. Every record starts from empty
 * strings and a timestamp of -1, so fields the cursor does not fill stay non-null.
 */
package com.teltario.asusincallui.widget.sns;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.asusincallui.Log;

import java.util.ArrayList;
import java.util.List;

public class SnsInfo {

    private static final String TAG = "SnsInfo";

    public String authorId;
    public String status;
    public long timeStamp;

    public SnsInfo() {
    }

    /**
     * Returns at most one entry, taken from column 0 of the first row. A null or empty cursor
     * gives an empty list, not null.
     */
    public static List<SnsInfo> getSnsAuthorIdInfo(Context context, Uri contactRef, Cursor cursor) {
        Log.d(TAG, "[SnsInfo] getSnsAuthorIdInfo() based on cursor: " + cursor);

        List<SnsInfo> tmp_list = new ArrayList<SnsInfo>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                SnsInfo ci = buildSnsInfo();
                ci.authorId = cursor.getString(0);
                Log.d(TAG, "[SnsInfo] authorId = " + ci.authorId);
                tmp_list.add(ci);
            }
        }
        return tmp_list;
    }

    /**
     * Fills author id, status and timestamp from columns 0 to 2 of the first row. The stream query
     * orders by timestamp descending, so for its cursor this is the newest item.
     */
    public static SnsInfo getSnsInfo(Context context, Uri contactRef, Cursor cursor) {

        Log.d(TAG, "[SnsInfo] getSnsInfo() based on cursor: " + cursor);

        SnsInfo ci = buildSnsInfo();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ci.authorId = cursor.getString(0);
                ci.status = cursor.getString(1);
                ci.timeStamp = cursor.getLong(2);
            }
        }
        return ci;
    }

    private static SnsInfo buildSnsInfo() {
        SnsInfo ci = new SnsInfo();
        ci.authorId = "";
        ci.status = "";
        ci.timeStamp = -1;
        return ci;
    }


}
