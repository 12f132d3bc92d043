package com.teltario.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for SystemUI's receiver of the in-call app's notices
 * (com.teltario.asusincallui.notifysystemui): whether a call is to be shown in the status bar,
 * whether the in-call screen is visible, the call's connect time and whether it is held. It keeps
 * the last notice, as SystemUI would show it.
 */
public class SystemUiNoticeStandIn extends BroadcastReceiver {

    /** The extras of the last notice (showNotification, isAsusInCallUIVisible, connectTimeMillis, onHoldState), or null. */
    public volatile Bundle notice;

    @Override
    public void onReceive(Context context, Intent intent) {
        notice = intent.getExtras();
    }
}
