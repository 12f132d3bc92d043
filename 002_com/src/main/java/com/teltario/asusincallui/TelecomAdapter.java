/*
 * Wraps the system-bound InCallService so call screens can add a call, mute, pick an audio route,
 * request Bluetooth audio and keep the screen awake without holding the service themselves. The
 * service is shared state: setInCallService stores it and clearInCallService drops it. While it is
 * null, these methods skip their work or log an error, and canAddCall returns false.
 * postDialContinue instead looks the call up in CallList by its id.
 */
package com.teltario.asusincallui;

import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.InCallService;

final class TelecomAdapter {
    private static TelecomAdapter instance;
    private InCallService inCallService;

    private TelecomAdapter() {
    }

    /**
     * Creates the single instance on first use; every later call returns that same object, so the
     * stored service is shared.
     */
    static TelecomAdapter getInstance() {
        if (instance == null) {
            instance = new TelecomAdapter();
        }
        return instance;
    }

    void sendAddCallIntent() {
        if (inCallService != null) {
            Intent i = new Intent(Intent.ACTION_DIAL);
            // A Service context has no task of its own, so the dial activity must be started in a
            // new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("add_call_mode", true);
            try {
                Log.debug(this,"Sending the add Call intent");
                inCallService.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.errorWithException(this,"Activity for adding calls isn't found.", e);
            }
        }
    }

    boolean canAddCall() {
        // Returns false while no service is bound, regardless of what the service would allow.
        return inCallService != null && inCallService.canAddCall();
    }

    public void clearInCallService() {
        inCallService = null;
    }

    void setMute(boolean shouldMute) {
        // A local copy keeps the null check and the call on the same reference.
        InCallService inCallService = this.inCallService;
        if (inCallService != null) {
            inCallService.setMuted(shouldMute);
        } else {
            Log.error(this, "error mute, mInCallService is null");
        }
    }

    /**
     * Restarts the screen's timeout, as user activity does.
     */
    void pokeUserActivity() {
        if (inCallService != null) {
            // Passes the current uptime as the event time and false so the lights are not changed,
            // which restarts the screen-off countdown.
            inCallService.getSystemService(PowerManager.class).userActivity(SystemClock.uptimeMillis(), false);
        }
    }

    /**
     * The in-call timeout is only the screen-activity poke, so repeated calls just keep extending
     * it.
     */
    void startOrUpdateInCallTimeout() {
        pokeUserActivity();
    }

    void postDialContinue(String callId, boolean proceed) {
        Call call = CallList.getInstance().getCallById(callId);
        // An unknown call id is logged and ignored.
        if (call != null) {
            call.postDialContinue(proceed);
        } else {
            Log.error(this,"error postDialContinue, call not in call list " + callId);
        }
    }

    public void requestBluetoothAudio(BluetoothDevice bluetoothDevice) {
        if (inCallService != null) {
            Log.verbose(this,"requestBluetoothAudio: bluetoothDevice=" + bluetoothDevice);
            inCallService.requestBluetoothAudio(bluetoothDevice);
        } else {
            Log.error(this,"error requestBluetoothAudio, mInCallService is null");
        }
    }

    void setAudioRoute(int route) {
        if (inCallService != null) {
            inCallService.setAudioRoute(route);
        } else {
            Log.error(this,"error setAudioRoute, mInCallService is null");
        }
    }

    public void setInCallService(InCallService service) {
        inCallService = service;
    }
}
