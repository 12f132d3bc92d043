/*
 * Keeps a fingerprint scan running while an incoming call waits on a locked device with the
 * in-call UI showing, and reports the result to InCallPresenter. Call-state, UI-showing, focus and
 * keyguard events all lead to updateAuthentication, which recomputes eligibility, sets the call's
 * FINGERPRINT lock and requests a start or a stop. Requests are posted to a main-looper Handler as
 * message 0 (start, 350 ms later) or message 1 (stop, at once), and a newer request replaces any
 * that is still pending. The authenticating flag and cancellationSignal are shared by the handler
 * side and CallBack, which acts on a success or an error only while authenticating is true.
 * onSetUp registers the presenter listeners and onTearDown removes them.
 */
package com.teltario.asusincallui.additional;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.InCallPlugin;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.externalstate.FingerprintSettingState;
import com.teltario.asusincallui.externalstate.KeyguardState;

import java.lang.ref.WeakReference;

/**
 * Drives fingerprint-to-answer for the incoming call. It calls addLock or removeLock on that call with the
 * FINGERPRINT lock, and starts or stops a fingerprint scan. Every authenticate and cancel runs in
 * handleMessage.
 */
public class FingerprintAnswerManager implements InCallPlugin, InCallPresenter.InCallStateListener, InCallPresenter.InCallUiListener, KeyguardState.Listener, Handler.Callback {
    /**
     * The tracked incoming call, or null when there is none; a change of this field is what adds
     * or removes the keyguard listener in updateCall.
     */
    private Call call = null;
    /**
     * Last value from onInCallUiShowingChanged; a scan is requested only while it is true, and
     * startAuthenticationInternal checks it again when the delayed message runs.
     */
    private boolean uiShowing = false;
    /**
     * Signal for the running scan; null before any scan and after clearAuthState.
     */
    private CancellationSignal cancellationSignal;
    private FingerprintManagerCompat fingerprintManager;
    private FingerprintSettingState fingerprintSettingState;
    private KeyguardState keyguardState;
    private InCallPresenter inCallPresenter;
    /**
     * True from a successful authenticate call until clearAuthState; startAuthentication posts
     * nothing while it is true, and CallBack ignores a success or an error while it is false.
     */
    private boolean authenticating = false;
    private Handler handler;

    public FingerprintAnswerManager(Context context, InCallPresenter inCallPresenter) {
        // Bound to the main looper, so handleMessage runs on the main thread whatever thread
        // requested the start or stop.
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.fingerprintManager = FingerprintManagerCompat.from(context);
        this.keyguardState = new KeyguardState(context);
        this.fingerprintSettingState = new FingerprintSettingState(context);
        this.inCallPresenter = inCallPresenter;
    }

