package com.teltario.asusincallui.videotech;

import android.content.Context;
import android.telecom.InCallService;
import android.telecom.PhoneAccountHandle;

import com.teltario.asusincallui.call.State;

/**
 * One way of carrying video for a call. Call asks its VideoTechManager for the first tech that is
 * available and reports the tech's events back through VideoTechListener.
 */
public interface VideoTech {

    /** No upgrade request is in progress. */
    int SESSION_MODIFICATION_STATE_NO_REQUEST = 0;
    /** This side asked for video and waits for the peer's answer. */
    int SESSION_MODIFICATION_STATE_WAITING_FOR_UPGRADE_TO_VIDEO_RESPONSE = 1;
    /** The peer asked for video and waits for this side's answer. */
    int SESSION_MODIFICATION_STATE_RECEIVED_UPGRADE_TO_VIDEO_REQUEST = 2;

    boolean isAvailable(Context context, PhoneAccountHandle phoneAccountHandle);

    boolean isTransmittingOrReceiving();

    boolean isSwitchCameraSupported();

    void onCallStateChanged(Context context, State newState, PhoneAccountHandle phoneAccountHandle);

    int getSessionModificationState();

    void upgradeToVideo(Context context);

    void acceptUpgradeRequest(Context context);

    int getRequestedVideoState();

    void declineUpgradeRequest();

    boolean isPaused();

    void pause();

    void unpause(Context context);

    void setCamera(String cameraId);

    int getVideoState();

    InCallService.VideoCall getVideoCall();

    interface VideoTechListener {
        void onVideoUpgradeRequestReceived();

        void onCameraDimensionsChanged(int width, int height);

        void onPeerDimensionsChanged(int width, int height);

        void onSessionModificationStateChanged(int newModificationState);

        void onSpeakerRequested(boolean request);
    }
}
