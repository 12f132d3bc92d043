/*
 * Keeps the system UI informed about the current call: whether there is one, whether the in-call
 * UI is visible, its connect time and whether it is on hold. Call-state, UI-visibility and screen
 * on/off events go through updateNotifyState, which stores the new values with saveIfDirty and
 * then either broadcasts at once or posts message 1 to send 500 ms later. sendNotifyState copies
 * the stored values into the sent* fields with saveSentDataIfDirty and broadcasts only when they
 * differ from the last values sent. When onSetUp finds no receiver for the action, no listener or
 * receiver is registered and nothing is ever sent.
 */
package com.teltario.asusincallui.additional;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.InCallPlugin;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;

import java.util.List;

public class SystemUINotifier implements InCallPlugin, Handler.Callback, InCallPresenter.InCallUiListener, InCallPresenter.InCallStateListener {
    private static final String TAG = "SystemUINotifier";
    private Context context;
    private Call call = null;
    /**
     * Stored connect time: 0 when the call is neither active nor on hold, and -1 while the screen
     * is not interactive.
     */
    private long connectTimeMillis = 0;
    /**
     * Created with only a callback, so it uses the looper of the thread that constructs this
     * object.
     */
    private Handler handler = new Handler(this);
    private InCallPresenter inCallPresenter;
    private boolean isUiVisible = false;
    private boolean onHoldState = false;
    private PowerManager powerManager;
    private ScreenStateReceiver screenStateReceiver;
    /**
     * The sent* fields hold the values last broadcast; sendNotifyState compares them with the
     * stored values so the same state is not broadcast twice in a row.
     */
    private long sentConnectTimeMillis = 0;
    private boolean sentIsUiVisible = false;
    private boolean sentOnHoldState = false;
    private boolean sentShowNotification = false;
    private boolean showNotification = false;
    /**
     * Decided once in onSetUp; it gates both the registration there and the undoing of it in
     * onTearDown.
     */
    private boolean shouldNotify = false;

