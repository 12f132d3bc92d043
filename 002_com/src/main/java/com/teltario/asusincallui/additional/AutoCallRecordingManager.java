/*
 * Starts call recording automatically once a call is in progress, if recording is available, the
 * call's phone account is supported and an asynchronous query reports auto-recording on. onSetUp
 * and onTearDown attach and detach the manager as an in-call state listener. On each INCALL change
 * the primary call is marked restored, so it is handled once, and the query starts; its listener
 * holds weak references and starts recording only if the call is still active or on hold when the
 * answer arrives.
 */
package com.teltario.asusincallui.additional;

import android.content.Context;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.InCallPlugin;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.async.AsusAsyncQueryAutoCallRecordingTask;
import com.teltario.asusincallui.call.State;
import com.teltario.asusincallui.callrecording.AsusCallRecordingManager;

import java.lang.ref.WeakReference;

public class AutoCallRecordingManager implements InCallPlugin, InCallPresenter.InCallStateListener {

    private Context context;
    private InCallPresenter presenter;
    private AsusCallRecordingManager recordingManager;

    public AutoCallRecordingManager(Context context, InCallPresenter presenter, AsusCallRecordingManager recordingManager) {
        // Keeps the application context rather than the caller's, since the query task receives it
        // later, after the call has moved on.
        this.context = context.getApplicationContext();
        this.presenter = presenter;
        this.recordingManager = recordingManager;
    }

    @Override
    public void onSetUp() {
        presenter.addInCallStateListener(this);
    }

    @Override
    public void onTearDown() {
        presenter.removeInCallStateListener(this);
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        if (newState == InCallPresenter.InCallState.INCALL) {
            // If call recording is unavailable, do nothing
            if (!recordingManager.isAvailable()) {
                return;
            }
            Call call = callList.getPrimaryCall();
            if (call != null && !call.isRestored()) {
                if (recordingManager.isSupportedAccount(call.getPhoneAccountHandle())) {
                    // Marking before the query starts means later INCALL notifications for this
                    // call fail the isRestored check and start no second query.
                    call.markRestored();

                    AutoCallRecordingListener listener
                            = new AutoCallRecordingListener(call, this);
                    AsusAsyncQueryAutoCallRecordingTask.startQuery(context, call, listener);
                }
            }
        }
    }


    private void startRecording(Call call) {
        recordingManager.setCallRecordingEnabled(true);
        recordingManager.startCallRecording(call);
    }

    /**
     * Weak references keep a pending query from holding the call or the manager reachable; if
     * either is collected before the result arrives, the result is logged and dropped.
     */
    private static class AutoCallRecordingListener
            implements AsusAsyncQueryAutoCallRecordingTask.OnQueryCompleteListener {
        private WeakReference<Call> callRef;
        private WeakReference<AutoCallRecordingManager> managerRef;

        AutoCallRecordingListener(Call call, AutoCallRecordingManager manager) {
            callRef = new WeakReference<>(call);
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void onQueryComplete(boolean autoCallRecording) {
            if (!autoCallRecording) {
                return;
            }

            Call call = callRef.get();
            AutoCallRecordingManager manager = managerRef.get();

            if (call != null && manager != null) {
                // The call may have changed while the query ran; e.g. a call that disconnected
                // meanwhile is neither ACTIVE nor ONHOLD, so no recording starts.
                if (call.getEffectiveState() == State.ACTIVE || call.getEffectiveState() == State.ONHOLD){
                    AutoCallRecordingManager.startRecordingFor(manager, call);
                    // The log-state flag is set only after the start request has been issued.
                    call.getLogState().autoRecorded = true;
                }
            } else {
                Log.warning(this, "Should not happen, call=" + call + ", manager=" + manager);
            }
        }
    };

    /**
     * Static entry point that lets the nested static listener reach the private startRecording.
     */
    static void startRecordingFor(AutoCallRecordingManager manager, Call call) {
        manager.startRecording(call);
    }
}
