/*
 * Opens the in-call dialpad automatically when an outgoing call is answered. On an OUTGOING to
 * INCALL change, emergency calls get the dialpad at once, while other calls need the auto-dialpad
 * preference on and then a background query for the dialed number. The query's callback re-reads
 * the current primary call and shows the dialpad only if its id matches the one captured when the
 * query began, so a result for an ended or replaced call is ignored.
 */
package com.teltario.asusincallui.additional;

import android.content.Context;
import android.os.AsyncTask;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.InCallActivity;
import com.teltario.asusincallui.InCallPlugin;
import com.teltario.asusincallui.InCallPreferences;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.async.AsyncQueryAutoDialpadTask;

public class AutoDisplayDialpadManager implements InCallPlugin, InCallPresenter.InCallStateListener {

    private InCallPresenter presenter;
    private Context context;

    private InCallPreferences preferences;

    public AutoDisplayDialpadManager(Context context, InCallPresenter presenter) {
        this.presenter = presenter;
        this.context = context;
        preferences = new InCallPreferences(context);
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
        // Only this exact transition counts, so a call answered from INCOMING, or a later INCALL
        // update, does not open the dialpad here.
        if (oldState == InCallPresenter.InCallState.OUTGOING && newState == InCallPresenter.InCallState.INCALL) {
            // The first state is dialing, then call enter incall

            Call call = callList.getPrimaryCall();
            if (call != null) {
                // Emergency calls skip both the preference check and the query.
                if (call.isEmergency()) {
                    showDialpad();
                } else {
                    requestAutoDialpad(call);
                }
            }
        }
    }

    private void requestAutoDialpad(Call call) {
       if (!preferences.isAutoDisplayDialpad()){
           Log.verbose(this, "isAutoDisplayDialpadEnabled == false");
           return;
       }

       Log.verbose(this, "start AsyncQueryAutoDialpadTask");
       // The callback captures the call id string rather than the Call, and the thread pool
       // executor keeps the task from queuing behind other AsyncTasks on the default serial
       // executor.
       AsyncQueryAutoDialpadTask task = new AsyncQueryAutoDialpadTask(context, call.getNumber(), new Callback(call.getCallId()));
       task.setCallId(call.getCallId());
       task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class Callback implements AsyncQueryAutoDialpadTask.Callback {
        String callId;
        public Callback(String callId) {
            this.callId = callId;
        }

        @Override
        public void onAutoDialpadResult(boolean autoDisplayDialpad) {
            Log.verbose(AutoDisplayDialpadManager.this, "onQueryComplete callId="+callId+", autoDialpad="+autoDisplayDialpad);
            if (autoDisplayDialpad) {
                Call call = CallList.getInstance().getPrimaryCall();

                if (call != null) {
                    // Example: the query began for call id X, then that call ended and call Y
                    // became primary; the ids differ, so no dialpad is shown.
                    if (callId.equals(call.getCallId())) {
                        showDialpadFor(AutoDisplayDialpadManager.this);
                    }
                }
            }
        }
    }

    private void showDialpad() {
        InCallActivity activity = presenter.getInCallActivity();
        // The in-call activity may not exist when the result arrives; nothing happens then.
        if (activity != null) {
            activity.setDialpadVisible(true, true);
        }
    }

    static void showDialpadFor(AutoDisplayDialpadManager manager) {
        manager.showDialpad();
    }

}
