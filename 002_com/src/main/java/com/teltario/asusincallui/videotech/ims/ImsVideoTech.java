package com.teltario.asusincallui.videotech.ims;

import android.content.Context;
import android.telecom.Call;
import android.telecom.Connection;
import android.telecom.InCallService;
import android.telecom.PhoneAccountHandle;
import android.telecom.VideoProfile;

import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.call.State;
import com.teltario.asusincallui.videotech.VideoTech;

/**
 * Video through the telecom call's own VideoCall (IMS video telephony). Requests and responses
 * are VideoProfile session modifications; the VideoCall's callback reports the peer's requests,
 * the answers to this side's requests and the camera and peer dimensions.
 */
public class ImsVideoTech implements VideoTech {
    private static final String TAG = "ImsVideoTech";

    private final VideoTechListener listener;
    private final Call call;
    private ImsVideoCallCallback callback;
    private InCallService.VideoCall registeredVideoCall;
    private int sessionModificationState = SESSION_MODIFICATION_STATE_NO_REQUEST;
    private int requestedVideoState = VideoProfile.STATE_AUDIO_ONLY;
    private boolean paused = false;

    public ImsVideoTech(VideoTechListener listener, Call call) {
        this.listener = listener;
        this.call = call;
    }

    /**
     * Available for a call that already carries video, or one whose both ends can send and
     * receive video.
     */
    @Override
    public boolean isAvailable(Context context, PhoneAccountHandle phoneAccountHandle) {
        if (call == null) {
            return false;
        }
        Call.Details details = call.getDetails();
        return VideoProfile.isVideo(details.getVideoState())
                || details.can(Call.Details.CAPABILITY_SUPPORTS_VT_LOCAL_BIDIRECTIONAL
                        | Call.Details.CAPABILITY_SUPPORTS_VT_REMOTE_BIDIRECTIONAL);
    }

    @Override
    public boolean isTransmittingOrReceiving() {
        return VideoProfile.isVideo(getVideoState());
    }

    @Override
    public boolean isSwitchCameraSupported() {
        return true;
    }

    /**
     * The callback is registered on the VideoCall the call has now; telecom may hand out a new one
     * during the call.
     */
    @Override
    public void onCallStateChanged(Context context, State newState,
                                   PhoneAccountHandle phoneAccountHandle) {
        if (call == null) {
            return;
        }
        InCallService.VideoCall videoCall = call.getVideoCall();
        if (videoCall != null && videoCall != registeredVideoCall) {
            Log.debugTagged(TAG, "onCallStateChanged(): registering callback on " + videoCall);
            callback = new ImsVideoCallCallback();
            videoCall.registerCallback(callback);
            registeredVideoCall = videoCall;
        }
    }

    @Override
    public int getSessionModificationState() {
        return sessionModificationState;
    }

    private void setSessionModificationState(int state) {
        if (state != sessionModificationState) {
            Log.debugTagged(TAG, "setSessionModificationState(): " + sessionModificationState
                    + " -> " + state);
            sessionModificationState = state;
            listener.onSessionModificationStateChanged(state);
        }
    }

    @Override
    public void upgradeToVideo(Context context) {
        InCallService.VideoCall videoCall = getVideoCall();
        if (videoCall == null) {
            Log.errorTagged(TAG, "upgradeToVideo(): no video call");
            return;
        }
        int unpausedVideoState = getVideoState() & ~VideoProfile.STATE_PAUSED;
        requestedVideoState = VideoProfile.STATE_BIDIRECTIONAL | unpausedVideoState;
        videoCall.sendSessionModifyRequest(new VideoProfile(requestedVideoState));
        setSessionModificationState(SESSION_MODIFICATION_STATE_WAITING_FOR_UPGRADE_TO_VIDEO_RESPONSE);
    }

    @Override
    public void acceptUpgradeRequest(Context context) {
        InCallService.VideoCall videoCall = getVideoCall();
        if (videoCall == null) {
            Log.errorTagged(TAG, "acceptUpgradeRequest(): no video call");
            return;
        }
        Log.debugTagged(TAG, "acceptUpgradeRequest(): " + VideoProfile.videoStateToString(requestedVideoState));
        videoCall.sendSessionModifyResponse(new VideoProfile(requestedVideoState));
        setSessionModificationState(SESSION_MODIFICATION_STATE_NO_REQUEST);
        listener.onSpeakerRequested(true);
    }

    /**
     * Counts only while this side waits for the answer to its own request. The far end's request
     * is no video until accepted, and once a request ends the call's own video state tells, so a
     * far end going back to voice ends the video call.
     */
    @Override
    public int getRequestedVideoState() {
        return sessionModificationState == SESSION_MODIFICATION_STATE_WAITING_FOR_UPGRADE_TO_VIDEO_RESPONSE
                ? requestedVideoState : VideoProfile.STATE_AUDIO_ONLY;
    }