    public void onTearDown() {
        this.inCallPresenter.removeInCallUiListener(this);
        this.inCallPresenter.removeInCallStateListener(this);
        // This drops the call and the keyguard listener, and stops any queued or running scan
        // through the handler.
        updateCall(null);
    }

    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        // Only the incoming call is tracked; when callList has none, null is passed and the scan
        // is stopped.
        updateCall(callList.getIncomingCall());
    }

    public void onKeyguardStateChanged() {
        updateAuthentication();
    }

    public void onSetUp() {
        this.inCallPresenter.addInCallUiListener(this);
        this.inCallPresenter.addInCallStateListener(this);
    }

    public void onInCallUiShowingChanged(boolean uiShowing) {
        this.uiShowing = uiShowing;
        // Hiding the UI stops the scan even when the call is still eligible, because
        // updateAuthentication starts one only while uiShowing is true.
        updateAuthentication();
    }

    private void clearAuthState() {
        this.authenticating = false;
        this.cancellationSignal = null;
    }

    public void onActivityVisibilityChanged(boolean hasFocus) {
        // Only gaining focus re-evaluates; losing focus leaves the current scan and lock as they
        // are.
        if (hasFocus) {
            updateAuthentication();
        }
    }

    /**
     * Returns true only when the fingerprint setting is on, authentication is available and
     * keyguardState.isDeviceLocked() is true. Otherwise it logs the first check that failed.
     */
    private boolean canAuthToAnswer() {
        String message = "canFingerprintAuthToAnswer = false";
        if (!this.fingerprintSettingState.isAnswerCallEnabled()) {
            message = message + ", mIsFingerprintEnabled = false";
        } else if (!isAuthAvailable()) {
            message = message + ", isAuthAvailable = false";
        } else if (this.keyguardState.isDeviceLocked()) {
            return true;
        } else {
            message = message + ", isDeviceLocked = false";
        }
        Log.debugTagged("FingerprintAnswerManager", message);
        return false;
    }

    private boolean isAuthAvailable() {
        boolean z = true;
        try {
            // Both conditions must hold: detected hardware and at least one enrolled fingerprint.
            // Either one missing gives false.
            if (!this.fingerprintManager.isHardwareDetected() || !this.fingerprintManager.hasEnrolledFingerprints()) {
                z = false;
            }
            return z;
        } catch (SecurityException e) {
            Log.v("FingerprintAnswerManager", e.toString());
            return false;
        }
    }

    private void updateAuthentication() {
        // The && short-circuits, so with no call canAuthToAnswer() is not run, nothing is logged
        // and the result is false.
        boolean canAuthToAnswer = this.call != null && canAuthToAnswer();
        // The call gets addLock or removeLock on every update, even when the scan state does not change.
        if (this.call != null) {
            Call.CallLock callLock = Call.CallLock.FINGERPRINT;
            if (canAuthToAnswer) {
                this.call.addLock(callLock);
            } else {
                this.call.removeLock(callLock);
            }
        }
        // Example: a call is present, the setting is on and the device is locked, but uiShowing is
        // false; the lock is added above, yet this branch stops the scan.
        if (canAuthToAnswer && this.uiShowing) {
            startAuthentication();
        } else {
            stopAuthentication();
        }
    }

    private void updateCall(Call call) {
        // Passing the same call again does nothing, so repeated state changes with one incoming
        // call cause no re-evaluation.
        if (this.call != call) {
            KeyguardState keyguardState = this.keyguardState;
            if (call != null) {
                // The keyguard listener is held only while a call is tracked, so lock-screen
                // changes re-run updateAuthentication only then.
                keyguardState.addListener(this);
            } else {
                keyguardState.removeListener(this);
            }
            this.call = call;
            updateAuthentication();
        }
    }

    private void startAuthentication() {
        // authenticating turns true only when the handler runs the start, so a start requested
        // during the 350 ms wait passes this check and reposts.
        if (this.authenticating) {
            Log.debug(this, "startAuthentication: is under authentication, do nothing");
            return;
        }
        Log.debug(this, "startAuthentication: send MSG_WHAT_AUTHENTICATE");
        // Removing both codes drops any pending stop and restarts the delay; e.g. two starts
        // requested 200 ms apart begin the scan 350 ms after the second.
        this.handler.removeMessages(0);
        this.handler.removeMessages(1);
        this.handler.sendEmptyMessageDelayed(0, 350);
    }

    private void startAuthenticationInternal() {
        // The checks are repeated because enrollment or uiShowing may have changed during the 350
        // ms delay.
        if (!isAuthAvailable()) {
            Log.infoTagged("FingerprintAnswerManager", "startAuthenticationInternal: !isAuthAvailable()");
        } else if (this.uiShowing) {
            try {
                Log.infoTagged("FingerprintAnswerManager", "startAuthenticationInternal: authenticate");
                this.cancellationSignal = new CancellationSignal();
                // Results come back through a new CallBack, which holds this manager only through
                // a weak reference.
                this.fingerprintManager.authenticate(null, 0, this.cancellationSignal, new CallBack(this), null);
                // Set only after authenticate returns without throwing.
                this.authenticating = true;
                return;
            } catch (SecurityException e) {
                Log.v("FingerprintAnswerManager", "startAuthenticationInternal: SecurityException");
                e.printStackTrace();
            }
        } else {
            Log.infoTagged("FingerprintAnswerManager", "startAuthenticationInternal: Activity is not in foreground");
        }
        // Reached on every path that did not start a scan, so authenticating stays false and a
        // later start is not skipped.
        clearAuthState();
    }

    private void stopAuthentication() {
        Log.debug(this, "stopAuthentication");
        // Removing message 0 drops a start that is still in its delay, so a stop issued within 350
        // ms of a start means that scan never begins.
        this.handler.removeMessages(0);
        this.handler.removeMessages(1);
        this.handler.sendEmptyMessage(1);
    }

    private void stopAuthenticationInternal() {
        // Only a live signal is cancelled; when nothing was started, only the state is cleared.
        if (!(this.cancellationSignal == null || this.cancellationSignal.isCanceled())) {
            Log.debugTagged("FingerprintAnswerManager", "stopAuthenticationInternal: cancel");
            this.cancellationSignal.cancel();
        }
        // With authenticating cleared, CallBack ignores a success or an error that still arrives
        // for this scan.
        clearAuthState();
    }

    public boolean handleMessage(Message msg) {
        // 0 and 1 are the only codes this class posts; any other code is logged, and true is still
        // returned as handled.
        if (msg.what == 0) {
            startAuthenticationInternal();
        } else if (msg.what == 1) {
            stopAuthenticationInternal();
        } else {
            Log.infoTagged("FingerprintAnswerManager", "handleMessage: unknown message what == " + msg.what);
        }
        return true;
    }

    /**
     * Static and holding the manager only through a WeakReference, so a pending callback does not
     * keep the manager reachable; each method first checks the reference.
     */
    private static class CallBack extends FingerprintManagerCompat.AuthenticationCallback {
        private WeakReference<FingerprintAnswerManager> managerRef;

        /**
         * Failed and help events leave the auth state alone. The scan keeps running, and only notifyFingerprintFailed
         * is invoked on the presenter.
         */
        private void onFailedOrHelp() {
            // Unlike the success and error paths, this does not check isAuthenticating, so failed
            // and help events are forwarded whenever the manager is still reachable.
            if (this.managerRef.get() == null) {
                Log.debug(this, "onFailedOrHelp: fingerprintManager=null");
                return;
            }
            Log.debug(this, "onFailedOrHelp");
            InCallPresenter.getInstance().notifyFingerprintFailed();
        }

        CallBack(FingerprintAnswerManager manager) {
            this.managerRef = new WeakReference(manager);
        }

        public void onAuthenticationFailed() {
            Log.debugTagged("FingerprintAnswerManager", "Authentication Failed");
            onFailedOrHelp();
        }

        public void onAuthenticationError(int errorCode, CharSequence errString) {
            FingerprintAnswerManager manager = this.managerRef.get();
            if (manager == null) {
                Log.debug(this, "onAuthenticationError: fingerprintManager=null");
            } else if (FingerprintAnswerManager.isAuthenticating(manager)) {
                FingerprintAnswerManager.resetAuthentication(manager);
                Log.debug(this, "Authentication Error : errorCode == " + errorCode + ", errString=" + errString);
                // Only errorCode 7 leads to notifyFingerprintIgnore. Any other error just ends the scan.
                if (errorCode == 7) {
                    InCallPresenter.getInstance().notifyFingerprintIgnore();
                }
            } else {
                Log.debug(this, "onAuthenticationError: authentication is cancelled or not requested, ignore this callback");
            }
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            Log.debugTagged("FingerprintAnswerManager", "Authentication Help : " + helpString);
            onFailedOrHelp();
        }

        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            FingerprintAnswerManager manager = this.managerRef.get();
            if (manager == null) {
                Log.debug(this, "onAuthenticationSucceeded: fingerprintManager=null");
            } else if (FingerprintAnswerManager.isAuthenticating(manager)) {
                // The state is reset before notifyFingerprintSucceeded, so the manager is no longer authenticating when
                // the presenter reacts.
                FingerprintAnswerManager.resetAuthentication(manager);
                Log.infoTagged("FingerprintAnswerManager", "Authentication Succeeded");
                InCallPresenter.getInstance().notifyFingerprintSucceeded();
            } else {
                Log.debug(this, "onAuthenticationSucceeded: authentication is cancelled or not requested, ignore this callback");
            }
        }
    }

    /**
     * Package-level accessors that let the static CallBack read and clear the manager's private
     * state.
     */
    static boolean isAuthenticating(FingerprintAnswerManager manager) {
        return manager.authenticating;
    }

    static void resetAuthentication(FingerprintAnswerManager manager) {
        manager.clearAuthState();
    }
}
