/*
 * Handles two call guard broadcasts for the in-call UI. A result broadcast carries tag data for a
 * call id: the receiver finds that call in CallList, stops on status 3, packs the extras and the
 * call's own number into an AsusInCallUITouchPalInfo, and passes it to the CallGuardManager from
 * InCallPresenter. A status broadcast switches the manager's call guard flag: 1 enables it and
 * starts the searching display and countdown, 0 or a missing status disables it, and other values
 * are ignored. The result path logs and stops when the call list, the call or the manager is null.
 */
package com.teltario.asusincallui.widget.callguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallGuardManager;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;

public class CallGuardReceiver extends BroadcastReceiver
{
    private static final String TAG = "CallGuardReceiver";
    /**
     * The extra keys and actions are repeated as string literals in onReceive, so a change to one
     * of these values has to be made there as well.
     */
    public static final String EXTRA_ASUS_CALLER_PIC_PATH = "ASUS_CALLER_PIC_PATH";
    public static final String EXTRA_ASUS_CALLER_TAG_NAME = "ASUS_CALLER_TAG_NAME";
    public static final String EXTRA_ASUS_CALLER_TAG_NAME_COLOR = "ASUS_CALLER_TAG_NAME_COLOR";
    public static final String EXTRA_ASUS_CALLER_TAG_STATUS = "ASUS_CALLER_TAG_STATUS";
    public static final String EXTRA_ASUS_CALLER_TAG_TAG_COUNT_TEXT = "ASUS_CALLER_TAG_TAG_COUNT_TEXT";
    public static final String EXTRA_ASUS_CALLER_TAG_BLOCK_COUNT_TEXT = "ASUS_CALLER_TAG_BLOCK_COUNT_TEXT";
    public static final String EXTRA_ASUS_CALLER_TAG_BLOCK_COUNT_COLOR = "ASUS_CALLER_TAG_BLOCK_COUNT_COLOR";
    public static final String EXTRA_ASUS_CALLER_TAG_COUNT_COLOR = "ASUS_CALLER_TAG_COUNT_COLOR";
    public static final String EXTRA_ASUS_CALLER_CALL_ID = "ASUS_CALLER_CALL_ID";
    public static final String EXTRA_ASUS_CALLER_QUERY_STATUS = "ASUS_CALLER_QUERY_STATUS";
    public static final String ACTION_CALLERINFO_RESULT = "com.teltario.asuscallguard.Result";
    public static final String ACTION_CALLERINFO_REPLY_STATUS = "com.teltario.asuscallguard.Status";
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Comparing from the literal side lets a null action fall through both branches without
        // error.
        if ("com.teltario.asuscallguard.Result".equals(action)) {
            Log.debugTagged("CallGuardReceiver", "[Receiver][CallGuard] onReceive: ACTION_CALLERINFO_RESULT " + intent);
            final String tagName = intent.getStringExtra("ASUS_CALLER_TAG_NAME");
            // Each missing color extra falls back to the banner text color resource, so the info
            // always carries a real color instead of a sentinel.
            final int tagNameColor = intent.getIntExtra(
                    "ASUS_CALLER_TAG_NAME_COLOR", context.getResources().getColor(R.color.incall_call_banner_text_color));
            // -1 marks a missing tag status; it passes the status 3 check below and is stored as
            // it is.
            final int tagStatus = intent.getIntExtra("ASUS_CALLER_TAG_STATUS", -1);
            final String tagCountText = intent.getStringExtra("ASUS_CALLER_TAG_TAG_COUNT_TEXT");
            final String blockCountText = intent.getStringExtra("ASUS_CALLER_TAG_BLOCK_COUNT_TEXT");
            final int blockCountColor = intent.getIntExtra(
                    "ASUS_CALLER_TAG_BLOCK_COUNT_COLOR", context.getResources().getColor(R.color.incall_call_banner_text_color));
            final int tagCountColor = intent.getIntExtra(
                    "ASUS_CALLER_TAG_COUNT_COLOR", context.getResources().getColor(R.color.incall_call_banner_text_color));
            final String callId = intent.getStringExtra("ASUS_CALLER_CALL_ID");
            if (CallList.getInstance() != null) {
                // The call is looked up by the id sent back in the broadcast, and a result is
                // dropped when CallList returns no call for that id.
                final Call call = CallList.getInstance().getCallById(callId);
                if (call == null) {
                    Log.debugTagged("CallGuardReceiver", "[Receiver][CallGuard] onReceive: Get call error by callId " + callId + " ! call is null");
                    return;
                }
                Log.debugTagged("CallGuardReceiver", "[Receiver][CallGuard] onReceive: tagName=" + tagName + ", tagNameColor=" + tagNameColor + ", tagStatus=" + tagStatus + ", tagCountText=" + tagCountText + ", blockCountText=" + blockCountText + ", blockCountColor=" + blockCountColor + ", tagCountColor=" + tagCountColor + ", callId=" + callId);
                Log.debugTagged("CallGuardReceiver", "[Receiver][CallGuard] onReceive: phoneNumber = " + call.getNumber());
                // Status 3 returns before any info is built or the searching display changes, so
                // the manager keeps what it already shows; the log text calls this a contact call.
                if (tagStatus == 3) {
                    Log.debugTagged("CallGuardReceiver", "[Receiver][CallGuard] onReceive: Do not need to update call guard information since call is from contact");
                    return;
                }
                final AsusInCallUITouchPalInfo touchpalinfo = new AsusInCallUITouchPalInfo();
                // The number comes from the matched call, not from the broadcast, so the info
                // carries the number of the call found by id.
                touchpalinfo.setTouchPalNumber(call.getNumber());
                touchpalinfo.setTouchPalTagName(tagName);
                touchpalinfo.setTouchPaltagStatus(tagStatus);
                touchpalinfo.setTagCountText(tagCountText);
                touchpalinfo.setBlockCountText(blockCountText);
                touchpalinfo.setTagNameColor(tagNameColor);
                touchpalinfo.setBlockCountColor(blockCountColor);
                touchpalinfo.setTagCountColor(tagCountColor);
                final CallGuardManager callguardManager = InCallPresenter.getInstance().getCallGuardManager();
                if (callguardManager != null) {
                    // The info is handed over first, and the searching display is turned off and
                    // the notification refreshed afterwards, so both later calls run after the
                    // manager has received the new info.
                    callguardManager.onTouchPalInfoUpdated(touchpalinfo);
                    callguardManager.showSearchingStatus(false);
                    callguardManager.updateInCallNotficationByAsusCallGuardInfo();
                }
                else {
                    Log.debugTagged("CallGuardReceiver", "[Receiver][CallGuard] onReceive: CallGuardManager is null!");
                }
            }
            else {
                Log.debugTagged("CallGuardReceiver", "[Receiver][CallGuard] onReceive: Failed to get call since instance of CallList is null!");
            }
        }
        else if ("com.teltario.asuscallguard.Status".equals(action)) {
            // The default of -1 means a status broadcast with no status extra lands in the disable
            // branch together with 0.
            final int queryStatus = intent.getIntExtra("ASUS_CALLER_QUERY_STATUS", -1);
            // Fetched before the status check; when it is null, statuses 1, 0 and -1 only produce
            // the log line.
            final CallGuardManager callguardManager2 = InCallPresenter.getInstance().getCallGuardManager();
            if (queryStatus == 1) {
                Log.debugTagged("CallGuardReceiver", "[Receiver][CallGuard] onReceive: ACTION_CALLERINFO_REPLY_STATUS = QUERY_STATUS_ASUS_CALL_ID_SERVICE_ON");
                if (callguardManager2 != null) {
                    callguardManager2.setASUSCallGuardEnabled(true);
                    callguardManager2.showSearchingStatus(true);
                    // Enabling, showing the searching state and starting the countdown with 10000
                    // happen together, so the searching display starts only when the status is 1.
                    callguardManager2.searchingCountDown(10000L);
                }
            }
            else if (queryStatus == -1 || queryStatus == 0) {
                Log.debugTagged("CallGuardReceiver", "[Receiver][CallGuard] onReceive: call guard status is QUERY_STATUS_NOT_SUPPORTED or QUERY_STATUS_ASUS_CALL_ID_SERVICE_OFF. queryStatus=" + queryStatus);
                if (callguardManager2 != null) {
                    callguardManager2.setASUSCallGuardEnabled(false);
                }
            }
        }
    }
}
