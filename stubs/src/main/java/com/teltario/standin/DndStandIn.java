package com.teltario.standin;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the do-not-disturb app's answer to com.teltario.dnd.shouldRingForContact, the
 * ordered broadcast that the app's auto launch sends for a ringing call. It answers in the result
 * extras ("shouldRingForContact": "true" or "false") from the phone's interruption filter: a call
 * rings only while all interruptions are let through.
 */
public class DndStandIn extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int filter = context.getSystemService(NotificationManager.class).getCurrentInterruptionFilter();
        getResultExtras(true).putString("shouldRingForContact",
                String.valueOf(filter == NotificationManager.INTERRUPTION_FILTER_ALL));
    }
}
