package com.teltario.asusincallui;

import android.content.Context;
import android.telecom.CallAudioState;

/**
 * Presenter of the easy-mode call buttons (EzModeCallButtonFragment). It follows the call on
 * screen and the audio state, and carries out the end-call, audio route and dialpad requests.
 */
public class CallButtonPresenter extends BasePresenter<CallButtonPresenter.CallButtonUi>
        implements InCallPresenter.InCallStateListener, AudioModeProvider.AudioModeListener {

    public interface CallButtonUi extends Ui {
        void setEnabled(boolean on);
        void setMute(boolean on);
        void enableMute(boolean enabled);
        void showAudioButton(boolean show);
        void showChangeToVoiceButton(boolean show);
        void showDialpadButton(boolean show);
        void setHold(boolean on);
        void showHoldButton(boolean show);
        void enableHold(boolean enabled);
        void showSwapButton(boolean show);
        void showChangeToVideoButton(boolean show);
        void showSwitchCameraButton(boolean show);
        void setSwitchCameraButton(boolean isBackFacingCamera);
        void showAddCallButton(boolean show);
        void enableAddParticipant(boolean show);
        void showMergeButton(boolean show);
        void showPauseVideoButton(boolean show);
        void setPauseVideoButton(boolean isPaused);
        void showOverflowButton(boolean show);
        void displayDialpad(boolean on, boolean animate);
        void displayModifyCallOptions();
        boolean isDialpadVisible();
        void setAudio(int mode);
        void setSupportedAudio(int mask);
        void configureOverflowMenu(boolean showMergeMenuOption, boolean showAddMenuOption,
                boolean showHoldMenuOption, boolean showSwapMenuOption);
        void setEndCallButtonEnabled(boolean enabled, boolean animate);
        void setVisible(boolean visible);
        void updateCallRecordingState(boolean on);
        void setCallRecordingEnabled(boolean enabled);
        void updateAddNoteButtonVisibility();
        void showECT(boolean show);
        void enableECT(boolean enable);
        void showDialpadChecked(boolean checked);
        boolean isNeedToSaveDialpadState();
    }

    private Call call;
    private int supportedAudioMask;

    public CallButtonPresenter(Context context, CallButtonUi ui) {
        super(context, ui);
    }

    @Override
    public void onStart() {
        final InCallPresenter inCallPresenter = InCallPresenter.getInstance();
        inCallPresenter.addInCallStateListener(this);
        // Taken before the listener is added, so its first report counts as a route report, not
        // as a change of the supported routes.
        supportedAudioMask = AudioModeProvider.getInstance().getSupportedRouteMask();
        AudioModeProvider.getInstance().addListener(this);
        onCallStateChanged(InCallPresenter.InCallState.NO_CALLS, inCallPresenter.getInCallState(),
                CallList.getInstance());
    }

    @Override
    public void onStop() {
        InCallPresenter.getInstance().removeInCallStateListener(this);
        AudioModeProvider.getInstance().removeListener(this);
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        call = callList.getPrimaryCallForState(newState);
        // The buttons work while the call is live; a call that is hanging up or ended has none.
        final boolean isEnabled = call != null && call.getState().isCallActive();
        getUi().setEnabled(isEnabled);
        getUi().setEndCallButtonEnabled(isEnabled, true);
    }

    /**
     * One report carries the route and the supported routes; the UI hears of the supported routes
     * when they changed, else of the route.
     */
    @Override
    public void onAudioRouteChanged(int newRoute, int supportedRouteMask) {
        if (supportedRouteMask != supportedAudioMask) {
            supportedAudioMask = supportedRouteMask;
            getUi().setSupportedAudio(supportedRouteMask);
        } else {
            getUi().setAudio(newRoute);
        }
    }

    @Override
    public void onMuteStateChanged(boolean isMuted) {
        getUi().setMute(isMuted);
    }

    public int getSupportedAudio() {
        return AudioModeProvider.getInstance().getSupportedRouteMask();
    }

    public void refreshMuteState() {
        getUi().setMute(AudioModeProvider.getInstance().isMuted());
    }

    public void showDialpadClicked(boolean checked) {
        Log.verbose(this, "showDialpadClicked: " + checked);
        getUi().displayDialpad(checked, true);
    }

    public void endCallClicked() {
        if (call == null) {
            return;
        }
        Log.info(this, "Disconnecting call: " + call);
        call.getLogState().disconnectReason = 6;
        call.disconnect(true);
    }

    public void setAudioMode(int mode) {
        AudioModeProvider.getInstance().setAudioRoute(mode);
    }

    /**
     * Leaving the speaker asks for wired-or-earpiece, so telecom picks the wired headset when one
     * is plugged in.
     */
    public void toggleSpeakerphone() {
        final AudioModeProvider audioModeProvider = AudioModeProvider.getInstance();
        audioModeProvider.setAudioRoute(audioModeProvider.isRouteActive(CallAudioState.ROUTE_SPEAKER)
                ? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_SPEAKER);
    }
}
