/*
 * Holds the in-call UI's process-wide setup and broadcast handling. On creation it checks the
 * device RAM, then registers two runtime receivers: one handles a recorder's request to start call
 * recording, and one handles lid events. Two static nested receivers turn answer and notification
 * intents into calls on the InCallPresenter singleton. None of the receivers keeps its own state.
 * Each one reads the CallList, InCallPresenter and SoundRecorderManager singletons at the moment a
 * broadcast arrives. The recording receiver either starts recording at once through the current
 * activity's call button presenter, or sets a want-start flag on SoundRecorderManager.
 */
package com.teltario.asusincallui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.teltario.asusincallui.widget.soundrecorder.SoundRecorderManager;

public class InCallApp extends Application {
    private static final String TAG = "[INCALL][APP]";

    /**
     * Actions matched by NotificationBroadcastReceiver; each one leads to exactly one
     * InCallPresenter method.
     */
    public static final String ACTION_ANSWER_VOICE_INCOMING_CALL = "com.teltario.asusincallui.ACTION_ANSWER_VOICE_INCOMING_CALL";
    public static final String ACTION_ANSWER_VIDEO_INCOMING_CALL = "com.teltario.asusincallui.ACTION_ANSWER_VIDEO_INCOMING_CALL";
    public static final String ACTION_DECLINE_INCOMING_CALL = "com.teltario.asusincallui.ACTION_DECLINE_INCOMING_CALL";
    public static final String ACTION_HANG_UP_ONGOING_CALL = "com.teltario.asusincallui.ACTION_HANG_UP_ONGOING_CALL";
    public static final String ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST = "com.teltario.asusincallui.ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST";
    public static final String ACTION_DECLINE_VIDEO_UPGRADE_REQUEST = "com.teltario.asusincallui.ACTION_DECLINE_VIDEO_UPGRADE_REQUEST";
    public static final String ACTION_MUTE_ONGOING_CALL = "com.teltario.asusincallui.ACTION_MUTE_ONGOING_CALL";
    /**
     * Only CallrecordingBroadcastReceiver listens for this action, which lies outside this
     * package's action namespace. Senders must hold the permission passed at registration in
     * onCreate.
     */
    public static final String ACTION_TRIGGER_BY_SOUND_RECORDER = "ASUS.SOUNDRECORDER.CALLRECORDING.STARTBYRECORDER";

    public static final String ADD_PARTICIPANT_KEY = "add_participant";
    public static final String ADD_CALL_MODE_KEY = "add_call_mode";

    /**
     * Values of the lid state extra. A broadcast without the extra reads as 0, so it is treated as
     * closed and ignored.
     */
    private static final int LID_CLOSE = 0;
    private static final int LID_OPEN = 1;

    /**
     * Analytics event uploaded on each voice answer from the notification. It is static so the
     * static nested receiver can reach it without an InCallApp instance.
     */
    private static GoogleAnalyticsString mGAAnswerCallByHeadsup = new GoogleAnalyticsString(
            "UX",
            "Answer call",
            "by Heads-up Notification", null);

    private BroadcastReceiver mCallrecordingBroadcastReceiver;

    private BroadcastReceiver mLidStateReceiver;

    public InCallApp() {
    }

    @Override
    public void onCreate() {
        Log.debugTagged(TAG, "onCreate()... "+" this = " + this);
        AsusInCallUIUtils.checkDeviceTotalRAM(this);

        mCallrecordingBroadcastReceiver = new CallrecordingBroadcastReceiver();
        IntentFilter IncallUIfilterS = new IntentFilter();
        IncallUIfilterS.addAction(ACTION_TRIGGER_BY_SOUND_RECORDER);
        // Only senders holding PARTNER_BROADCAST_PERMISSION can deliver this action. The null
        // handler makes onReceive run on the main thread.
        registerReceiver(mCallrecordingBroadcastReceiver, IncallUIfilterS,
                AsusInCallUIUtils.PARTNER_BROADCAST_PERMISSION, null);

        mLidStateReceiver = new LidStateReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("android.asus.action.LID_EVENT");
        // Registered with no permission argument, unlike the recording receiver above.
        registerReceiver(mLidStateReceiver, mFilter);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        Log.debugTagged(TAG, "onConfigurationChanged(): config "+newConfig);
        super.onConfigurationChanged(newConfig);
    }

