package com.teltario.standin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sound recorder's RecordingRequestService (app com.teltario.soundrecorder),
 * which records calls for the in-call app. It takes the app's messages on its Messenger
 * (getBinder): 4 asks whether the recorder holds its permissions (answered with message 1, arg1 1
 * or 0), 0 starts recording the call whose name and number it carries, 1 stops. It tells the app
 * with the START, STOP or FAIL broadcasts (FAIL with the reason "permission" while it lacks them)
 * and keeps the recordings it made. It records no sound.
 */
public class SoundRecorderStandIn extends Handler {

    private static final String ACTION = "ASUS.SOUNDRECORDER.CALLRECORDING.";

    /** The name and number of each call recorded, in order. */
    public final List<Bundle> recordings = new ArrayList<>();
    /** Whether the recorder holds the permissions it needs to record. */
    public boolean permitted = true;
    /** Whether it is recording now. */
    public boolean recording;
    private final Context context;
    private final Messenger messenger = new Messenger(this);

    public SoundRecorderStandIn(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    public IBinder getBinder() {
        return messenger.getBinder();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 4) {
            try {
                msg.replyTo.send(Message.obtain(null, 1, permitted ? 1 : 0, 0));
            } catch (RemoteException e) {
                // The app is gone: nobody to answer.
            }
        } else if (msg.what == 0 && !permitted) {
            context.sendBroadcast(new Intent(ACTION + "FAIL")
                    .putExtra("com.teltario.soundrecorder.FAIL_REASON", "permission"));
        } else if (msg.what == 0 && !recording) {
            recording = true;
            recordings.add(new Bundle(msg.getData()));
            context.sendBroadcast(new Intent(ACTION + "START"));
        } else if (msg.what == 1 && recording) {
            recording = false;
            context.sendBroadcast(new Intent(ACTION + "STOP"));
        }
    }
}