    /**
     * Declining answers with the call's current video state.
     */
    @Override
    public void declineUpgradeRequest() {
        InCallService.VideoCall videoCall = getVideoCall();
        if (videoCall == null) {
            Log.errorTagged(TAG, "declineUpgradeRequest(): no video call");
            return;
        }
        videoCall.sendSessionModifyResponse(new VideoProfile(getVideoState()));
        requestedVideoState = VideoProfile.STATE_AUDIO_ONLY;
        setSessionModificationState(SESSION_MODIFICATION_STATE_NO_REQUEST);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Asks for the call's video state without this side's transmission and closes the camera.
     */
    @Override
    public void pause() {
        InCallService.VideoCall videoCall = getVideoCall();
        if (videoCall == null || paused) {
            return;
        }
        paused = true;
        videoCall.sendSessionModifyRequest(
                new VideoProfile(getVideoState() & ~VideoProfile.STATE_TX_ENABLED));
        videoCall.setCamera(null);
    }

    /**
     * Asks for the call's video state with this side's transmission back; the caller sets the
     * camera again before unpausing.
     */
    @Override
    public void unpause(Context context) {
        InCallService.VideoCall videoCall = getVideoCall();
        if (videoCall == null || !paused) {
            return;
        }
        paused = false;
        videoCall.sendSessionModifyRequest(
                new VideoProfile(getVideoState() | VideoProfile.STATE_TX_ENABLED));
    }

    /**
     * A camera id opens that camera and asks for its capabilities, which report the camera
     * dimensions; null closes the camera.
     */
    @Override
    public void setCamera(String cameraId) {
        InCallService.VideoCall videoCall = getVideoCall();
        if (videoCall == null) {
            return;
        }
        videoCall.setCamera(cameraId);
        if (cameraId != null) {
            videoCall.requestCameraCapabilities();
        }
    }

    @Override
    public int getVideoState() {
        return call.getDetails().getVideoState();
    }

    @Override
    public InCallService.VideoCall getVideoCall() {
        return call.getVideoCall();
    }

    private class ImsVideoCallCallback extends InCallService.VideoCall.Callback {

        /**
         * A request from the peer that adds video to an audio call is an upgrade request.
         */
        @Override
        public void onSessionModifyRequestReceived(VideoProfile videoProfile) {
            int previousVideoState = getVideoState();
            int newVideoState = videoProfile.getVideoState();
            Log.debugTagged(TAG, "onSessionModifyRequestReceived(): "
                    + VideoProfile.videoStateToString(previousVideoState) + " -> "
                    + VideoProfile.videoStateToString(newVideoState));
            if (!VideoProfile.isVideo(previousVideoState) && VideoProfile.isVideo(newVideoState)) {
                requestedVideoState = newVideoState;
                setSessionModificationState(
                        SESSION_MODIFICATION_STATE_RECEIVED_UPGRADE_TO_VIDEO_REQUEST);
                listener.onVideoUpgradeRequestReceived();
            }
        }

        /**
         * Ends this side's upgrade request. A request the peer did not grant leaves the call at
         * its current video state.
         */
        @Override
        public void onSessionModifyResponseReceived(int status, VideoProfile requestedProfile,
                                                    VideoProfile responseProfile) {
            Log.debugTagged(TAG, "onSessionModifyResponseReceived(): status = " + status);
            if (sessionModificationState
                    != SESSION_MODIFICATION_STATE_WAITING_FOR_UPGRADE_TO_VIDEO_RESPONSE) {
                return;
            }
            if (status == Connection.VideoProvider.SESSION_MODIFY_REQUEST_SUCCESS
                    && responseProfile != null
                    && VideoProfile.isVideo(responseProfile.getVideoState())) {
                setSessionModificationState(SESSION_MODIFICATION_STATE_NO_REQUEST);
                listener.onSpeakerRequested(true);
            } else {
                requestedVideoState = VideoProfile.STATE_AUDIO_ONLY;
                setSessionModificationState(SESSION_MODIFICATION_STATE_NO_REQUEST);
            }
        }

        @Override
        public void onCallSessionEvent(int event) {
            Log.debugTagged(TAG, "onCallSessionEvent(): event = " + event);
        }

        @Override
        public void onPeerDimensionsChanged(int width, int height) {
            listener.onPeerDimensionsChanged(width, height);
        }

        @Override
        public void onVideoQualityChanged(int videoQuality) {
            Log.debugTagged(TAG, "onVideoQualityChanged(): videoQuality = " + videoQuality);
        }

        @Override
        public void onCallDataUsageChanged(long dataUsage) {
            Log.debugTagged(TAG, "onCallDataUsageChanged(): dataUsage = " + dataUsage);
        }

        @Override
        public void onCameraCapabilitiesChanged(VideoProfile.CameraCapabilities cameraCapabilities) {
            if (cameraCapabilities != null) {
                listener.onCameraDimensionsChanged(
                        cameraCapabilities.getWidth(), cameraCapabilities.getHeight());
            }
        }
    }
}
