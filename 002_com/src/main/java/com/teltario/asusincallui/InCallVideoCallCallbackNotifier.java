package com.teltario.asusincallui;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class which receives notifications from the InCall/VideoCall framework, and notifies
 * other components which are interested in listening to changes in the InCallService state.
 * For example: the inCall UI listens for changes in session modification states and does actions
 * accordingly.
 */
public class InCallVideoCallCallbackNotifier {
    private static final String TAG = "[INCALL][VideoCallListenerNotifier]";

    private static InCallVideoCallCallbackNotifier sInstance =
            new InCallVideoCallCallbackNotifier();
    private final Set<SessionModificationListener> mSessionModificationListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<SessionModificationListener, Boolean>(8,
                    0.9f, 1));
    private final Set<VideoEventListener> mVideoEventListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<VideoEventListener, Boolean>(8,
                    0.9f, 1));
    private final Set<SurfaceChangeListener> mSurfaceChangeListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<SurfaceChangeListener, Boolean>(8,
                    0.9f, 1));

    /**
     * Listener interface for session modification events.
     */
    public interface SessionModificationListener {
        public void onUpgradeToVideoRequest(Call call);
        public void onUpgradeToVideoSuccess(Call call);
        public void onUpgradeToVideoFail(int status, Call call);

        /**
         * Callback received when the call has been downgraded to a voice-only call.
         *
         * @param call The call that has been successfully downgraded to a voice-only call.
         */
        public void onDowngradeToAudio(Call call);
    }

    /**
     * Listener interface for video calling events.
     */
    public interface VideoEventListener {
        /**
         * Callback received when the peer's video pause state is changed.
         *
         * @param call The call associated with the pause state change.
         * @param isPaused The new pause state.
         */
        public void onPeerPauseStateChanged(Call call, boolean isPaused);

        /**
         * Callback received when the video quality of a call changes.
         *
         * @param call the call that has had its video quality change.
         * @param videoQuality the new video quality.
         */
        public void onVideoQualityChanged(Call call, int videoQuality);

        /**
         * Callback received when the current call data usage has changed.
         *
         * @param dataUsage the new call data usage.
         */
        public void onCallDataUsageChange(long dataUsage);
    }

    /**
     * Listener interface for changes of the peer and camera video dimensions.
     */
    public interface SurfaceChangeListener {
        /**
         * Callback received when the peer video dimensions have changed.
         *
         * @param call The call associated with the video surface.
         * @param width The new peer video width.
         * @param height The new peer video height.
         */
        public void onPeerDimensionsChanged(Call call, int width, int height);

        /**
         * Callback received when the camera video dimensions have changed.
         *
         * @param call The call associated with the video surface.
         * @param width The new camera video width.
         * @param height The new camera video height.
         */
        public void onCameraDimensionsChanged(Call call, int width, int height);
    }

    private InCallVideoCallCallbackNotifier() {
    }

    public static InCallVideoCallCallbackNotifier getInstance() {
        return sInstance;
    }

    public void addSessionModificationListener(SessionModificationListener listener) {
        Preconditions.checkNotNull(listener);
        mSessionModificationListeners.add(listener);
    }

    public void removeSessionModificationListener(SessionModificationListener listener) {
        if (listener != null) {
            mSessionModificationListeners.remove(listener);
        }
    }

    public void addVideoEventListener(VideoEventListener listener) {
        Preconditions.checkNotNull(listener);
        mVideoEventListeners.add(listener);
    }

    public void removeVideoEventListener(VideoEventListener listener) {
        if (listener != null) {
            mVideoEventListeners.remove(listener);
        }
    }

    public void addSurfaceChangeListener(SurfaceChangeListener listener) {
        Preconditions.checkNotNull(listener);
        mSurfaceChangeListeners.add(listener);
    }

    public void removeSurfaceChangeListener(SurfaceChangeListener listener) {
        if (listener != null) {
            mSurfaceChangeListeners.remove(listener);
        }
    }

    public void upgradeToVideoRequest(Call call) {
        Log.debugTagged(TAG, "upgradeToVideoRequest(): call " + call);
        for (SessionModificationListener listener : mSessionModificationListeners) {
            listener.onUpgradeToVideoRequest(call);
        }
    }

    public void upgradeToVideoSuccess(Call call) {
        Log.debugTagged(TAG, "upgradeToVideoSuccess(): call " + call);
        for (SessionModificationListener listener : mSessionModificationListeners) {
            listener.onUpgradeToVideoSuccess(call);
        }
    }

    public void upgradeToVideoFail(int status, Call call) {
        Log.debugTagged(TAG, "upgradeToVideoFail(): call " + call + ", status = " + status);
        for (SessionModificationListener listener : mSessionModificationListeners) {
            listener.onUpgradeToVideoFail(status, call);
        }
    }

    public void downgradeToAudio(Call call) {
        Log.debugTagged(TAG, "downgradeToAudio(): call " + call);
        for (SessionModificationListener listener : mSessionModificationListeners) {
            listener.onDowngradeToAudio(call);
        }
    }

    public void peerPausedStateChanged(Call call, boolean isPaused) {
        Log.debugTagged(TAG, "peerPausedStateChanged(): call " + call + ", paused " + isPaused);
        for (VideoEventListener listener : mVideoEventListeners) {
            listener.onPeerPauseStateChanged(call, isPaused);
        }
    }

    public void videoQualityChanged(Call call, int videoQuality) {
        for (VideoEventListener listener : mVideoEventListeners) {
            listener.onVideoQualityChanged(call, videoQuality);
        }
    }

    public void notifyPeerDimensionsChanged(Call call, int width, int height) {
        Log.debugTagged(TAG, "peerDimensionsChanged(): call " +call+", width " + width + ", height "+ height);
        for (SurfaceChangeListener listener : mSurfaceChangeListeners) {
            listener.onPeerDimensionsChanged(call, width, height);
        }
    }

    public void notifyCameraDimensionsChanged(Call call, int width, int height){
        Log.debugTagged(TAG, "cameraDimensionsChanged(): call " +call+", width " + width + ", height "+ height);
        for (SurfaceChangeListener listener : mSurfaceChangeListeners) {
            listener.onCameraDimensionsChanged(call, width, height);
        }
    }

    public void callDataUsageChanged(long dataUsage) {
        for (VideoEventListener listener : mVideoEventListeners) {
            listener.onCallDataUsageChange(dataUsage);
        }
    }
}
