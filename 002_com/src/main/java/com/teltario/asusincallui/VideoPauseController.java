package com.teltario.asusincallui;

/**
 * Pauses the video of the active video call while the in-call UI is hidden or another call is
 * ringing, and resumes it when neither holds any more. Only a video this plug-in paused is
 * resumed; a pause the user chose stays.
 */
public class VideoPauseController implements InCallPlugin, InCallPresenter.InCallStateListener,
        InCallPresenter.InCallUiListener {
    private final InCallPresenter inCallPresenter;
    private InCallPresenter.InCallState inCallState = InCallPresenter.InCallState.NO_CALLS;
    private boolean isUiShowing;
    private Call pausedCall;

    public VideoPauseController(InCallPresenter inCallPresenter) {
        this.inCallPresenter = inCallPresenter;
    }

    @Override
    public void onSetUp() {
        isUiShowing = inCallPresenter.isInCallUiShowing();
        inCallState = inCallPresenter.getInCallState();
        inCallPresenter.addInCallStateListener(this);
        inCallPresenter.addInCallUiListener(this);
    }

    @Override
    public void onTearDown() {
        inCallPresenter.removeInCallStateListener(this);
        inCallPresenter.removeInCallUiListener(this);
        pausedCall = null;
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState,
                                   InCallPresenter.InCallState newState, CallList callList) {
        inCallState = newState;
        update(callList);
    }

    @Override
    public void onInCallUiShowingChanged(boolean isShowing) {
        // Hiding the UI for a configuration change is no reason to pause.
        if (!isShowing && inCallPresenter.isChangingConfigurations()) {
            return;
        }
        isUiShowing = isShowing;
        update(CallList.getInstance());
    }

    private void update(CallList callList) {
        if (pausedCall != null && pausedCall.isDisconnected()) {
            pausedCall = null;
        }
        Call activeCall = callList.getActiveCall();
        boolean shouldPause = !isUiShowing || inCallState == InCallPresenter.InCallState.INCOMING;
        if (!shouldPause && pausedCall != null && pausedCall == activeCall) {
            Log.info(this, "update(): resuming video of " + pausedCall);
            pausedCall.getVideoTech().unpause(inCallPresenter.getInCallActivity());
            pausedCall = null;
        } else if (shouldPause && pausedCall == null && activeCall != null
                && activeCall.isVideoCall() && !activeCall.getVideoTech().isPaused()) {
            Log.info(this, "update(): pausing video of " + activeCall);
            activeCall.getVideoTech().pause();
            pausedCall = activeCall;
        }
    }
}
