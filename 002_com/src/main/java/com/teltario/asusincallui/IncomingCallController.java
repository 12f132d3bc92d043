package com.teltario.asusincallui;

import android.content.Context;
import android.telecom.CallAudioState;
import android.telecom.VideoProfile;

import com.teltario.asusincallui.videotech.utils.VideoUtils;

/**
 * Answers and declines the ringing call for every place that offers it: the answer screen, the
 * notification, the mini notification of a game or focus app, the keys and a recognised finger.
 * It tells the incoming-call listeners when the audio route changes while a call rings.
 */
public class IncomingCallController implements InCallPresenter.FingerprintEventListener,
        AudioModeProvider.AudioModeListener {

    /** Where an answer or decline came from. */
    public enum ActionSource {
        SWIPE,
        BUTTON,
        LONG_TAP,
        NOTIFICATION,
        FLOATING_UI,
        UNLOCK
    }

    private Context context;

    public IncomingCallController() {
    }

    public void setUp(Context context) {
        this.context = context;
        InCallPresenter.getInstance().addFingerprintEventListener(this);
        AudioModeProvider.getInstance().addListener(this);
    }

    public void tearDown() {
        InCallPresenter.getInstance().removeFingerprintEventListener(this);
        AudioModeProvider.getInstance().removeListener(this);
        context = null;
    }

    /** A recognised finger (FingerprintAnswerManager's success) answers the ringing call. */
    @Override
    public void onFingerprintSucceeded() {
        answerIncomingCall(getAnswerVideoState(), ActionSource.UNLOCK, false);
    }

    /** The answer screen shows the route that the call will be answered on. */
    @Override
    public void onAudioRouteChanged(int newRoute, int supportedRouteMask) {
        if (CallList.getInstance().getIncomingCall() != null) {
            InCallPresenter.getInstance().notifyIncomingCallEvent();
        }
    }

    /**
     * The video state a plain answer uses: the incoming call's video state when it is a video call
     * and answering with video is allowed, else audio only.
     */
    public int getAnswerVideoState() {
        Call call = CallList.getInstance().getIncomingCall();
        if (call == null || !call.isVideoCall()
                || (context != null && VideoUtils.isVideoAnswerDisabled(context))) {
            return VideoProfile.STATE_AUDIO_ONLY;
        }
        return call.getVideoTech().getVideoState();
    }

    /** The video state of a voice answer, also of a video call. */
    public int getVoiceVideoState() {
        return VideoProfile.STATE_AUDIO_ONLY;
    }

    /** The route (CallAudioState.ROUTE_*) the call is answered on unless the user picks one. */
    public int getDefaultAudioRoute() {
        return AudioModeProvider.getInstance().getAudioRoute();
    }

    /**
     * Answers the ringing call with the video state; answerOnSpeaker also turns the speaker on.
     */
    public void answerIncomingCall(int videoState, ActionSource source, boolean answerOnSpeaker) {
        Call call = CallList.getInstance().getIncomingCall();
        Log.info(this, "answerIncomingCall: videoState=" + videoState + ", source=" + source
                + ", speaker=" + answerOnSpeaker + ", call=" + call);
        if (call == null) {
            return;
        }
        call.answer(videoState);
        if (answerOnSpeaker) {
            AudioModeProvider.getInstance().setAudioRoute(CallAudioState.ROUTE_SPEAKER);
        }
    }

    /** Rejects the ringing call; source may be null. */
    public void declineCall(ActionSource source) {
        Call call = CallList.getInstance().getIncomingCall();
        Log.info(this, "declineCall: source=" + source + ", call=" + call);
        if (call != null) {
            call.rejectCall(false, null);
        }
    }

    /** Rejects the ringing call and sends the message to the caller. */
    public void rejectWithMessage(String message) {
        Call call = CallList.getInstance().getIncomingCall();
        Log.info(this, "rejectWithMessage: call=" + call);
        if (call != null) {
            call.rejectCall(true, message);
        }
    }
}
