package com.teltario.standin;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Game Genie's messenger service (com.teltario.gamewidget.app.GameWidgetService,
 * action com.teltario.gamewidget.action.MESSENGER), which shows the app's call over a game. It
 * takes message 20180412 on its Messenger (getBinder) with the calls to show (DisplayText, State,
 * RejectCallIntent each); reject sends a call's reject intent back to the app, as its button does.
 */
public class GameGenieStandIn extends Handler {

    private final Messenger messenger = new Messenger(this);
    /** The calls shown, as the app sent them. */
    public List<Bundle> calls = new ArrayList<>();

    public GameGenieStandIn() {
        super(Looper.getMainLooper());
    }

    public IBinder getBinder() {
        return messenger.getBinder();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 20180412) {
            calls = msg.getData().getParcelableArrayList("Calls");
        }
    }

    /** Rejects the call shown at that place. */
    public void reject(int index) throws PendingIntent.CanceledException {
        ((PendingIntent) calls.get(index).getParcelable("RejectCallIntent")).send();
    }
}
