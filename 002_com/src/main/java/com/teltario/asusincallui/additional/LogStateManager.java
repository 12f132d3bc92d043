package com.teltario.asusincallui.additional;

import android.content.Context;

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
 * passed itself to through q.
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

    public void a0(boolean isMuted) {
        updateAudioFlag();
    }

    public void c() {
        this.inCallPresenter.R0(this);
        this.audioModeProvider.m(this);
        this.callRecordingManager.w(this);
        this.inCallPresenter.L0(this);
        // The tracked call gets l1 and is forgotten, so a later d0 starts with no call.
        if (this.call != null) {
            this.call.l1(this);
            this.call = null;
        }
    }

    public void d0(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        LogState logState;
        Call primaryCall = callList.Z(newState);
        // When the primary call changes, the old call gets l1 before the new one gets q, so every
        // q is matched by one l1.
        if (this.call != primaryCall) {
            if (this.call != null) {
                this.call.l1(this);
            }
            this.call = primaryCall;
            if (this.call != null) {
                this.call.q(this);
            }
        }
        if (primaryCall != null) {
            logState = primaryCall.W();
        } else {
            logState = null;
        }
        // The flags are refreshed here only when the LogState object changes. Mute and recording
        // changes come in through a0 and V.
        if (logState != this.logState) {
            this.logState = logState;
            updateAudioFlag();
            updateRecordingFlag();
        }
    }

    public void n() {
        this.inCallPresenter.p(this);
        this.audioModeProvider.a(this);
        this.callRecordingManager.f(this);
        this.inCallPresenter.i(this);
    }

    /**
     * The flag is only ever set to true, never cleared. Once f() is true during a call, d stays
     * true for that call's log.
     */
    private void updateAudioFlag() {
        if (this.logState != null && this.audioModeProvider.f()) {
            this.logState.d = true;
        }
    }

    private void updateRecordingFlag() {
        if (this.logState != null && this.callRecordingManager.p()) {
            this.logState.e = true;
        }
    }

    /**
     * t is 1 when P0() is true, else 0.
     */
    public void g(Call call) {
        call.W().n = this.dockState.e();
        call.W().t = call.P0() ? 1 : 0;
    }

    public void P() {
        // v == 0 means not yet recorded. The first P() writes 7 and snapshots the dock and audio
        // values, and later calls change nothing.
        if (this.call != null && this.call.W().v == 0) {
            this.call.W().v = 7;
            this.call.W().o = this.dockState.e();
            this.call.W().q = AudioModeProvider.e().i();
            this.call.W().r = AudioModeProvider.e().c();
        }
    }

    public void V(AsusCallRecordingManager.CallRecordingState recordingState) {
        updateRecordingFlag();
    }
}
