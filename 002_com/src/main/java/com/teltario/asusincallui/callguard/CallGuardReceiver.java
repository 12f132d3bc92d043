/*
 * Handles the lookup service's two reply broadcasts and forwards them to the CallGuardManager held
 * by InCallPresenter, which is not necessarily the instance that registered this receiver. A
 * Status reply stores the query status and, for WAIT_CALL_GUARD, starts the searching state with a
 * 10-second timeout. A Result reply is dropped unless the manager exists, the status is not
 * DO_NOT_NEED, and the call id still maps to a live call. It is then turned into a
 * CallGuardCallerInfo and passed to onCallGuardInfoUpdate, except for tag statuses 3 and 5.
 */
package com.teltario.asusincallui.callguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;

public class CallGuardReceiver extends BroadcastReceiver {
    public CallGuardReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.teltario.asuscallguard.Result".equals(action)) {
            Log.debug("CallGuardReceiver", "[Receiver][CallGuard] onReceive: ACTION_CALLERINFO_RESULT " + intent);

            CallGuardManager callGuardManager = InCallPresenter.getInstance().getCallGuardManager();
            if (callGuardManager == null) {
                Log.debug("CallGuardReceiver", "[Receiver][CallGuard] onReceive: CallGuardManager is null!");
                return;
            } else if (callGuardManager.getCallGuardStatus() == CallGuardManager.DO_NOT_NEED) {
                Log.debug("CallGuardReceiver", "[Receiver][CallGuard] onReceive: CallGuardService is off!");
                return;
            } else if (callGuardManager.getCallGuardStatus() == CallGuardManager.WAIT_CALL_GUARD){
                callGuardManager.showSearchingStatus(false);
            }

            String callId = intent.getStringExtra("ASUS_CALLER_CALL_ID");
            String name = intent.getStringExtra("ASUS_CALLER_TAG_NAME");
            String tagCountStr = intent.getStringExtra("ASUS_CALLER_TAG_TAG_COUNT_TEXT");
            String blockCountStr = intent.getStringExtra("ASUS_CALLER_TAG_BLOCK_COUNT_TEXT");
            String formatPhoneNumber = intent.getStringExtra("ASUS_CALLER_PHONE_NUMBER");
            Uri picPath = intent.getParcelableExtra("ASUS_CALLER_PIC_PATH");
            String location = intent.getStringExtra("ASUS_CALLER_LOCATION");
            // tag status 5: NoInfo
            int tagStatus = intent.getIntExtra("ASUS_CALLER_TAG_STATUS", 5);
            int tagTimes = intent.getIntExtra("ASUS_CALLER_TAG_TIMES", 0);
            // Missing color extras fall back to the not_specified color resource, so later display
            // code always gets a real color value.
            int tagNameColor = intent.getIntExtra("ASUS_CALLER_TAG_NAME_COLOR",
                    context.getResources().getColor(R.color.not_specified));
            int blockCountColor = intent.getIntExtra("ASUS_CALLER_TAG_BLOCK_COUNT_COLOR",
                    context.getResources().getColor(R.color.not_specified));
            int tagCountColor = intent.getIntExtra("ASUS_CALLER_TAG_COUNT_COLOR",
                    context.getResources().getColor(R.color.not_specified));
            Call call = null;
            // A result whose call has already ended or is unknown is dropped, since the contact
            // entry to update is keyed by that call id.
            if (CallList.getInstance() != null) {
                call = CallList.getInstance().getCallById(callId);
            } else {
                Log.debug("CallGuardReceiver", "[Receiver][CallGuard] onReceive: Failed to get call since " +
                        "instance of CallList is null!");
                return;
            }
            if (call == null) {
                Log.debug("CallGuardReceiver", "[Receiver][CallGuard] onReceive: Get call error by " +
                        "callId " + callId + " ! call is null");
                return;
            }

            Log.debug("CallGuardReceiver", "[Receiver][CallGuard] onReceive: "
                    + "tagName=" + name
                    + ", tagNameColor=" + tagNameColor
                    + ", tagStatus=" + tagStatus
                    + ", tagCountText=" + tagCountStr
                    + ", blockCountText=" + blockCountStr
                    + ", blockCountColor=" + blockCountColor
                    + ", tagCountColor=" + tagCountColor
                    + ", callId=" + callId
                    + ", picPath=" + picPath);
            String phoneNumber = formatPhoneNumber;
            Log.debug("CallGuardReceiver", "[Receiver][CallGuard] onReceive: phoneNumber = " + Log.maskNumber
                    (phoneNumber));

            // Tag status 3 (call from a contact) and 5 (no info, which is also the default when
            // the extra is missing) produce no update, so the cache and listeners stay untouched.
            if (tagStatus == 3) {
                Log.debug("CallGuardReceiver", "[Receiver][CallGuard] onReceive: Do not need to update" +
                        " call guard information since call is from contact");
            } else if (tagStatus == 5) {
                Log.debug("CallGuardReceiver", "[Receiver][CallGuard] onReceive: Do not need to update" +
                        " call guard information since status is NoInfo");
            } else {
                CallGuardCallerInfo info = new CallGuardCallerInfo();
                info.setCallId(callId);
                info.setTagName(name);
                info.setTagCountText(tagCountStr);
                info.setBlockCountText(blockCountStr);
                // When the service sends no formatted number, the call's own number is used, so
                // the manager always has a key to cache under.
                info.setPhoneNumber(phoneNumber == null ? call.getNumber() : phoneNumber);
                info.setPicPath(picPath);
                info.setLocation(location);
                info.setTagStatus(tagStatus);
                info.setTagTimes(tagTimes);
                info.setTagNameColor(tagNameColor);
                info.setBlockCountColor(blockCountColor);
                info.setTagCountColor(tagCountColor);
                // Hands off to the manager, which caches the result, rewrites the contact entry
                // and notifies the UI listeners.
                callGuardManager.onCallGuardInfoUpdate(info);
            }
        } else if ("com.teltario.asuscallguard.Status".equals(action)) {
            // A Status broadcast without the extra gives -1, which matches NONE.
            int queryStatus = intent.getIntExtra("ASUS_CALLER_QUERY_STATUS", -1);
            Log.debug("CallGuardReceiver", "handleReplyStatusAction(): queryStatus = " + queryStatus);
            CallGuardManager callGuardManager = InCallPresenter.getInstance().getCallGuardManager();
            if (callGuardManager != null) {
                callGuardManager.setCallGuardStatus(queryStatus);
                // Only WAIT_CALL_GUARD starts the searching state; the 10000 ms countdown ends it
                // if no Result arrives in that time.
                if (queryStatus == CallGuardManager.WAIT_CALL_GUARD) {
                    callGuardManager.showSearchingStatus(true);
                    callGuardManager.startSearchCountDown(10000);
                }
            } else {
                Log.debug("CallGuardReceiver", "handleReplyStatusAction(): CallGuardManager is null!");
            }
        }
    }
}
