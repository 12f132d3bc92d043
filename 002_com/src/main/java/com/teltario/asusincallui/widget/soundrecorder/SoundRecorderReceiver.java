/*
 * Turns sound-recorder broadcasts (start, stop, pause, resume, fail, enter) into updates of the
 * recorder state, button state and timing held by SoundRecorderManager. It also records per-call
 * recording data through the call guard's data collection manager. Each onReceive first looks up
 * the in-call activity, the data collection manager and the primary call from the call card
 * presenter. Any of these may be null, and each branch skips the work that needs a missing one.
 * Start and stop write the recorded flag and start time for the primary call, or for every child
 * call id of a conference. Fail picks a user message from the error text, then clears the button
 * and total time as stop does.
 */
package com.teltario.asusincallui.widget.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.widget.Toast;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallCardPresenter;
import com.teltario.asusincallui.CallGuardManager;
import com.teltario.asusincallui.InCallActivity;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;
import com.teltario.asusincallui.widget.callguard.AsusCallGuardDataCollectionManager;

public class SoundRecorderReceiver extends BroadcastReceiver {
    private static final String TAG = "SoundRecorderReceiver";

    public static final String ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_START  = "ASUS.SOUNDRECORDER.CALLRECORDING.START";
    public static final String EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_START_TIME = "time";

    public static final String ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_STOP   = "ASUS.SOUNDRECORDER.CALLRECORDING.STOP";
    public static final String EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_STOP_TIME = "time";

    public static final String ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_PAUSE  = "ASUS.SOUNDRECORDER.CALLRECORDING.PAUSE";
    /**
     * The pause extra uses a different key from the others and is read as an int, not a long.
     */
    public static final String EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_PAUSE_TIME = "timeall";

    public static final String ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_RESUME = "ASUS.SOUNDRECORDER.CALLRECORDING.RESUME";
    public static final String EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_RESUME_TIME = "time";

    public static final String ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_FAIL   = "ASUS.SOUNDRECORDER.CALLRECORDING.FAIL";
    public static final String EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_FAIL_ERROR = "errormsg";
    /**
     * Not an extra key: this value is compared against the error message text carried by a FAIL
     * broadcast.
     */
    public static final String EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_FAIL_ERROR_STARTED = "started";

    public static final String ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_ENTER  = "ASUS.SOUNDRECORDER.CALLRECORDING.ENTER";

    /**
     * Matched case-insensitively against the FAIL error message to choose the memory error toast.
     */
    public static final String EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_FAIL_ERROR_SD_FULL = "sd full";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Because each branch calls constant.equals(action), a null action matches no branch and
        // only the lookups below run.
        final String action = intent.getAction();
        // Looked up again on every broadcast, since the receiver holds no fields of its own
        // besides constants.
        InCallActivity mInCallActivity = InCallPresenter.getInstance().getInCallActivity();
        CallGuardManager callguardManager = InCallPresenter.getInstance().getCallGuardManager();
        AsusCallGuardDataCollectionManager callGuardDataCollectionManager = null;
        if (callguardManager != null) {
            callGuardDataCollectionManager = callguardManager.getAsusCallGuardDataCollectionManager();
        }
        Call mPrimaryCall = null;
        // Each link of the activity, fragment and presenter chain is null-checked, so a broadcast
        // with no call screen leaves mPrimaryCall null instead of throwing.
        if (mInCallActivity != null
              && mInCallActivity.getCallCardFragment() != null
              && mInCallActivity.getCallCardFragment().getPresenter() != null
              && ((com.teltario.asusincallui.CallCardPresenter)mInCallActivity.getCallCardFragment().getPresenter()).getPrimaryCall() != null) {
            mPrimaryCall = ((com.teltario.asusincallui.CallCardPresenter)mInCallActivity.getCallCardFragment().getPresenter()).getPrimaryCall();
        }

