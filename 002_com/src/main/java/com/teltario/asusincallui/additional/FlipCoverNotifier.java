/*
 * Registers as a fingerprint event listener on InCallPresenter between onSetUp and onTearDown, and
 * turns each fingerprint event into a broadcast for the flip cover.
 */
package com.teltario.asusincallui.additional;

import android.content.Context;
import android.content.Intent;

import com.teltario.asusincallui.InCallPlugin;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;

/**
 * Broadcasts fingerprint results for the flip cover. onFingerprintIgnore and onFingerprintFailed both send the failed action and
 * differ only in is_failed_too_many. onFingerprintSucceeded sends the success action.
 */
public class FlipCoverNotifier implements InCallPlugin, InCallPresenter.FingerprintEventListener {
    private static final String TAG = "FlipCoverNotifier";
    private Context context;
    private InCallPresenter presenter;

    public FlipCoverNotifier(Context context, InCallPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    public void onFingerprintIgnore() {
        // The only event that sends is_failed_too_many as true.
        sendBroadcastToFlipCover("com.teltario.flipcover.action.fingerprint.failed", Boolean.TRUE);
    }

    public void onFingerprintFailed() {
        sendBroadcastToFlipCover("com.teltario.flipcover.action.fingerprint.failed", Boolean.FALSE);
    }

    public void onFingerprintSucceeded() {
        sendBroadcastToFlipCover("com.teltario.flipcover.action.fingerprint.success", Boolean.FALSE);
    }

    public void onTearDown() {
        this.presenter.removeFingerprintEventListener(this);
    }

    public void onSetUp() {
        this.presenter.addFingerprintEventListener(this);
    }

    public void sendBroadcastToFlipCover(String action, Boolean isTooMany) {
        Log.debugTagged(TAG, "sendBroadcastToFlipCover : action = " + action + " unlockDisable = " + isTooMany);
        Intent intent = new Intent();
        intent.setAction(action);
        // Every broadcast carries app=phone, whatever the action.
        intent.putExtra("app", "phone");
        // Only the failed action gets is_failed_too_many; for the success action the isTooMany
        // argument is ignored.
        if (action.equals("com.teltario.flipcover.action.fingerprint.failed")) {
            intent.putExtra("is_failed_too_many", isTooMany);
        }
        // Neither a package nor a component is set on the intent.
        this.context.sendBroadcast(intent);
    }
}
