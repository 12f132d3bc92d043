package com.teltario.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the call-guard app (com.teltario.asuscallguard), another app that the in-call app
 * asks about callers it does not know. It hears the app's com.teltario.asuscallguard.Query
 * broadcast, answers with a Status broadcast (query status 1: the service is on and searching),
 * then with a Result broadcast for the call: the tag of the number given to it with addNumber, or
 * tag status 5 (no information) for any other number.
 */
public class CallGuardStandIn extends BroadcastReceiver {

    public static final String ACTION_QUERY = "com.teltario.asuscallguard.Query";

    private final List<Object[]> tags = new ArrayList<>();

    /**
     * Adds a tagged number: the tag name, its status as the app reads it (0 blocked, 1 warning,
     * 4 local business; others show the default photo) and how many users tagged it.
     */
    public void addNumber(String number, String tagName, int tagStatus, int tagTimes) {
        tags.add(new Object[] {number, tagName, tagStatus, tagTimes});
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra("ASUS_CALLER_QUERY_NUMBER");
        context.sendBroadcast(new Intent("com.teltario.asuscallguard.Status")
                .putExtra("ASUS_CALLER_QUERY_STATUS", 1));
        Intent result = new Intent("com.teltario.asuscallguard.Result")
                .putExtra("ASUS_CALLER_CALL_ID", intent.getStringExtra("ASUS_CALLER_QUERY_CALL_ID"))
                .putExtra("ASUS_CALLER_PHONE_NUMBER", number)
                .putExtra("ASUS_CALLER_TAG_STATUS", 5);
        for (Object[] tag : tags) {
            if (PhoneNumberUtils.compare(number, (String) tag[0])) {
                result.putExtra("ASUS_CALLER_TAG_NAME", (String) tag[1])
                        .putExtra("ASUS_CALLER_TAG_STATUS", (int) tag[2])
                        .putExtra("ASUS_CALLER_TAG_TIMES", (int) tag[3]);
            }
        }
        context.sendBroadcast(result);
    }
}
