/*
 * Asks the system to block navigation keys while an incoming call is in the focused in-call UI.
 * Incoming-call, focus, multi-window and keyguard events update the flags and then call
 * updateLockState. updateLockState maps the flags and the activity's current screen to a LockState
 * and broadcasts a lock or unlock intent only when that state changes. onSetUp registers the three
 * listeners. onTearDown first clears the flags, so a final UNLOCKED broadcast goes out if another
 * state was last sent, and only then unregisters.
 */
package com.teltario.asusincallui.additional;

import android.content.Context;
import android.content.Intent;

import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.InCallActivity;
import com.teltario.asusincallui.InCallPlugin;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.externalstate.KeyguardState;

public class KeyLockManager implements InCallPlugin, InCallPresenter.InCallUiListener, InCallPresenter.InCallStateListener, KeyguardState.Listener {
    private boolean hasIncomingCall = false;
    private InCallPresenter inCallPresenter;
    private boolean isMultiWindow = false;
    private boolean isUiFocus = false;
    private KeyguardState keyguardState;
    private Context mContext;
    /**
     * Starts as null, so the first updateLockState always broadcasts, even when the result is
     * UNLOCKED.
     */
    private LockState mLockState;
    private String mPackageName;

    /**
     * UNLOCKED sends the unlock action; both lock states disable the back and home keys, and
     * LOCK_ALL also disables the recent key.
     */
    public enum LockState {
        UNLOCKED,
        LOCK_BACK_HOME,
        LOCK_ALL
    }

    public KeyLockManager(Context context, InCallPresenter inCallPresenter) {
        // The application context is kept, so the broadcasts do not depend on an activity's
        // lifetime.
        this.mContext = context.getApplicationContext();
        this.mPackageName = this.mContext.getPackageName();
        this.inCallPresenter = inCallPresenter;
        this.keyguardState = new KeyguardState(context);
    }

    public void onTearDown() {
        // The flags are reset before the listeners are removed, so updateLockState computes
        // UNLOCKED for the final broadcast.
        this.hasIncomingCall = false;
        this.isUiFocus = false;
        this.isMultiWindow = false;
        updateLockState();
        this.inCallPresenter.removeInCallStateListener(this);
        this.inCallPresenter.removeInCallUiListener(this);
        this.keyguardState.removeListener(this);
    }

    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        boolean hasIncomingCall = callList.getIncomingCall() != null;
        Log.debug(this, "onStateChange: mHasIncomingCall " + this.hasIncomingCall + "->" + hasIncomingCall);
        this.hasIncomingCall = hasIncomingCall;
        updateLockState();
    }

    public void onKeyguardStateChanged() {
        updateLockState();
    }

    public void onSetUp() {
        this.inCallPresenter.addInCallStateListener(this);
        this.inCallPresenter.addInCallUiListener(this);
        this.keyguardState.addListener(this);
    }

    public void onActivityVisibilityChanged(boolean uiFocus) {
        Log.debug(this, "onUiFocusChanged: " + this.isUiFocus + "->" + uiFocus);
        this.isUiFocus = uiFocus;
        updateLockState();
    }

    public void onMultiWindowModeChanged(boolean multiWindow) {
        Log.debug(this, "onUiMultiWindowChanged: " + this.isMultiWindow + "->" + multiWindow);
        this.isMultiWindow = multiWindow;
        updateLockState();
    }

    private void updateLockState() {
        InCallActivity inCallActivity = InCallPresenter.getInstance().getInCallActivity();
        // Only screens 1 and 5 count, and with no activity the result is false.
        boolean isLandscape = inCallActivity != null && (inCallActivity.getCurrentScreen() == 1 || inCallActivity.getCurrentScreen() == 5);
        boolean isSimpleKeyguardLocked = this.keyguardState != null && this.keyguardState.isDeviceLocked();
        // Example: incoming call, focused, not multi-window, getCurrentScreen() is 1 or 5 and isDeviceLocked() is true gives
        // LOCK_ALL. The same with getCurrentScreen() being 3 gives LOCK_BACK_HOME. If any of the first three
        // conditions fails, the result is UNLOCKED.
        LockState newLockState = (!this.hasIncomingCall || !this.isUiFocus || this.isMultiWindow) ? LockState.UNLOCKED : (isLandscape && isSimpleKeyguardLocked) ? LockState.LOCK_ALL : LockState.LOCK_BACK_HOME;
        // Only a change is broadcast, so repeated events with the same outcome send nothing.
        boolean isStateChanged = this.mLockState != newLockState;
        if (isStateChanged) {
            this.mLockState = newLockState;
            notifyFramework(newLockState);
        }
    }

    private void notifyFramework(LockState lockState) {
        Log.debug(this, "notifyFramework: LockState == " + lockState);
        Intent intent;
        if (lockState == LockState.UNLOCKED) {
            intent = new Intent("com.teltario.broadcastreceiver.ASUS_KEY_UNLOCK");
            intent.putExtra("remote_service_package", this.mPackageName);
            // The reason extra records the incoming-call and focus flags in the same form in both
            // branches.
            intent.putExtra("remote_service_lock_key_reason", "hasIncomingCall " + this.hasIncomingCall + ", mIsUiFocus " + this.isUiFocus);
        } else {
            intent = new Intent("com.teltario.broadcastreceiver.ASUS_KEY_LOCK");
            intent.putExtra("remote_service_package", this.mPackageName);
            intent.putExtra("remote_service_lock_key_reason", "hasIncomingCall " + this.hasIncomingCall + ", mIsUiFocus " + this.isUiFocus);
            intent.putExtra("remote_service_disable_back_key", true);
            intent.putExtra("remote_service_disable_home_key", true);
            // This extra is the only difference between LOCK_ALL and LOCK_BACK_HOME.
            if (lockState == LockState.LOCK_ALL) {
                intent.putExtra("remote_service_disable_recent_key", true);
            }
            intent.putExtra("remote_service_lock_assistant", true);
        }
        this.mContext.sendBroadcast(intent);
    }
}
