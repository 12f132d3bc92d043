/*
 * Implements VideoTech with queries that all report no video and commands that return at once.
 * Because isAvailable is false, it is never the available tech. A call holding it still gets
 * consistent answers: no session modification, audio-only current and requested states, not
 * paused, and no VideoCall.
 */
package com.teltario.asusincallui.videotech.empty;

import android.content.Context;
import android.telecom.InCallService;
import android.telecom.PhoneAccountHandle;
import android.telecom.VideoProfile;

import com.teltario.asusincallui.call.State;
import com.teltario.asusincallui.videotech.VideoTech;

/**
 * The tech of a call that carries no video: never available, always audio only, and every
 * request does nothing.
 */
public class EmptyVideoTech implements VideoTech {

    @Override
    public boolean isAvailable(Context context, PhoneAccountHandle phoneAccountHandle) {
        return false;
    }

    @Override
    public boolean isTransmittingOrReceiving() {
        return false;
    }

    @Override
    public boolean isSwitchCameraSupported() {
        return false;
    }

    @Override
    public void onCallStateChanged(Context context, State newState,
                                   PhoneAccountHandle phoneAccountHandle) {
    }

    @Override
    public int getSessionModificationState() {
        // Never leaves the no-request state, since no upgrade can be sent or received.
        return SESSION_MODIFICATION_STATE_NO_REQUEST;
    }

    @Override
    public void upgradeToVideo(Context context) {
    }

    @Override
    public void acceptUpgradeRequest(Context context) {
    }

    @Override
    public int getRequestedVideoState() {
        // Matches getVideoState, so the requested state never differs from the current one.
        return VideoProfile.STATE_AUDIO_ONLY;
    }

    @Override
    public void declineUpgradeRequest() {
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void pause() {
    }

    @Override
    public void unpause(Context context) {
    }

    @Override
    public void setCamera(String cameraId) {
    }

    @Override
    public int getVideoState() {
        return VideoProfile.STATE_AUDIO_ONLY;
    }

    @Override
    public InCallService.VideoCall getVideoCall() {
        // Callers get no VideoCall here and must check for null before using it.
        return null;
    }
}