    private class ScreenStateReceiver extends BroadcastReceiver {
        private ScreenStateReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            Log.debug((Object) SystemUINotifier.this, "onReceive " + intent);
            // An intent without an action is logged and ignored.
            if (intent.getAction() == null) {
                Log.e(SystemUINotifier.this, "intent.getAction() = null");
                return;
            }
            // Both screen actions re-run updateNotifyState, because isInteractive() decides
            // whether the connect time is sent as -1.
            if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                SystemUINotifier.this.refreshNotifyState();
            } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                SystemUINotifier.this.refreshNotifyStateOnScreenOn();
            }
        }
    }

    public SystemUINotifier(Context context, InCallPresenter presenter) {
        // The application context is used for registering and unregistering the receiver and for
        // every broadcast.
        this.context = context.getApplicationContext();
        this.inCallPresenter = presenter;
        this.powerManager = this.context.getSystemService(PowerManager.class);
    }

    public void onTearDown() {
        // checkShouldNotify runs only in onSetUp(), so this sees the same decision. It first sends the
        // state for no call and a hidden UI, then undoes the setup from onSetUp().
        if (this.shouldNotify) {
            updateNotifyState(null, false);
            this.inCallPresenter.removeInCallStateListener(this);
            this.inCallPresenter.removeInCallUiListener(this);
            this.context.unregisterReceiver(this.screenStateReceiver);
            this.screenStateReceiver = null;
        }
    }

    public void onSetUp() {
        checkShouldNotify();
        if (this.shouldNotify) {
            this.inCallPresenter.addInCallStateListener(this);
            this.inCallPresenter.addInCallUiListener(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            this.screenStateReceiver = new ScreenStateReceiver();
            this.context.registerReceiver(this.screenStateReceiver, filter, 2);
        }
    }

    public void onInCallUiShowingChanged(boolean isUIVisible) {
        // Reuses the call last chosen in onCallStateChanged, so the UI change is sent together
        // with that call's state.
        updateNotifyState(this.call, isUIVisible);
    }

    public boolean handleMessage(Message msg) {
        // 1 is the only code posted, by the 500 ms delayed send.
        if (msg.what == 1) {
            sendNotifyState();
        }
        return true;
    }

    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        // The first non-null of outgoing, active, incoming, background wins, so the order sets the priority.
        this.call = callList.getOutgoingCall();
        if (this.call == null) {
            this.call = callList.getActiveCall();
        }
        if (this.call == null) {
            this.call = callList.getIncomingCall();
        }
        if (this.call == null) {
            this.call = callList.getBackgroundCall();
        }
        updateNotifyState(this.call, this.isUiVisible);
    }

    public static void notifySystemUi(Context context, boolean showNotification, boolean isUIVisible, long connectTimeMillis, boolean onHoldState) {
        Log.infoTagged(TAG, "notifySystemUi: showNotification == " + showNotification + ", isUIVisible == " + isUIVisible + ", connectTimeMillis == " + connectTimeMillis + ", onHoldState == " + onHoldState);
        Intent intent = new Intent("com.teltario.asusincallui.notifysystemui");
        // setPackage limits delivery to com.android.systemui.
        intent.setPackage("com.android.systemui");
        intent.addFlags(268435456);
        intent.putExtra("showNotification", showNotification);
        intent.putExtra("isAsusInCallUIVisible", isUIVisible);
        intent.putExtra("connectTimeMillis", connectTimeMillis);
        intent.putExtra("onHoldState", onHoldState);
        context.sendBroadcast(intent);
    }

    private void checkShouldNotify() {
        // A null or empty result leaves shouldNotify false and turns the notifier off for this
        // setup.
        List<ResolveInfo> notifySystemUiIntentReceivers = this.context.getPackageManager().queryBroadcastReceivers(new Intent("com.teltario.asusincallui.notifysystemui"), 0);
        Log.debug(this, "checkShouldNotify: notifySystemUiIntentReceivers == " + notifySystemUiIntentReceivers);
        this.shouldNotify = notifySystemUiIntentReceivers != null && notifySystemUiIntentReceivers.size() > 0;
        Log.debug(this, "checkShouldNotify: mShouldNotify == " + this.shouldNotify);
    }

    private boolean saveSentDataIfDirty() {
        boolean found;
        // All four values must match for the state to count as already sent.
        if (this.sentShowNotification == this.showNotification && this.sentIsUiVisible == this.isUiVisible && this.sentConnectTimeMillis == this.connectTimeMillis && this.sentOnHoldState == this.onHoldState) {
            found = false;
        } else {
            found = true;
        }
        if (found) {
            Log.debug(this, "checkSentDataDirtyAndSave, showNotification " + this.sentShowNotification + "->" + this.showNotification + ", isUiVisible " + this.sentIsUiVisible + "->" + this.isUiVisible + ", connectTimeMillis " + this.sentConnectTimeMillis + "->" + this.connectTimeMillis + ", onHoldState " + this.sentOnHoldState + "->" + this.onHoldState);
            this.sentShowNotification = this.showNotification;
            this.sentIsUiVisible = this.isUiVisible;
            this.sentConnectTimeMillis = this.connectTimeMillis;
            this.sentOnHoldState = this.onHoldState;
        }
        return found;
    }

    private boolean saveIfDirty(boolean showNotification, boolean isUiVisible, long connectTimeMillis, boolean onHoldState) {
        boolean found;
        // Compares the four incoming values with the stored ones; when any differs, all four are
        // overwritten together.
        if (this.showNotification == showNotification && this.isUiVisible == isUiVisible && this.connectTimeMillis == connectTimeMillis && this.onHoldState == onHoldState) {
            found = false;
        } else {
            found = true;
        }
        if (found) {
            Log.debug(this, "checkSavedDataDirtyAndSave, showNotification " + this.showNotification + "->" + showNotification + ", isUiVisible " + this.isUiVisible + "->" + isUiVisible + ", connectTimeMillis " + this.connectTimeMillis + "->" + connectTimeMillis + ", onHoldState " + this.onHoldState + "->" + onHoldState);
            this.showNotification = showNotification;
            this.isUiVisible = isUiVisible;
            this.connectTimeMillis = connectTimeMillis;
            this.onHoldState = onHoldState;
        }
        return found;
    }

    private void updateNotifyState(Call call, boolean isUiVisible) {
        boolean hasCall;
        boolean isOnHold;
        boolean isConnected;
        long connectTimeMillis;
        boolean notifyDelay = false;
        if (call != null) {
            hasCall = true;
        } else {
            hasCall = false;
        }
        if (call != null) {
            isOnHold = call.isOnHold();
        } else {
            isOnHold = false;
        }
        // The connect time is taken from getConnectTimeMillis2() only when the call is active or on hold.
        // Otherwise it is 0.
        if (call == null || !(call.isActive() || isOnHold)) {
            isConnected = false;
        } else {
            isConnected = true;
        }
        if (isConnected) {
            connectTimeMillis = call.getConnectTimeMillis2();
        } else {
            connectTimeMillis = 0;
        }
        // A non-interactive screen overrides the connect time with -1, which also rules out the
        // delayed path below.
        if (!this.powerManager.isInteractive()) {
            connectTimeMillis = -1;
        }
        if (saveIfDirty(hasCall, isUiVisible, connectTimeMillis, isOnHold)) {
            boolean sentNotificationOnly;
            boolean savedNotificationOnly;
            // Notification-only means a call exists, the UI is hidden and the screen is
            // interactive, computed once for the last sent state and once for the new stored
            // state.
            if (!this.sentShowNotification || this.sentIsUiVisible || this.sentConnectTimeMillis < 0) {
                sentNotificationOnly = false;
            } else {
                sentNotificationOnly = true;
            }
            if (!this.showNotification || this.isUiVisible || this.connectTimeMillis < 0) {
                savedNotificationOnly = false;
            } else {
                savedNotificationOnly = true;
            }
            // Delay only when the notification newly has to be shown without the UI
            if (savedNotificationOnly && !sentNotificationOnly) {
                notifyDelay = true;
            } else {
                notifyDelay = false;
            }
            Log.debug(this, "notifyDelay:" + notifyDelay);
            if (notifyDelay) {
                this.handler.sendEmptyMessageDelayed(1, 500);
            } else {
                sendNotifyState();
            }
        }
    }

    private void sendNotifyState() {
        // A pending delayed send is dropped, because this call sends the latest stored values now.
        this.handler.removeMessages(1);
        if (saveSentDataIfDirty()) {
            notifySystemUi(this.context, this.sentShowNotification, this.sentIsUiVisible, this.sentConnectTimeMillis, this.sentOnHoldState);
        }
    }

    /**
     * Re-runs the update with the current call and visibility, so only the screen-dependent
     * connect time can change.
     */
    private void refreshNotifyState() {
        updateNotifyState(this.call, this.isUiVisible);
    }

    private void refreshNotifyStateOnScreenOn() {
        updateNotifyState(this.call, this.isUiVisible);
    }
}