        if (ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_START.equals(action)) {
            Log.debugTagged(TAG, "[Receiver][RECORDING] mReceiver: ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_START");
            // Falls back to the current clock when the sender omits the time extra.
            long time = intent.getLongExtra(EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_START_TIME, System.currentTimeMillis());
            Time t = new Time();
            t.set(time);
            // START is stored here, and the STOP branch later checks for it before it re-saves the
            // call-guard data.
            SoundRecorderManager.getInstance(context).updateSoundRecorderState(SoundRecorderManager.SoundRecorderState.START);
            SoundRecorderManager.getInstance(context).updateCallRecordingButtonState(SoundRecorderManager.CallRecordingButtonState.PRESSED);
            SoundRecorderManager.getInstance(context).updateTime(time);
            if(mPrimaryCall != null) {
                // The call-guard start time comes from the receiver's clock, not from the
                // broadcast's time extra. It is kept as the last start time so that STOP can reuse
                // it.
                long lastRecordingStartTime = System.currentTimeMillis();
                if(callGuardDataCollectionManager != null) {
                    callGuardDataCollectionManager.updateLastRecordingStartTime(lastRecordingStartTime);
                    // For a conference the data is written under each child call id instead of the
                    // primary call's id. For example, two merged calls get two saveIsRecorded
                    // calls that share the same start time.
                    if(!mPrimaryCall.isConferenceCall()) {
                        callGuardDataCollectionManager.saveIsRecorded(mPrimaryCall.getId());
                        callGuardDataCollectionManager.saveRecordingStartTime(mPrimaryCall.getId(), lastRecordingStartTime);
                    } else {
                        String[] conferenceCallIds = mPrimaryCall.getChildCallIds().toArray(new String[0]);
                        for(String callId : conferenceCallIds) {
                            callGuardDataCollectionManager.saveIsRecorded(callId);
                            callGuardDataCollectionManager.saveRecordingStartTime(callId, lastRecordingStartTime);
                        }
                    }
                }
            }
        } else if (ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_STOP.equals(action)) {
            Log.debugTagged(TAG, "[Receiver][RECORDING] mReceiver: ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_STOP");
            // Data is saved again only while the state is still START, using the start time stored
            // earlier rather than a new clock reading. After a PAUSE or RESUME the state differs,
            // so this save is skipped.
            if(mPrimaryCall != null && SoundRecorderManager.SoundRecorderState.START.equals(SoundRecorderManager.getInstance(context).getSoundRecorderState())) {
                if(callGuardDataCollectionManager != null) {
                    if(!mPrimaryCall.isConferenceCall()) {
                        callGuardDataCollectionManager.saveIsRecorded(mPrimaryCall.getId());
                        callGuardDataCollectionManager.saveRecordingStartTime(mPrimaryCall.getId(), callGuardDataCollectionManager.getLastRecordingStartTime());
                    } else {
                        String[] conferenceCallIds = mPrimaryCall.getChildCallIds().toArray(new String[0]);
                        for(String callId : conferenceCallIds) {
                            callGuardDataCollectionManager.saveIsRecorded(callId);
                            callGuardDataCollectionManager.saveRecordingStartTime(callId, callGuardDataCollectionManager.getLastRecordingStartTime());
                        }                        
                    }
                }
            }
            // The state, button and total are reset whether or not a primary call was found.
            SoundRecorderManager.getInstance(context).updateSoundRecorderState(SoundRecorderManager.SoundRecorderState.STOP);
            SoundRecorderManager.getInstance(context).updateCallRecordingButtonState(SoundRecorderManager.CallRecordingButtonState.NON_PRESSED);
            SoundRecorderManager.getInstance(context).setTotalRecordingTime(0L);
        } else if (ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_PAUSE.equals(action)) {
            Log.debugTagged(TAG, "[Receiver][RECORDING] mReceiver: ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_PAUSE");
            // A missing extra gives 0. The int is widened to long and stored both as the shown
            // time and as the accumulated total.
            long time = intent.getIntExtra(EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_PAUSE_TIME, 0);
            SoundRecorderManager.getInstance(context).updateSoundRecorderState(SoundRecorderManager.SoundRecorderState.PAUSE);
            SoundRecorderManager.getInstance(context).updateTime(time);
            SoundRecorderManager.getInstance(context).setTotalRecordingTime(time);
        } else if (ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_RESUME.equals(action)) {
            Log.debugTagged(TAG, "[Receiver][RECORDING] mReceiver: ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_RESUME");
            // As with START, the current clock is used when the time extra is absent.
            long time = intent.getLongExtra(EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_RESUME_TIME, System.currentTimeMillis());
            SoundRecorderManager.getInstance(context).updateSoundRecorderState(SoundRecorderManager.SoundRecorderState.RESUME);
            SoundRecorderManager.getInstance(context).updateTime(time);
        } else if (ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_FAIL.equals(action)) {
            Log.debugTagged(TAG, "[Receiver][RECORDING] mReceiver: ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_FAIL");
            String errMsg = intent.getStringExtra(EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_FAIL_ERROR);
            // Normalised to empty so the case-insensitive comparisons below can run; an empty
            // message falls through to the general error toast.
            if (errMsg == null)
                errMsg = "";
            Log.debugTagged(TAG, "[Receiver][RECORDING] mReceiver: ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_FAIL: errMsg=" + errMsg);
            if (EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_FAIL_ERROR_SD_FULL.equalsIgnoreCase(errMsg)) {
                Toast.makeText(
                        context, R.string.call_recording_memory_error, Toast.LENGTH_LONG)
                        .show();
            } else if (EXTRA_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_FAIL_ERROR_STARTED.equalsIgnoreCase(errMsg)) {
                // A "started" error is handed to the manager to display instead of showing a toast
                // here.
                SoundRecorderManager.getInstance(context).displayCallRecordingStartError();
            } else {
                Toast.makeText(
                        context, R.string.call_recording_general_error, Toast.LENGTH_LONG)
                        .show();
            }
            // After any error message, the state becomes FAIL and the button and total are
            // cleared, as in STOP.
            SoundRecorderManager.getInstance(context).updateSoundRecorderState(SoundRecorderManager.SoundRecorderState.FAIL);
            SoundRecorderManager.getInstance(context).updateCallRecordingButtonState(SoundRecorderManager.CallRecordingButtonState.NON_PRESSED);
            SoundRecorderManager.getInstance(context).setTotalRecordingTime(0L);
        } else if (ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_ENTER.equals(action)) {
            // ENTER is only logged; it changes no state.
            Log.debugTagged(TAG, "[Receiver][RECORDING] mReceiver: ACTION_FROM_ASUS_SOUNDRECORDER_CALLRECORDING_ENTER");
        }
    }
}
