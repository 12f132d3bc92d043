/*
 * Bound service whose binder is a Messenger; its lifecycle callbacks only log.
 */
package com.teltario.asusincallui;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Service that only logs its lifecycle and hands out a messenger binder.
 */
public class DummyService extends Service {
    /**
     * Handler() uses the creating thread's looper, and its default handleMessage ignores incoming
     * messages.
     */
    final Messenger messenger = new Messenger(new Handler());

    @Override
    public IBinder onBind(Intent intent) {
        android.util.Log.i("DummyService", "onBind");
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        android.util.Log.i("DummyService", "onCreate");
    }

    @Override
    public void onDestroy() {
        android.util.Log.i("DummyService", "onDestroy");
    }

}
