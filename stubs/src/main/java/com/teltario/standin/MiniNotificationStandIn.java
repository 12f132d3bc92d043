package com.teltario.standin;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for SystemUI's mini-notification service
 * (com.teltario.systemui.mininotification.MinimalistNotificationService), which shows the app's
 * call over a game or a navigation app. It takes message 1 on its Messenger (getBinder) with the
 * notification's bundle and shows it: its content and its actions by name; tap sends the action's
 * intent back to the app, as a tap on the button does.
 */
public class MiniNotificationStandIn extends Handler {

    private final Messenger messenger = new Messenger(this);
    private Bundle shown = new Bundle();

    public MiniNotificationStandIn() {
        super(Looper.getMainLooper());
    }

    public IBinder getBinder() {
        return messenger.getBinder();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            shown = msg.getData();
        }
    }

    /** The text shown, or null when nothing is shown. */
    public String getContent() {
        return shown.getString("content");
    }

    /** The names of the buttons shown, in order. */
    public List<String> getActions() {
        String[] names = shown.getStringArray("action_name_list");
        return names == null ? Collections.emptyList() : Arrays.asList(names);
    }

    /** Taps the button of that name. */
    public void tap(String action) throws PendingIntent.CanceledException {
        ((PendingIntent) shown.getParcelableArray("action_intent_list")[getActions().indexOf(action)]).send();
    }
}
