/*
 * Broadcast receiver that only logs each intent's action; it does nothing else with the intent,
 * the context or any other part of the app.
 */
package com.teltario.asusincallui.callguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CallGuardSupportCheckBroadcastReceiver extends BroadcastReceiver {
    public CallGuardSupportCheckBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("CallGuardSupportCheckBroadcastReceiver", "onReceive(): receive action " + action);
    }
}
