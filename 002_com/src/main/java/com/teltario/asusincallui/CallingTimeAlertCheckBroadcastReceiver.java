/*
 * Receives a broadcast and only logs the intent's action under a fixed tag; it does nothing else
 * with the context or the intent.
 */
package com.teltario.asusincallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CallingTimeAlertCheckBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CallingTimeAlertCheckBroadcastReceiver", "onReceive(): receive action " + intent.getAction());
    }
}
