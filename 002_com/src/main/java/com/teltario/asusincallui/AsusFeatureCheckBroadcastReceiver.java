/*
 * Receives broadcasts and only logs each intent's action; it takes no other step.
 */
package com.teltario.asusincallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AsusFeatureCheckBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context mContext, Intent intent) {
        Log.verbose(this, "onReceive: action == " + intent.getAction());
    }
}