     /**
      * Decides whether a recording request starts recording now, is deferred through the
      * want-start flag, or is dropped. The checks run in a fixed order: auto recording first, then
      * whether a phone is in use, then the current recorder state, then whether CallList has an
      * active or held call.
      */
     private class CallrecordingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            Log.debugTagged(TAG, "[InCallApp] onReceive(): action = "+action);
            if (ACTION_TRIGGER_BY_SOUND_RECORDER.equals(action)) {
                Log.debugTagged(TAG, "[InCallApp] onReceive(): ACTION_TRIGGER_BY_SOUND_RECORDER");
                // Auto recording takes precedence. The flag is set even when no phone is in use,
                // and none of the later checks run.
                if (SoundRecorderManager.getInstance(context).hasAutoCallRecording()) {
                    Log.debugTagged(TAG, "[InCallApp] onReceive(): auto call recoridng would take care this");
                    SoundRecorderManager.getInstance(context).setWantStartRecording(true);
                    return;
                }

                if (!AsusInCallUIUtils.isPhoneInUse()) {
                    Log.debugTagged(TAG, "[InCallApp] onReceive(): non-active call");
                    return;
                }
                Log.d(TAG, "[InCallApp] onReceive(): exist active call");
                // A recorder already in START or WAIT_TO_START means the request is ignored, so a
                // repeated broadcast does not trigger a second start.
                if (SoundRecorderManager.getInstance(context) != null) {
                    if (SoundRecorderManager.SoundRecorderState.START != SoundRecorderManager.getInstance(context).getSoundRecorderState()
                        && SoundRecorderManager.SoundRecorderState.WAIT_TO_START != SoundRecorderManager.getInstance(context).getSoundRecorderState()) {
                           Log.d(TAG, "[InCallApp] onReceive(): call recording has not started yet");
                       } else {
                           Log.debugTagged(TAG,"[InCallApp] onReceive(): call recording has started");
                           return;
                       }
                } else {
                    Log.w(TAG,"[InCallApp] onReceive(): can not get call recording state");
                    return;
                }
                // isPhoneInUse can be true while CallList has neither an active nor a background
                // call. In that case the request falls to the deferred branch below.
                if (CallList.getInstance().getActiveCall() != null
                                || CallList.getInstance().getBackgroundCall() != null) {
                    Log.d(TAG, "[InCallApp] onReceive(): has active call or holding call => start call recording");
                    // Every link is null-checked because the activity, its button fragment or its
                    // presenter may not exist yet. If any link is missing, the request is dropped
                    // without setting the want-start flag.
                    if (InCallPresenter.getInstance()!= null
                            && InCallPresenter.getInstance().getInCallActivity() != null
                            && InCallPresenter.getInstance().getInCallActivity().getCallButtonFragment() != null
                            && InCallPresenter.getInstance().getInCallActivity().getCallButtonFragment().getPresenter() != null) {
                        ((CallButtonPresenter)InCallPresenter.getInstance().getInCallActivity().getCallButtonFragment().getPresenter()).callRecordingClicked(true);
                    }
                }else {
                    Log.debugTagged(TAG,"[InCallApp] onReceive(): non active call or holding call => start call recording later (CallState change in CallButtonPresent)");
                    SoundRecorderManager.getInstance(context).setWantStartRecording(true);
                }
                return;
            }
        }
    }

    /**
     * Reacts only to LID_OPEN; a closed lid or a missing extra does nothing.
     */
    private class LidStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int LidState = intent.getIntExtra("android.asus.extra.LID_STATE", 0);
            if (LID_OPEN == LidState) {
                Log.debugTagged(TAG, "LidStateReceiver(): LID open");

                // Without a presenter instance there is no UI to bring forward, so the broadcast
                // is ignored.
                if (InCallPresenter.getInstance() == null) {
                    return ;
                }

                // The UI is shown only when it is hidden and CallList has an active call. A held
                // or incoming call on its own does not trigger it.
                if (!InCallPresenter.getInstance().isShowingInCallUi()
                        && CallList.getInstance() != null
                        && CallList.getInstance().getActiveCall() != null) {
                        Log.debugTagged(TAG, "LidStateReceiver(): Active call and UI doesn't show => Show UI");
                        InCallPresenter.getInstance().bringToForeground(false);
                        return;
                }
            }
        }
    }

    /**
     * Static, unlike the two inner receivers, so the system can create it without an enclosing
     * InCallApp instance. It handles a single literal action, which is not one of the class
     * constants.
     */
    public static class AsusInCallUIBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Log.debugTagged(TAG, "AsusInCallUIBroadcastReceiver(): " + action);

            // The intent must carry an action, since equals is called on it. Any other action is
            // only logged.
            if (action.equals("com.teltario.asusincallui.ACTION_ANSWER_INCOMING_CALL")) {
                Log.debugTagged(TAG, "NotificationBroadcastReceiver:onReceive(): ACTION_ANSWER_INCOMING_CALL");

                // Start InCallActivity
                InCallPresenter.getInstance().startInCallActivityFromIntent(context, 0);
            }
        }
    }

    /**
     * Maps each notification action to one InCallPresenter call; unmatched actions are only
     * logged. The video answer and the upgrade accept pass 3, the voice answer passes 0, and only
     * the voice answer uploads the analytics event first.
     */
    public static class NotificationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Log.debugTagged(TAG, "NotificationBroadcastReceiver:onReceive(): " + action);

            if (action.equals(ACTION_ANSWER_VIDEO_INCOMING_CALL)) {
                Log.debugTagged(TAG, "NotificationBroadcastReceiver:onReceive(): ACTION_ANSWER_VIDEO_INCOMING_CALL");
                InCallPresenter.getInstance().answerIncomingCall(context, 3);

            } else if (action.equals(ACTION_ANSWER_VOICE_INCOMING_CALL)) {
                Log.debugTagged(TAG, "NotificationBroadcastReceiver:onReceive(): ACTION_ANSWER_VOICE_INCOMING_CALL");

                GoogleAnalyticsTracker.getInstance(context).uploadGoogleEventToInCallUIReport(mGAAnswerCallByHeadsup);
                InCallPresenter.getInstance().answerIncomingCall(context, 0);

            } else if (action.equals(ACTION_DECLINE_INCOMING_CALL)) {
                Log.debugTagged(TAG, "NotificationBroadcastReceiver:onReceive(): ACTION_DECLINE_INCOMING_CALL");
                InCallPresenter.getInstance().declineIncomingCall(context);

            } else if (action.equals(ACTION_HANG_UP_ONGOING_CALL)) {
                Log.debugTagged(TAG, "NotificationBroadcastReceiver:onReceive(): ACTION_HANG_UP_ONGOING_CALL");
                InCallPresenter.getInstance().hangUpOngoingCall(context);

            } else if (action.equals(ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST)) {
                Log.debugTagged(TAG, "NotificationBroadcastReceiver:onReceive(): ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST");
                InCallPresenter.getInstance().acceptUpgradeRequest(3, context);

            } else if (action.equals(ACTION_DECLINE_VIDEO_UPGRADE_REQUEST)) {
                Log.debugTagged(TAG, "NotificationBroadcastReceiver:onReceive(): ACTION_DECLINE_VIDEO_UPGRADE_REQUEST");
                InCallPresenter.getInstance().declineUpgradeRequest(context);

            } else if (action.equals(ACTION_MUTE_ONGOING_CALL)) {
                Log.debugTagged(TAG, "NotificationBroadcastReceiver:onReceive(): ACTION_MUTE_ONGOING_CALL");
                InCallPresenter.getInstance().muteOngoingCall(context);
            }
        }
    }
}
