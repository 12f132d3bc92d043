package com.teltario.asusincallui.additional;

import android.content.Context;
import android.telecom.CallAudioState;

import com.teltario.asusincallui.AudioModeProvider;
import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.InCallPlugin;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.call.LogState;
import com.teltario.asusincallui.callrecording.AsusCallRecordingManager;
import com.teltario.asusincallui.externalstate.DockState;

/**
 * Writes call facts into the LogState of the primary call. It keeps at most one call that it has
 * passed itself to through addListener.
 */
public class LogStateManager implements InCallPlugin, AudioModeProvider.AudioModeListener, AsusCallRecordingManager.Listener, InCallPresenter.InCallStateListener, InCallPresenter.CallAddedListener, Call.Listener {
    private InCallPresenter inCallPresenter;
    private AudioModeProvider audioModeProvider;
    private Call call = null;
    private AsusCallRecordingManager callRecordingManager;
    private LogState logState;
    private DockState dockState;

    public LogStateManager(Context context, InCallPresenter inCallPresenter, AudioModeProvider audioModeProvider, AsusCallRecordingManager callRecordingManager) {
        this.inCallPresenter = inCallPresenter;
        this.audioModeProvider = audioModeProvider;
        this.callRecordingManager = callRecordingManager;
        this.dockState = new DockState(context);
    }

    public void onAudioRouteChanged(int newRoute, int supportedRouteMask) {
        updateAudioFlag();
    }

    public void onTearDown() {
        this.inCallPresenter.removeInCallStateListener(this);
        this.audioModeProvider.removeListener(this);
        this.callRecordingManager.removeListener(this);
        this.inCallPresenter.removeCallAddedListener(this);
        // The tracked call gets removeListener and is forgotten, so a later onCallStateChanged starts with no call.
        if (this.call != null) {
            this.call.removeListener(this);
            this.call = null;
        }
    }

    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        LogState logState;
        Call primaryCall = callList.getPrimaryCallForState(newState);
        // When the primary call changes, the old call gets removeListener before the new one gets addListener, so every
        // addListener is matched by one removeListener.
        if (this.call != primaryCall) {
            if (this.call != null) {
                this.call.removeListener(this);
            }
            this.call = primaryCall;
            if (this.call != null) {
                this.call.addListener(this);
            }
        }
        if (primaryCall != null) {
            logState = primaryCall.getLogState();
        } else {
            logState = null;
        }
        // The flags are refreshed here only when the LogState object changes. Speaker and recording
        // changes come in through onAudioRouteChanged and onCallRecordingStateChanged.
        if (logState != this.logState) {
            this.logState = logState;
            updateAudioFlag();
            updateRecordingFlag();
        }
    }

    public void onSetUp() {
        this.inCallPresenter.addInCallStateListener(this);
        this.audioModeProvider.addListener(this);
        this.callRecordingManager.addListener(this);
        this.inCallPresenter.addCallAddedListener(this);
    }

    /**
     * The flag is only ever set to true, never cleared. Once the speaker is the route during a call,
     * speakerphoneUsed stays true for that call's log.
     */
    private void updateAudioFlag() {
        if (this.logState != null && this.audioModeProvider.isRouteActive(CallAudioState.ROUTE_SPEAKER)) {
            this.logState.speakerphoneUsed = true;
        }
    }

    private void updateRecordingFlag() {
        if (this.logState != null && this.callRecordingManager.isRecording()) {
            this.logState.callRecorded = true;
        }
    }

    /**
     * callType is 1 for a video call, else 0.
     */
    public void onIncomingCallAdded(Call call) {
        call.getLogState().dockTypeOnStart = this.dockState.getCurrentDockState();
        call.getLogState().callType = call.isVideoCall() ? 1 : 0;
    }

    public void onCallDisconnected() {
        // hangupAction == 0 means not yet recorded. The first onCallDisconnected() writes 7 and snapshots the dock and audio
        // values, and later calls change nothing.
        if (this.call != null && this.call.getLogState().hangupAction == 0) {
            this.call.getLogState().hangupAction = 7;
            this.call.getLogState().dockType = this.dockState.getCurrentDockState();
            this.call.getLogState().muted = AudioModeProvider.getInstance().isMuted();
            this.call.getLogState().audioRoute = AudioModeProvider.getInstance().getAudioRoute();
        }
    }

    public void onCallRecordingStateChanged(AsusCallRecordingManager.CallRecordingState recordingState) {
        updateRecordingFlag();
    }
}
