/*
 * Drives the video part of an in-call screen. It reacts to call-state, call-detail, audio-route,
 * orientation and surface events, decides whether the primary call is shown as video, and pushes
 * button, screen-mode and video-area state to a VideoCallUi. onCallStateChanged picks the primary
 * call for the new in-call state. It then either enters or leaves video mode, or re-checks the
 * unchanged call's VideoCall, video state and call state, before updatePrimaryCall stores the new
 * values. Camera, preview and display surfaces meet through cameraStatus, videoCall and the two
 * surface delegates that onVideoCallScreenUiReady installs. A Handler-posted runnable switches to
 * fullscreen after a delay unless it is cancelled first.
 */
package com.teltario.asusincallui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.telecom.InCallService;
import android.telecom.VideoProfile;
import android.view.Surface;

import androidx.fragment.app.Fragment;

import com.teltario.asusincallui.call.State;
import com.teltario.asusincallui.externalstate.DockState;
import com.teltario.asusincallui.externalstate.OrientationState;
import com.teltario.asusincallui.util.AccessibilityUtil;
import com.teltario.asusincallui.util.PermissionsUtil;
import com.teltario.asusincallui.video.VideoSurfaceDelegate;
import com.teltario.asusincallui.video.VideoSurfaceTexture;
import com.teltario.asusincallui.videotech.utils.VideoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Presenter for VideoCallUi. It is registered with InCallPresenter, CallList and AudioModeProvider
 * between onStart and onStop. It is registered as a Call.Listener only on whichever call is
 * currently primaryCall.
 */
public class AsusVideoCallPresenter extends BasePresenter<AsusVideoCallPresenter.VideoCallUi>
        implements InCallPresenter.InCallStateListener, InCallPresenter.InCallEventListener,
        CallList.Listener, InCallVideoCallCallbackNotifier.SurfaceChangeListener,
        OrientationState.Listener, Call.Listener, AudioModeProvider.AudioModeListener,
        InCallPresenter.InCallUiListener {
    /**
     * Last state passed to onCallStateChanged. It is null until the first call, which
     * updateButton(5) guards against; updateCallUi reads it without a check, so it must run after
     * this is set.
     */
    private InCallPresenter.InCallState inCallState;
    /**
     * Call whose video is shown. updatePrimaryCall moves this presenter's listener registration
     * whenever the field changes.
     */
    private Call primaryCall;
    /**
     * Set from CallList.getSecondaryCall on each state change. When non-null, button 5 is added to
     * the visible set and swapCalls unholds it.
     */
    private Call secondaryCall;
    /**
     * VideoCall of primaryCall as last stored. The surface delegates only log and return while it
     * is null.
     */
    private InCallService.VideoCall videoCall;
    /**
     * Video state seen at the last check. checkForVideoStateChange compares against it, and
     * adjustVideoMode and updatePrimaryCall advance it, so one transition is acted on once.
     */
    private int previousVideoState;
    /**
     * Pairs onVideoCallScreenUiReady with onVideoCallScreenUiUnready, so delegates and the surface
     * listener are installed and removed once per pair.
     */
    private boolean videoScreenReady;
    /**
     * Computed in updateCallUi. It gates the enabled state of buttons 3 and 4.
     */
    private boolean inCallUiActive = false;
    // Ids of the buttons that are refreshed on every UI update.
    private final List<Integer> visibleButtons = new ArrayList<>(6);
    /**
     * Uses the Looper of the thread that builds the presenter. It only ever runs
     * autoFullscreenRunnable.
     */
    private final Handler handler = new Handler();

    /**
     * Reset to INVALID when there is no primary call or when the screen becomes ready, so the next
     * checkForCallStateChange sees a change for any other state.
     */
    private State previousCallState = State.INVALID;
    /**
     * Stays -1 until onStart reads the current orientation. adjustVideoMode passes it to the
     * VideoCall.
     */
    private int deviceOrientation = -1;
    // 0: camera off, 1: camera requested, 2: camera dimensions known, 3: preview surface set.
    private int cameraStatus = 0;

    /**
     * The constructor turns this on with a 5000 ms delay. maybeAutoEnterFullscreen does nothing
     * while it is false.
     */
    private boolean autoFullscreenEnabled = false;
    private int autoFullscreenDelayMs = 0;

    /**
     * True from scheduling until the runnable enters fullscreen or cancelAutoFullscreen clears it.
     * It blocks a second schedule and tells resetAutoFullscreenTimer whether to repost.
     */
    private boolean autoFullscreenPending = false;

    /**
     * Last call.isVoicemailCall() value seen by checkForCallStateChange. A flip counts as a
     * call-state change even when the effective state is unchanged.
     */
    private boolean remotelyHeld = false;
    /**
     * Static, so every instance of this presenter shares it. adjustVideoMode sets it,
     * exitVideoMode clears it, and the runnable reads it.
     */
    private static boolean videoModeActive;
    /**
     * Delivers events only between startOrientationListening and stopOrientationListening.
     * onStateChanged is its callback.
     */
    private OrientationState orientationState;
    /**
     * Runs on the handler after the delay. The pending flag, the dialpad and video mode are
     * re-checked at run time because any of them may have changed while waiting.
     */
    private Runnable autoFullscreenRunnable = new Runnable() {
        @Override
        public void run() {
            if (AsusVideoCallPresenter.this.autoFullscreenPending && !InCallPresenter.getInstance().isDialpadShown() && videoModeActive) {
                Log.info(this, "mAutoFullScreenRunnable(): entering fullscreen mode");
                InCallPresenter.getInstance().setFullScreen(true);
                AsusVideoCallPresenter.this.autoFullscreenPending = false;
            } else {
                Log.info(this, "mAutoFullScreenRunnable(): skipping scheduled fullscreen mode");
            }
        }
    };

    /**
     * Orientation events are not received until startOrientationListening is called, even though
     * the OrientationState is built here.
     */
    public AsusVideoCallPresenter(Context context, VideoCallUi videoCallUi) {
        super(context, videoCallUi);
        this.orientationState = new OrientationState(context);
        this.autoFullscreenEnabled = true;
        this.autoFullscreenDelayMs = 5000;
    }

    /**
     * Enters or refreshes video mode for call. It updates the UI for the call's video state and
     * hands the saved remote surface and the device orientation to its VideoCall. It then opens or
     * closes the camera. Auto fullscreen is scheduled only when the video state steps from no
     * transmit or receive bit to at least one.
     */
    private void adjustVideoMode(Call call) {
        InCallService.VideoCall videoCall = call.getVideoTech().getVideoCall();
        int newVideoState = call.getVideoTech().getVideoState();
        Log.debugTagged("AsusVideoCallPresenter", "adjustVideoMode(): videoCall = " + videoCall + ", newVideoState = " + newVideoState);
        showVideoUi(newVideoState, call.getEffectiveState(), call.getVideoTech().getSessionModificationState(), call.isVoicemailCall());
        // Without a VideoCall there is no surface or camera to configure, but the UI and the
        // video-mode flag are still updated below.
        if (videoCall != null) {
            // The remote surface may already exist. If none is saved yet,
            // RemoteDelegate.onSurfaceCreated hands it over later.
            Surface surface = getRemoteVideoTexture().getSavedSurface();
            if (surface != null) {
                Log.debugTagged("AsusVideoCallPresenter", "adjustVideoMode(): calling setDisplaySurface with = " + surface);
                videoCall.setDisplaySurface(surface);
            }
            videoCall.setDeviceOrientation(this.deviceOrientation);
            // The camera is requested while transmitting, bidirectional or with an upgrade
            // pending; otherwise enableCamera closes it.
            enableCamera(call, isVideoTransmitting(newVideoState, call.getVideoTech().getSessionModificationState()));
        }
        // The old value is read before it is overwritten, so the transition test below compares
        // old against new.
        int previousVideoState = this.previousVideoState;
        this.previousVideoState = newVideoState;
        videoModeActive = true;
        // Example: audio-only to bidirectional schedules fullscreen. Receive-only to bidirectional
        // does not, because the old state already had reception.
        if (!hasVideoTransmission(previousVideoState) && hasVideoTransmission(newVideoState)) {
            maybeAutoEnterFullscreen(call);
        }
    }

    /**
     * Chooses a camera direction and tells the camera manager to use the front camera only when it
     * is 0. Here 0 is front, 1 is the other camera and -1 is unknown. Some branches also store the
     * direction as the call's slot id, which later calls reuse through hasCameraDirectionSet. A
     * null call gives -1, so the front camera is not requested.
     */
    private static void updateCameraSelection(Call call) {
        Log.debugTagged("AsusVideoCallPresenter", "updateCameraSelection(): call = " + callToString(call));
        Call activeCall = CallList.getInstance().getActiveCall();
        int cameraDirection = -1;
        if (call == null) {
            Log.debugTagged("AsusVideoCallPresenter", "updateCameraSelection():call is null. Setting camera direction to default value (CAMERA_DIRECTION_UNKNOWN)");
        } else if (!isAudioOnlyCall(call) || isCallInTransition(call)) {
            // An incoming or merged call reuses the active call's stored slot id when the active
            // call passes hasLiveCall.
            if (hasLiveCall(activeCall) && isIncomingOrActive(call)) {
                cameraDirection = activeCall.getSlotId();
            } else if (!isDialingOrConnecting(call) || hasCameraDirectionSet(call)) {
                if (!isDialingOrConnecting(call)) {
                    // An active call with no stored direction gets one from its video state and
                    // keeps it. A non-active call gets a fresh one each time without storing it.
                    // An active call that already has one keeps it.
                    if (isCallActive(call) && !hasCameraDirectionSet(call)) {
                        cameraDirection = getCameraDirection(call.getVideoTech().getVideoState());
                        call.setSlotId(cameraDirection);
                    } else if (!isCallActive(call)) {
                        cameraDirection = getCameraDirection(call.getVideoTech().getVideoState());
                    } else {
                        cameraDirection = call.getSlotId();
                    }
                } else {
                    // Dialing or connecting with a stored direction keeps that direction.
                    cameraDirection = call.getSlotId();
                }
            } else {
                // Dialing or connecting with no stored direction derives one from the video state
                // and stores it for later passes.
                cameraDirection = getCameraDirection(call.getVideoTech().getVideoState());
                call.setSlotId(cameraDirection);
            }
        } else {
            // Slot id -1 marks no stored direction. cameraDirection stays -1, so the front camera
            // is switched off.
            call.setSlotId(-1);
        }
        Log.debugTagged("AsusVideoCallPresenter", "updateCameraSelection(): setting camera direction to " + cameraDirection + ", call = " + call);
        InCallPresenter.getInstance().getInCallCameraManager().setUseFrontFacingCamera(cameraDirection == 0);
    }

    /**
     * The green screen shows for DIALING, CONNECTING and INCOMING. In other states it shows only
     * while a session modification is waiting or is an upgrade request. Fullscreen is read from
     * InCallPresenter, not changed here. Example: an ACTIVE call with nothing pending gets no
     * green screen.
     */
    private void updateFullscreenAndGreenScreenMode(State state, int sessionModificationState) {
        boolean shouldShowGreenScreen = true;
        Log.debugTagged("AsusVideoCallPresenter", "updateFullscreenAndGreenScreenMode(): " + state + " " + sessionModificationState + " " + isSessionModificationPending(sessionModificationState));
        boolean isIncomingOrMerged = state == State.INCOMING || (this.primaryCall != null && this.primaryCall.isMerged());
        boolean isFullScreen = InCallPresenter.getInstance().isFullScreen();
        if (!(state == State.DIALING || state == State.CONNECTING || state == State.INCOMING)) {
            shouldShowGreenScreen = isSessionModificationPending(sessionModificationState);
        }
        getUi().setScreenModes(isIncomingOrMerged, isFullScreen, shouldShowGreenScreen, sessionModificationState);
    }

    /**
     * Sizes the local preview surface to the given camera dimensions and lets the UI re-layout.
     * onStateChanged reuses it with the surface's current size.
     */
    private void updateSurfaceSize(int width, int height) {
        getLocalVideoTexture().setSurfaceDimensions(new Point(width, height));
        getUi().onDisplaySizeChanged();
    }

    /**
     * The remote surface is sized to the whole default display. Nothing happens while the fragment
     * has no activity.
     */
    private void updateDisplaySize() {
        Activity activity = getUi().getFragment().getActivity();
        if (activity != null) {
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            getRemoteVideoTexture().setSurfaceDimensions(point);
        }
    }

    /**
     * Stores the new VideoCall. Video mode is entered only on the step from no stored VideoCall to
     * one, for a call that should show video. Swapping one non-null VideoCall for another only
     * updates the field.
     */
    private void changeVideoCall(Call call) {
        InCallService.VideoCall videoCall = null;
        if (call == null) {
            videoCall = null;
        } else {
            videoCall = call.getVideoTech().getVideoCall();
        }
        Log.i("AsusVideoCallPresenter", "changeVideoCall(): videoCall = " + videoCall + ", this.videoCall = " + this.videoCall);
        boolean isNewVideoCall = this.videoCall == null && videoCall != null;
        this.videoCall = videoCall;
        if (videoCall == null) {
            Log.i("AsusVideoCallPresenter", "changeVideoCall(): video call or primary call is null. Return");
        } else if (shouldShowVideoUi(call) && isNewVideoCall) {
            adjustVideoMode(call);
        }
    }

    /**
     * Rebuilds the visible set as buttons 0 to 4. Button 5 is added and shown whenever a secondary
     * call exists, and hidden only if it was in the previous set. Every visible button is then
     * refreshed.
     */
    private void updateShowingButtons() {
        Log.v(this, "updateShowingButtons");
        // Read before the set is cleared, so the code knows whether button 5 was shown last time.
        boolean swapShown = this.visibleButtons.contains(Integer.valueOf(5));
        this.visibleButtons.clear();
        this.visibleButtons.add(Integer.valueOf(0));
        this.visibleButtons.add(Integer.valueOf(1));
        this.visibleButtons.add(Integer.valueOf(2));
        this.visibleButtons.add(Integer.valueOf(3));
        this.visibleButtons.add(Integer.valueOf(4));
        Integer swapButton = Integer.valueOf(5);
        if (this.secondaryCall != null) {
            this.visibleButtons.add(swapButton);
            getUi().setButtonShown(5, true);
        } else if (swapShown) {
            // The set was already cleared above, so this removal changes nothing. Only the UI hide
            // call matters.
            this.visibleButtons.remove(swapButton);
            getUi().setButtonShown(5, false);
        }
        updateAllButtons();
    }

    /**
     * Incoming video shows only for an unpaused state with reception enabled, while the call is
     * ACTIVE, outgoing or CONNECTING. Example: bidirectional while ACTIVE gives true; the same
     * state while INCOMING gives false.
     */
    public static boolean shouldShowIncomingVideo(int videoState, State dialing) {
        if (!VideoProfile.isPaused(videoState) && (dialing == State.ACTIVE || dialing.isOutgoing() || dialing == State.CONNECTING)) {
            return VideoProfile.isReceptionEnabled(videoState);
        }
        return false;
    }

    /**
     * Returns 1 only for transmit-only states and 0 for all others. Example: bidirectional gives
     * 0, transmit-only gives 1, audio-only gives 0.
     */
    private static int getCameraDirection(int videoState) {
        if (!VideoProfile.isTransmissionEnabled(videoState) || VideoProfile.isBidirectional(videoState)) {
            return 0;
        }
        return 1;
    }

    /**
     * Acts only when the effective state or the isVoicemailCall flag differs from what was stored.
     * It does not store the new state itself; the caller's updatePrimaryCall does that after
     * refreshCallUi.
     */
    private void checkForCallStateChange(Call call) {
        boolean hasCallStateChanged;
        boolean shouldShowVideoUi = shouldShowVideoUi(call);
        if (this.previousCallState == call.getEffectiveState() && this.remotelyHeld == call.isVoicemailCall()) {
            hasCallStateChanged = false;
        } else {
            hasCallStateChanged = true;
        }
        this.remotelyHeld = call.isVoicemailCall();
        Log.debugTagged("AsusVideoCallPresenter", "checkForVideoStateChange(): shouldShowVideoUi = " + shouldShowVideoUi + ", hasCallStateChanged = " + hasCallStateChanged + ", isVideoMode() = " + isVideoMode());
        if (!hasCallStateChanged) {
            return;
        }
        if (shouldShowVideoUi) {
            InCallCameraManager inCallCameraManager = InCallPresenter.getInstance().getInCallCameraManager();
            String previousCameraId = inCallCameraManager.getActiveCameraId();
            updateCameraSelection(call);
            // The camera is reopened only when selection changed the active camera id and the call
            // is active, so a call whose camera stays the same is not restarted.
            if (!Objects.equals(previousCameraId, inCallCameraManager.getActiveCameraId()) && isCallActive(call)) {
                enableCamera(call, true);
            }
        }
        showVideoUi(call.getVideoTech().getVideoState(), call.getEffectiveState(), call.getVideoTech().getSessionModificationState(), call.isVoicemailCall());
    }

    /**
     * Refreshes each id currently in visibleButtons. Ids that are not in the set keep their last
     * UI state.
     */
    private void updateAllButtons() {
        for (Integer buttonId : this.visibleButtons) {
            updateButton(buttonId.intValue());
        }
    }

    /**
     * Allows orientation changes only when the device is in neither a car nor a desk dock and the
     * call passes hasLiveCall or is receiving video. A null call leaves the setting as it was.
     */
    private void updateSpeakerphoneForDock(Call call) {
        if (call != null) {
            DockState dockState = new DockState(getContext());
            boolean isUndocked = true;
            if (dockState.isCarDock() || dockState.isDeskDock()) {
                isUndocked = false;
            }
            InCallPresenter inCallPresenter = InCallPresenter.getInstance();
            inCallPresenter.setInCallAllowsOrientationChange(isUndocked && (hasLiveCall(call) || call.isVideoReceiving()));
        }
    }

    /**
     * inCallUiActive is true only in an active, non-incoming in-call state with a primary call
     * that is neither disconnecting nor disconnected. The first run, when the set is empty, and
     * any healthy primary rebuild the button set. A missing or ending primary only refreshes the
     * existing buttons.
     */
    private void updateCallUi() {
        boolean uiActive = false;
        Log.debugWithValue(this, "Updating call UI for call: ", this.primaryCall);
        if (this.inCallState.isActiveCall() && !this.inCallState.isIncoming() && this.primaryCall != null && !this.primaryCall.isDisconnecting() && !this.primaryCall.isDisconnected()) {
            uiActive = true;
        }
        this.inCallUiActive = uiActive;
        if (this.visibleButtons.isEmpty()) {
            updateShowingButtons();
        } else if (this.primaryCall == null || this.primaryCall.isDisconnecting() || this.primaryCall.isDisconnected()) {
            updateAllButtons();
        } else {
            updateShowingButtons();
        }
        // Both helpers require hasLiveCall, so a non-video primary hides the video area.
        getUi().setVideoAreaVisible(isCallActive(this.primaryCall) || isDialingOrConnecting(this.primaryCall));
    }

    /**
     * Objects.equals makes two null VideoCalls count as equal, so nothing happens.
     */
    private void checkForVideoCallChange(Call call) {
        InCallService.VideoCall videoCall = call.getVideoTech().getVideoCall();
        Log.debugTagged("AsusVideoCallPresenter", "checkForVideoCallChange(): videoCall = " + videoCall + ", this.videoCall = " + this.videoCall);
        if (!Objects.equals(videoCall, this.videoCall)) {
            changeVideoCall(call);
        }
    }

    /**
     * Only a change in the integer video state triggers work. The new state is stored later by
     * adjustVideoMode or the caller's updatePrimaryCall. If the call no longer qualifies for video
     * while video mode is on, video mode is left.
     */
    private void checkForVideoStateChange(Call call) {
        boolean hasVideoStateChanged;
        boolean shouldShowVideoUi = shouldShowVideoUi(call);
        if (this.previousVideoState != call.getVideoTech().getVideoState()) {
            hasVideoStateChanged = true;
        } else {
            hasVideoStateChanged = false;
        }
        Log.debugTagged("AsusVideoCallPresenter", "checkForVideoStateChange(): shouldShowVideoUi = " + shouldShowVideoUi + ", hasVideoStateChanged = " + hasVideoStateChanged + ", isVideoMode() = " + isVideoMode() + ", previousVideoState = " + VideoProfile.videoStateToString(this.previousVideoState) + ", newVideoState = " + VideoProfile.videoStateToString(call.getVideoTech().getVideoState()));
        if (!hasVideoStateChanged) {
            return;
        }
        updateCameraSelection(call);
        if (shouldShowVideoUi) {
            adjustVideoMode(call);
        } else if (isVideoMode()) {
            exitVideoMode();
        }
    }

    /**
     * These checks compare against previousVideoState, previousCallState and videoCall. Each
     * caller therefore runs this before updatePrimaryCall overwrites those fields.
     */
    private void refreshCallUi(Call call) {
        checkForVideoCallChange(call);
        checkForVideoStateChange(call);
        checkForCallStateChange(call);
        updateSpeakerphoneForDock(call);
        updateFullscreenAndGreenScreenMode(call.getEffectiveState(), call.getVideoTech().getSessionModificationState());
    }

    /**
     * A camera the app cannot use hides outgoing video whatever the state. Otherwise it shows
     * while transmitting or while a session modification is pending.
     */
    private static boolean shouldShowOutgoingVideo(Context context, int videoState, int sessionModificationState) {
        if (!VideoUtils.canUseCamera(context)) {
            Log.debugTagged("AsusVideoCallPresenter", "showOutgoingVideo(): Camera permission is disabled by user");
            return false;
        } else if (VideoProfile.isTransmissionEnabled(videoState) || isSessionModificationPending(sessionModificationState)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves this presenter's Call.Listener registration to the new call. It then resets the stored
     * video state, call state and VideoCall to the call's current values, so later checks see only
     * later changes. A null call resets them to 0, INVALID and null.
     */
    private void updatePrimaryCall(Call call) {
        if (this.primaryCall != null) {
            this.primaryCall.removeListener(this);
        }
        this.primaryCall = call;
        if (this.primaryCall != null) {
            this.primaryCall.addListener(this);
        }
        InCallService.VideoCall videoCall;
        if (call == null) {
            this.previousVideoState = 0;
            this.previousCallState = State.INVALID;
            videoCall = null;
        } else {
            this.previousVideoState = call.getVideoTech().getVideoState();
            this.previousCallState = call.getEffectiveState();
            videoCall = call.getVideoTech().getVideoCall();
        }
        this.videoCall = videoCall;
    }

    /**
     * Shows an audio-only ACTIVE layout, closes the camera and leaves fullscreen. The final
     * setScreenTimeoutEnabled(false) overrides the true that showVideoUi set for video state 0.
     */
    private void exitVideoMode() {
        Log.debugTagged("AsusVideoCallPresenter", "exitVideoMode():");
        showVideoUi(0, State.ACTIVE, 0, false);
        enableCamera(this.primaryCall, false);
        InCallPresenter.getInstance().setFullScreen(false);
        InCallPresenter.getInstance().setScreenTimeoutEnabled(false);
        videoModeActive = false;
    }

    /**
     * Also requires hasLiveCall, so a call whose isVideoCall is false gives false even when
     * ACTIVE.
     */
    private static boolean isCallActive(Call call) {
        return hasLiveCall(call) && call.getEffectiveState() == State.ACTIVE;
    }

    private static boolean isAudioOnlyCall(Call call) {
        return call != null && VideoProfile.isAudioOnly(call.getVideoTech().getVideoState());
    }

    /**
     * Has no null check. Its only caller, maybeAutoEnterFullscreen, tests for null first.
     */
    private static boolean isBidirectionalCall(Call call) {
        return VideoProfile.isBidirectional(call.getVideoTech().getVideoState());
    }

    /**
     * -1 is the no-direction value that updateCameraSelection stores for audio-only calls.
     */
    private static boolean hasCameraDirectionSet(Call call) {
        return hasLiveCall(call) && call.getSlotId() != -1;
    }

    private boolean isOutgoingVideoEnabled() {
        return this.primaryCall != null && isVideoTransmitting(this.primaryCall.getVideoTech().getVideoState(), this.primaryCall.getVideoTech().getSessionModificationState());
    }

    /**
     * Example: a receive-only state with nothing pending gives false; the same state with an
     * upgrade request pending gives true.
     */
    private static boolean isVideoTransmitting(int videoState, int sessionModificationState) {
        return VideoProfile.isBidirectional(videoState) || VideoProfile.isTransmissionEnabled(videoState) || isSessionModificationPending(sessionModificationState);
    }

    /**
     * True for INCOMING or merged calls that pass hasLiveCall. An ACTIVE call that is not merged
     * gives false.
     */
    private static boolean isIncomingOrActive(Call call) {
        boolean result = false;
        if (!hasLiveCall(call)) {
            return false;
        }
        if (call.getEffectiveState() == State.INCOMING || call.isMerged()) {
            result = true;
        }
        return result;
    }

    /**
     * Counts every outgoing state, plus CONNECTING and SELECT_PHONE_ACCOUNT, for calls that pass
     * hasLiveCall.
     */
    private static boolean isDialingOrConnecting(Call call) {
        boolean result = false;
        if (!hasLiveCall(call)) {
            return false;
        }
        State effectiveState = call.getEffectiveState();
        if (effectiveState.isOutgoing() || effectiveState == State.CONNECTING || effectiveState == State.SELECT_PHONE_ACCOUNT) {
            result = true;
        }
        return result;
    }

    /**
     * True when either the transmit bit or the receive bit is set. Audio-only gives false.
     */
    private static boolean hasVideoTransmission(int videoState) {
        return VideoProfile.isTransmissionEnabled(videoState) || VideoProfile.isReceptionEnabled(videoState);
    }

    /**
     * Null-safe test of call.isVideoCall(). Most of the predicates here build on it.
     */
    private static boolean hasLiveCall(Call call) {
        return call != null && call.isVideoCall();
    }

    /**
     * Pending means waiting for a response or in an upgrade-request state. A waiting state skips
     * the second test.
     */
    private static boolean isSessionModificationPending(int sessionModificationState) {
        boolean isPending = true;
        if (!VideoUtils.isWaitingForResponse(sessionModificationState)) {
            isPending = VideoUtils.isUpgradeRequestState(sessionModificationState);
        }
        return isPending;
    }

    /**
     * True while the call is actually receiving or transmitting video. It lets
     * updateCameraSelection and shouldShowVideoUi treat a call with an audio-only video state as
     * video.
     */
    private static boolean isCallInTransition(Call call) {
        return call != null && (call.isVideoReceiving() || call.isVideoTransmitting());
    }

    /**
     * Called with the new primary before updatePrimaryCall stores it. A call that no longer
     * qualifies leaves video mode. A qualifying call picks a camera and enters video mode. In
     * every case the orientation rule is re-applied.
     */
    private void onPrimaryCallChanged(Call call) {
        boolean shouldShowVideoUi = shouldShowVideoUi(call);
        boolean isVideoMode = isVideoMode();
        Log.i("AsusVideoCallPresenter", "onPrimaryCallChanged(): shouldShowVideoUi = " + shouldShowVideoUi + ", isVideoMode = " + isVideoMode);
        if (!shouldShowVideoUi && isVideoMode) {
            Log.i("AsusVideoCallPresenter", "onPrimaryCallChanged(): exiting video mode...");
            exitVideoMode();
        } else if (shouldShowVideoUi) {
            Log.i("AsusVideoCallPresenter", "onPrimaryCallChanged(): entering video mode...");
            updateCameraSelection(call);
            adjustVideoMode(call);
        }
        updateSpeakerphoneForDock(call);
    }

    /**
     * A tap toggles fullscreen. Any pending timer is cancelled first, and leaving fullscreen by
     * tap schedules auto fullscreen again.
     */
    private void handleSurfaceClick() {
        Log.info(this, "onSystemUiVisibilityChange(): onSurfaceClick");
        cancelAutoFullscreen();
        if (!InCallPresenter.getInstance().isFullScreen()) {
            InCallPresenter.getInstance().setFullScreen(true);
        } else {
            InCallPresenter.getInstance().setFullScreen(false);
            maybeAutoEnterFullscreen(this.primaryCall);
        }
    }

    /**
     * Example: a call whose isVideoCall is false but which is receiving video still gives true.
     */
    private static boolean shouldShowVideoUi(Call call) {
        if (call == null) {
            return false;
        }
        if (hasLiveCall(call)) {
            return true;
        }
        if (isCallInTransition(call)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the static flag, so it reflects whichever instance last entered or left video mode.
     */
    private boolean isVideoMode() {
        return videoModeActive;
    }

    private static String callToString(Call call) {
        return call == null ? null : call.toString();
    }

    /**
     * Works out whether each video direction is shown, resizes the remote surface and pushes the
     * state to the UI. Screen timeout is enabled only for audio-only states and disabled for any
     * state with a video bit. Screen modes are then refreshed.
     */
    private void showVideoUi(int videoState, State state, int sessionModificationState, boolean isRemotelyHeld) {
        boolean shouldShowIncomingVideo = shouldShowIncomingVideo(videoState, state);
        boolean shouldShowOutgoingVideo = shouldShowOutgoingVideo(getContext(), videoState, sessionModificationState);
        Log.i("AsusVideoCallPresenter", "showVideoUi(): showIncoming = " + shouldShowIncomingVideo + ", showOutgoingVideo = " + shouldShowOutgoingVideo + ", isRemotelyHeld = " + isRemotelyHeld + ", sessionModificationState = " + sessionModificationState);
        updateDisplaySize();
        getUi().setVideoUiState(shouldShowOutgoingVideo, shouldShowIncomingVideo, isRemotelyHeld, sessionModificationState);
        InCallPresenter.getInstance().setScreenTimeoutEnabled(VideoProfile.isAudioOnly(videoState));
        updateFullscreenAndGreenScreenMode(state, sessionModificationState);
    }

    /**
     * Refreshes one button from current state. 0 tracks switch-camera support, 1 tracks pause, 3
     * tracks mute ability, 4 tracks audio routes and 5 tracks swapping. Id 2 and unknown ids do
     * nothing.
     */
    private void updateButton(int buttonId) {
        boolean enabled = false;
        boolean allowed = true;
        if (buttonId == 0) {
            VideoCallUi ui = getUi();
            // Enabled only for a primary that passes hasLiveCall, with camera permission and
            // switch-camera support.
            if (!(hasLiveCall(this.primaryCall) && VideoUtils.hasCameraPermission(getContext()) && this.primaryCall.getVideoTech().isSwitchCameraSupported())) {
                allowed = false;
            }
            ui.setButtonEnabled(0, allowed);
        } else if (buttonId == 1) {
            // Enabled once a call that passes hasLiveCall is past DIALING and CONNECTING; checked
            // while its video is paused.
            getUi().setButtonEnabled(1, (!hasLiveCall(this.primaryCall) || this.primaryCall.getEffectiveState() == State.DIALING || this.primaryCall.getEffectiveState() == State.CONNECTING) ? false : true);
            VideoCallUi ui = getUi();
            if (!hasLiveCall(this.primaryCall) || !this.primaryCall.getVideoTech().isPaused()) {
                allowed = false;
            }
            ui.setButtonChecked(1, allowed);
        } else if (buttonId != 2) {
            if (buttonId == 3) {
                VideoCallUi ui = getUi();
                if (this.inCallUiActive) {
                    Call call = this.primaryCall;
                    if (call != null && call.canMute()) {
                        enabled = true;
                    }
                }
                ui.setButtonEnabled(3, enabled);
            } else if (buttonId == 4) {
                AudioModeProvider provider = AudioModeProvider.getInstance();
                // Checked only when route 2 is unsupported and route 8 is active. Enabled needs
                // inCallUiActive and either route 2, or routes 8 and 5 together.
                boolean isBluetoothSupported = provider.isRouteSupported(2);
                boolean canSwitchSpeaker = provider.isRouteSupported(8) && provider.isRouteSupported(5);
                boolean isSpeakerOn = !isBluetoothSupported && provider.isRouteActive(8);
                boolean audioButtonEnabled = this.inCallUiActive && (canSwitchSpeaker || isBluetoothSupported);
                getUi().setAudioRouteState(provider.getAudioRoute(), provider.getSupportedRouteMask(), isBluetoothSupported, provider.getActiveBluetoothDevice(), provider.getSupportedBluetoothDevices());
                getUi().setButtonEnabled(4, audioButtonEnabled);
                getUi().setButtonChecked(4, isSpeakerOn);
            } else if (buttonId == 5) {
                VideoCallUi ui = getUi();
                // Enabled only in an active, non-incoming state, and only when the primary call is
                // not disconnecting or disconnected and is active or on hold. A null inCallState
                // disables it.
                if (!(this.inCallState == null || !this.inCallState.isActiveCall() || this.inCallState.isIncoming() || this.primaryCall == null || this.primaryCall.isDisconnecting() || this.primaryCall.isDisconnected() || this.primaryCall == null || !this.primaryCall.isActiveOrOnHold())) {
                    enabled = true;
                }
                ui.setButtonEnabled(5, enabled);
            }
        }
    }

    public void setMuted(boolean muted) {
        AudioModeProvider.getInstance().setMute(muted);
    }

    public void startOrientationListening() {
        this.orientationState.addListener(this);
    }

    /**
     * Stores the choice as slot id 0 for front and 1 otherwise, and hands the camera id to the
     * call. If the manager reports no active camera id, nothing is stored. When an id exists,
     * primaryCall must be non-null.
     */
    public void updateCamera(boolean useFrontFacingCamera) {
        Log.debugTagged("AsusVideoCallPresenter", "updateCamera(): useFrontFacingCamera = " + useFrontFacingCamera);
        InCallCameraManager inCallCameraManager = InCallPresenter.getInstance().getInCallCameraManager();
        inCallCameraManager.setUseFrontFacingCamera(useFrontFacingCamera);
        String cameraId = inCallCameraManager.getActiveCameraId();
        if (cameraId != null) {
            this.primaryCall.setSlotId(!inCallCameraManager.isUsingFrontFacingCamera() ? 1 : 0);
            this.primaryCall.getVideoTech().setCamera(cameraId);
        }
    }

    /**
     * Clears both the flag and the posted runnable, so maybeAutoEnterFullscreen can schedule again
     * from scratch.
     */
    public void cancelAutoFullscreen() {
        if (!this.autoFullscreenPending) {
            Log.info(this, "cancelAutoFullScreen(): none pending");
            return;
        }
        Log.info(this, "cancelAutoFullScreen(): cancelling pending");
        this.autoFullscreenPending = false;
        this.handler.removeCallbacks(this.autoFullscreenRunnable);
    }

    /**
     * Missing camera permission overrides isCameraRequired and clears the camera. cameraStatus
     * becomes 1 after a camera id is set and 0 after setCamera(null). onCameraDimensionsChanged
     * advances it from there. A null call changes nothing.
     */
    private void enableCamera(Call call, boolean isCameraRequired) {
        Log.i("AsusVideoCallPresenter", "enableCamera(): call = " + call + ", isCameraRequired = " + isCameraRequired);
        if (call == null) {
            Log.i("AsusVideoCallPresenter", "enableCamera(): call is null");
        } else if (!VideoUtils.canUseCamera(getContext())) {
            call.getVideoTech().setCamera(null);
            this.cameraStatus = 0;
        } else if (isCameraRequired) {
            InCallCameraManager inCallCameraManager = InCallPresenter.getInstance().getInCallCameraManager();
            call.getVideoTech().setCamera(inCallCameraManager.getActiveCameraId());
            this.cameraStatus = 1;
        } else {
            this.cameraStatus = 0;
            call.getVideoTech().setCamera(null);
        }
    }

    @Override
    public void onActiveBluetoothDeviceChanged(BluetoothDevice device) {
        updateButton(4);
    }

    /**
     * Records the disconnect reason in the call's log state before disconnecting. Does nothing
     * without a primary call.
     */
    public void disconnectCall() {
        Log.info(this, "Disconnecting call: " + this.primaryCall);
        if (this.primaryCall != null) {
            this.primaryCall.getLogState().disconnectReason = 6;
            this.primaryCall.disconnect(true);
        }
    }

    public int getDeviceOrientation() {
        return this.deviceOrientation;
    }

    /**
     * Both textures are held by InCallPresenter, so this presenter keeps no reference of its own.
     */
    public VideoSurfaceTexture getLocalVideoTexture() {
        return InCallPresenter.getInstance().getLocalVideoSurface();
    }

    public VideoSurfaceTexture getRemoteVideoTexture() {
        return InCallPresenter.getInstance().getRemoteVideoSurface();
    }

    /**
     * Only details of the primary call are handled. refreshCallUi compares against the stored
     * state, then updatePrimaryCall stores the new values and re-registers the listener on the
     * same call.
     */
    @Override
    public void onDetailsChanged(Call call, android.telecom.Call.Details details) {
        Log.i("AsusVideoCallPresenter", "onDetailsChanged(): call = " + call + ", details = " + details + ", primaryCall = " + this.primaryCall);
        if (call == null) {
            return;
        }
        if (call.equals(this.primaryCall)) {
            refreshCallUi(call);
            updatePrimaryCall(call);
            return;
        }
        Log.i("AsusVideoCallPresenter", "onDetailsChanged(): details not for current active call");
    }

    @Override
    public void onMuteStateChanged(boolean isMuted) {
        Log.info(this, "onAudioMode(): muted = " + isMuted);
        // Keeps the mute button's checked state in step with the audio provider.
        getUi().setButtonChecked(3, isMuted);
    }

    /**
     * Schedules fullscreen only for an ACTIVE bidirectional call while not fullscreen and with
     * accessibility off. Any failing condition cancels a pending schedule instead. Example: with
     * the 5000 ms delay, a call that turns bidirectional at time t enters fullscreen at t+5000.
     */
    protected void maybeAutoEnterFullscreen(Call call) {
        if (this.autoFullscreenEnabled) {
            if (call == null || call.getEffectiveState() != State.ACTIVE || !isBidirectionalCall(call) || InCallPresenter.getInstance().isFullScreen() || AccessibilityUtil.Companion.isAccessibilityEnabled(getContext())) {
                cancelAutoFullscreen();
            } else if (this.autoFullscreenPending) {
                Log.debugTagged("AsusVideoCallPresenter", "maybeAutoEnterFullscreen(): already pending");
            } else {
                Log.debugTagged("AsusVideoCallPresenter", "maybeAutoEnterFullscreen(): scheduled");
                this.autoFullscreenPending = true;
                // Removing first keeps at most one copy of the runnable queued.
                this.handler.removeCallbacks(this.autoFullscreenRunnable);
                this.handler.postDelayed(this.autoFullscreenRunnable, this.autoFullscreenDelayMs);
            }
        }
    }

    /**
     * Chooses the primary call from the list by new state: the incoming, outgoing,
     * pending-outgoing or active call. Any other state gives null. With NO_CALLS, video mode is
     * left and surfaces are released first.
     */
    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        Call fullscreenCall;
        Call newPrimaryCall;
        Log.debugTagged("AsusVideoCallPresenter", "onStateChange(): " + oldState + " -> " + newState + ", isVideoMode = " + isVideoMode());
        if (newState == InCallPresenter.InCallState.NO_CALLS) {
            if (isVideoMode()) {
                exitVideoMode();
            }
            InCallPresenter.getInstance().cleanupSurfaces();
        }
        if (newState == InCallPresenter.InCallState.INCOMING) {
            newPrimaryCall = callList.getIncomingCall();
            fullscreenCall = callList.getIncomingCall();
        } else {
            Call selectedCall = null;
            if (newState == InCallPresenter.InCallState.OUTGOING) {
                selectedCall = callList.getOutgoingCall();
            } else if (newState == InCallPresenter.InCallState.PENDING_OUTGOING) {
                selectedCall = callList.getPendingOutgoingCall();
            } else if (newState == InCallPresenter.InCallState.INCALL) {
                selectedCall = callList.getActiveCall();
            }
            fullscreenCall = selectedCall;
            newPrimaryCall = selectedCall;
        }
        // A new primary goes through onPrimaryCallChanged. The same non-null primary is re-checked
        // field by field. A step from null to null does neither.
        boolean primaryChanged = !Objects.equals(this.primaryCall, newPrimaryCall);
        Log.debugTagged("AsusVideoCallPresenter", "onStateChange(): primaryChanged = " + primaryChanged + ", " + this.primaryCall + " -> " + newPrimaryCall);
        if (primaryChanged) {
            onPrimaryCallChanged(newPrimaryCall);
        } else if (this.primaryCall != null) {
            refreshCallUi(newPrimaryCall);
        }
        // Must follow the checks above, which compare against the old stored values.
        updatePrimaryCall(newPrimaryCall);
        // Exit runs before auto-enter. An incoming call leaves fullscreen and also cancels
        // scheduling, because INCOMING is not ACTIVE.
        maybeExitFullscreen(fullscreenCall);
        maybeAutoEnterFullscreen(fullscreenCall);
        this.secondaryCall = callList.getSecondaryCall(newState, newPrimaryCall);
        // Stored before updateCallUi, which reads it.
        this.inCallState = newState;
        updateCallUi();
    }

    /**
     * Leaves fullscreen for a non-null call that fails hasLiveCall or is INCOMING. A null call
     * changes nothing.
     */
    protected void maybeExitFullscreen(Call call) {
        if (call != null && (!hasLiveCall(call) || call.getEffectiveState() == State.INCOMING)) {
            Log.debugTagged("AsusVideoCallPresenter", "maybeExitFullscreen(): exiting fullscreen");
            InCallPresenter.getInstance().setFullScreen(false);
        }
    }

    /**
     * Sets the answer-pending flag. shouldShowCameraPermissionToast then returns false for this
     * call.
     */
    public void requestVideoUpdate() {
        if (this.primaryCall != null) {
            this.primaryCall.setAnswerPending(true);
        }
    }

    /**
     * Only the primary call is handled. cameraStatus becomes 2 once dimensions are known and the
     * preview is sized. If the local surface already exists it is handed over at once and the
     * status becomes 3. Otherwise LocalDelegate.onSurfaceCreated does it later because the status
     * is 2.
     */
    @Override
    public void onCameraDimensionsChanged(Call call, int width, int height) {
        Log.d(this, "onCameraDimensionsChange(): call = " + call + ", width = " + width + ", height = " + height);
        if (call.equals(this.primaryCall)) {
            this.cameraStatus = 2;
            updateSurfaceSize(width, height);
            Surface surface = getLocalVideoTexture().getSavedSurface();
            if (surface != null) {
                this.cameraStatus = 3;
                this.videoCall.setPreviewSurface(surface);
                return;
            }
            return;
        }
        Log.error(this, "onCameraDimensionsChange(): not the primary call");
    }

    /**
     * Records user consent, then opens the camera if outgoing video is on. The UI, camera manager
     * and buttons are refreshed now that the camera can be used.
     */
    public void onCameraPermissionGranted() {
        if (this.primaryCall == null) {
            Log.info(this, "onCameraPermissionGranted(): null call");
            return;
        }
        Log.info(this, "onCameraPermissionGranted():");
        PermissionsUtil.setCameraAllowedByUser(getContext());
        enableCamera(this.primaryCall, isOutgoingVideoEnabled());
        showVideoUi(this.primaryCall.getVideoTech().getVideoState(), this.primaryCall.getEffectiveState(), this.primaryCall.getVideoTech().getSessionModificationState(), this.primaryCall.isVoicemailCall());
        InCallPresenter.getInstance().getInCallCameraManager().onCameraPermissionGranted();
        updateAllButtons();
    }

    @Override
    public void onScreenSizeChanged() {
        updateAllButtons();
    }

    /**
     * Visible system bars mean fullscreen is left. Auto fullscreen is scheduled again so the bars
     * can hide after the delay.
     */
    public void onSystemUiVisibilityChanged(boolean visible) {
        Log.info(this, "onSystemUiVisibilityChange(): visible = " + visible);
        if (visible) {
            InCallPresenter.getInstance().setFullScreen(false);
            maybeAutoEnterFullscreen(this.primaryCall);
        }
    }

    /**
     * Installs the surface delegates and the surface listener. It resets the stored states so the
     * replayed onCallStateChanged treats the current call's state as new. If the remote texture's
     * recorded size differs from the call's peer size, the peer size is pushed.
     */
    public void onVideoCallScreenUiReady() {
        Log.i("AsusVideoCallPresenter", "onVideoCallScreenUiReady(): mIsVideoCallScreenUiReady = " + this.videoScreenReady);
        if (!this.videoScreenReady) {
            InCallPresenter.getInstance().getLocalVideoSurface().setDelegate(new LocalDelegate());
            InCallPresenter.getInstance().getRemoteVideoSurface().setDelegate(new RemoteDelegate());
            InCallVideoCallCallbackNotifier.getInstance().addSurfaceChangeListener(this);
            this.previousVideoState = 0;
            this.previousCallState = State.INVALID;
            InCallPresenter.InCallState inCallState = InCallPresenter.getInstance().getInCallState();
            // Old and new state are the same value. The method still recomputes the primary call
            // and the UI from the call list.
            onCallStateChanged(inCallState, inCallState, CallList.getInstance());
            this.videoScreenReady = true;
            Point sourceDimensions = getRemoteVideoTexture().getSourceVideoDimensions();
            if (sourceDimensions != null) {
                boolean hasPeerDimensions = false;
                if (this.primaryCall != null) {
                    int peerWidth = this.primaryCall.getPeerWidth();
                    int peerHeight = this.primaryCall.getPeerHeight();
                    // -1 in either dimension counts as no peer size, so no update is pushed.
                    if (!(-1 == peerWidth || -1 == peerHeight)) {
                        hasPeerDimensions = true;
                    }
                    if (hasPeerDimensions && (sourceDimensions.x != peerWidth || sourceDimensions.y != peerHeight)) {
                        onPeerDimensionsChanged(this.primaryCall, peerWidth, peerHeight);
                    }
                }
            }
            updateCallUi();
        }
    }

    /**
     * Detaches the delegates and the surface listener so surface events no longer reach this
     * presenter, then re-runs camera selection for the primary call.
     */
    public void onVideoCallScreenUiUnready() {
        Log.i("AsusVideoCallPresenter", "onVideoCallScreenUiUnready(): mIsVideoCallScreenUiReady = " + this.videoScreenReady);
        if (this.videoScreenReady) {
            cancelAutoFullscreen();
            InCallPresenter.getInstance().getLocalVideoSurface().setDelegate(null);
            InCallPresenter.getInstance().getRemoteVideoSurface().setDelegate(null);
            InCallVideoCallCallbackNotifier.getInstance().removeSurfaceChangeListener(this);
            if (this.primaryCall != null) {
                updateCameraSelection(this.primaryCall);
            }
            this.videoScreenReady = false;
        }
    }

    /**
     * Resuming re-applies the current front or back choice before unpausing, so the call is given
     * a camera id. Either path needs a non-null primaryCall.
     */
    public void setVideoPaused(boolean isPaused) {
        Log.debugTagged("AsusVideoCallPresenter", "pauseVideoClicked(): pause = " + isPaused);
        if (isPaused) {
            this.primaryCall.getVideoTech().pause();
        } else {
            updateCamera(InCallPresenter.getInstance().getInCallCameraManager().isUsingFrontFacingCamera());
            this.primaryCall.getVideoTech().unpause(getContext());
        }
        updateButton(1);
    }

    /**
     * Registers all listeners and reads the orientation. It then replays the current in-call state
     * with a null old state and readies the surfaces, in that order.
     */
    @Override
    public void onStart() {
        InCallPresenter.getInstance().addInCallStateListener(this);
        InCallPresenter.getInstance().addInCallEventListener(this);
        InCallPresenter.getInstance().addInCallUiListener(this);
        CallList.getInstance().addListener(this);
        AudioModeProvider.getInstance().addListener(this);
        this.deviceOrientation = OrientationState.Companion.getCurrentOrientation();
        onCallStateChanged(null, InCallPresenter.getInstance().getInCallState(), CallList.getInstance());
        onVideoCallScreenUiReady();
    }

    public void stopOrientationListening() {
        this.orientationState.removeListener(this);
    }

    @Override
    public void onAudioRouteChanged(int newRoute, int availableRoutes) {
        Log.info(this, "onAudioMode(): mode = " + newRoute + ", supported = " + availableRoutes);
        updateButton(4);
    }

    /**
     * Mirror of onStart. It also drops the call listener and clears primaryCall, so a later
     * onStart counts the current call as a primary change.
     */
    @Override
    public void onStop() {
        InCallPresenter.getInstance().removeInCallStateListener(this);
        InCallPresenter.getInstance().removeInCallEventListener(this);
        InCallPresenter.getInstance().removeInCallUiListener(this);
        CallList.getInstance().removeListener(this);
        AudioModeProvider.getInstance().removeListener(this);
        onVideoCallScreenUiUnready();
        if (this.primaryCall != null) {
            this.primaryCall.removeListener(this);
            this.primaryCall = null;
        }
    }

    /**
     * Restarts the full delay only while a schedule is pending. Example: a reset 3000 ms into a
     * 5000 ms wait moves fullscreen to 5000 ms after the reset.
     */
    public void resetAutoFullscreenTimer() {
        Log.info(this, "resetAutoFullscreenTimer(): " + this.autoFullscreenPending);
        if (this.autoFullscreenPending) {
            this.handler.removeCallbacks(this.autoFullscreenRunnable);
            this.handler.postDelayed(this.autoFullscreenRunnable, this.autoFullscreenDelayMs);
        }
    }

    @Override
    public void onSupportedBluetoothDevicesChanged(Collection<BluetoothDevice> devices) {
        updateButton(4);
    }

    public void setAudioRoute(int route) {
        AudioModeProvider.getInstance().setAudioRoute(route);
    }

    /**
     * True when camera permission or recorded user consent is missing. A call with the
     * answer-pending flag already set always gives false.
     */
    public boolean shouldShowCameraPermissionToast() {
        if (this.primaryCall == null) {
            Log.info(this, "shouldShowCameraPermissionToast(): null call");
            return false;
        } else if (!this.primaryCall.isAnswerPending()) {
            boolean hasCameraPermission = VideoUtils.hasCameraPermission(getContext());
            Log.info(this, "shouldShowCameraPermissionToast(): hasCameraPermission = " + hasCameraPermission + ", hasCameraPrivacyToastShown = " + PermissionsUtil.isCameraAllowedByUser(getContext()));
            if (!hasCameraPermission || !PermissionsUtil.isCameraAllowedByUser(getContext())) {
                return true;
            }
            return false;
        } else {
            Log.info(this, "shouldShowCameraPermissionToast(): already shown for this call");
            return false;
        }
    }

    /**
     * Any fullscreen change cancels the timer. Without a primary call, screen modes are computed
     * for INVALID with no session modification.
     */
    @Override
    public void onFullScreenChanged(boolean isFullScreen) {
        cancelAutoFullscreen();
        State state = State.INVALID;
        int sessionModificationState = 0;
        if (this.primaryCall != null) {
            state = this.primaryCall.getEffectiveState();
            sessionModificationState = this.primaryCall.getVideoTech().getSessionModificationState();
        }
        updateFullscreenAndGreenScreenMode(state, sessionModificationState);
    }

    /**
     * Orientation callback. It resizes the local preview to its existing dimensions and asks the
     * UI to refresh. The VideoCall receives the new orientation only at the next adjustVideoMode.
     */
    @Override
    public void onStateChanged() {
        int newOrientation = OrientationState.Companion.getCurrentOrientation();
        int oldOrientation = this.deviceOrientation;
        this.deviceOrientation = newOrientation;
        Log.debugTagged("AsusVideoCallPresenter", "onOrientationChanged(): " + oldOrientation + " -> " + newOrientation);
        this.deviceOrientation = newOrientation;
        Point surfaceDimensions = getLocalVideoTexture().getSurfaceDimensions();
        if (surfaceDimensions != null) {
            updateSurfaceSize(surfaceDimensions.x, surfaceDimensions.y);
            getUi().refreshOrientation();
        }
    }

    /**
     * Swapping is done by unholding the secondary call. Nothing happens without both a primary and
     * a secondary call.
     */
    public void swapCalls() {
        if (this.primaryCall == null) {
            return;
        }
        Log.v(this, "swapClicked: mPrimaryCall == " + this.primaryCall);
        Log.v(this, "swapClicked: mSecondary == " + this.secondaryCall);
        if (this.secondaryCall == null) {
            return;
        }
        this.secondaryCall.unhold();
    }

    /**
     * Sizes of zero or less are ignored, which also filters the -1 used for an unknown peer size.
     */
    @Override
    public void onPeerDimensionsChanged(Call call, int width, int height) {
        Log.i("AsusVideoCallPresenter", "onUpdatePeerDimensions(): width = " + width + ", height = " + height);
        if (!call.equals(this.primaryCall)) {
            Log.errorTagged("AsusVideoCallPresenter", "onUpdatePeerDimensions(): current call is not equal to primary");
        } else if (width > 0 && height > 0) {
            getRemoteVideoTexture().setSourceVideoDimensions(new Point(width, height));
            getUi().onPeerSizeChanged();
        }
    }

    /**
     * Every method has an empty default, so an implementation overrides only what it shows.
     * getFragment defaults to null.
     */
    public interface VideoCallUi extends Ui {
        default void setScreenModes(boolean isIncomingOrMerged, boolean isFullScreen, boolean showGreenScreen, int sessionModificationState) {
        }

        default void setVideoAreaVisible(boolean visible) {
        }

        default void setVideoUiState(boolean showOutgoing, boolean showIncoming, boolean isRemoteOnHold, int sessionModificationState) {
        }

        default void setButtonShown(int buttonId, boolean visible) {
        }

        default void setButtonEnabled(int buttonId, boolean enabled) {
        }

        default void setButtonChecked(int buttonId, boolean checked) {
        }

        default void setAudioRouteState(int audioRouteState, int supportedAudioRouteMask, boolean isMuted, BluetoothDevice activeBluetoothDevice, Collection<BluetoothDevice> collection) {
        }

        default void onPeerSizeChanged() {
        }

        default void onDisplaySizeChanged() {
        }

        default void refreshOrientation() {
        }

        default Fragment getFragment() {
            return null;
        }
    }

    /**
     * Handles the local preview surface. The preview is attached to the VideoCall only once camera
     * dimensions are known.
     */
    private class LocalDelegate implements VideoSurfaceDelegate {
        @Override
        public void onSurfaceCreated(VideoSurfaceTexture videoSurfaceTexture) {
            Log.d(this, "LocalDelegate.onSurfaceCreated(): ");
            if (AsusVideoCallPresenter.this.videoCall == null) {
                Log.error(this, "LocalDelegate.onSurfaceCreated(): no video call");
                return;
            }
            // At status 2 the camera is sized but had no surface, so the surface is attached now.
            // At status 0 with outgoing video wanted, the camera is opened and dimensions arrive
            // later.
            if (AsusVideoCallPresenter.this.cameraStatus == 2) {
                AsusVideoCallPresenter.this.cameraStatus = 3;
                AsusVideoCallPresenter.this.videoCall.setPreviewSurface(videoSurfaceTexture.getSavedSurface());
            } else if (AsusVideoCallPresenter.this.cameraStatus == 0 && AsusVideoCallPresenter.this.isOutgoingVideoEnabled()) {
                AsusVideoCallPresenter.this.enableCamera(AsusVideoCallPresenter.this.primaryCall, true);
            }
        }

        @Override
        public void onSurfaceDestroyed(VideoSurfaceTexture videoSurfaceTexture) {
            if (AsusVideoCallPresenter.this.videoCall == null) {
                Log.error(this, "LocalDelegate.onSurfaceDestroyed(): no video call");
                return;
            }
            // During a configuration change the camera stays open so the recreated surface can use
            // it.
            if (!InCallPresenter.getInstance().isChangingConfigurations()) {
                AsusVideoCallPresenter.this.enableCamera(AsusVideoCallPresenter.this.primaryCall, false);
            } else {
                Log.info(this, "LocalDelegate.onSurfaceDestroyed(): activity is being destroyed due to configuration changes. Not closing the camera.");
            }
        }

        @Override
        public void onSurfaceReleased(VideoSurfaceTexture videoSurfaceTexture) {
            if (AsusVideoCallPresenter.this.videoCall == null) {
                Log.error(this, "LocalDelegate.onSurfaceReleased(): no video call");
                return;
            }
            // The preview is detached before the camera is closed.
            AsusVideoCallPresenter.this.videoCall.setPreviewSurface(null);
            AsusVideoCallPresenter.this.enableCamera(AsusVideoCallPresenter.this.primaryCall, false);
        }

        @Override
        public void onSurfaceClicked(VideoSurfaceTexture videoSurfaceTexture) {
            handleSurfaceClick();
        }
    }

    /**
     * Handles the peer display surface. Destruction alone keeps the display surface; only release
     * detaches it.
     */
    private class RemoteDelegate implements VideoSurfaceDelegate {
        @Override
        public void onSurfaceCreated(VideoSurfaceTexture videoSurfaceTexture) {
            if (AsusVideoCallPresenter.this.videoCall == null) {
                Log.error(this, "RemoteDelegate.onSurfaceCreated(): no video call");
                return;
            }
            AsusVideoCallPresenter.this.videoCall.setDisplaySurface(videoSurfaceTexture.getSavedSurface());
        }

        @Override
        public void onSurfaceDestroyed(VideoSurfaceTexture videoSurfaceTexture) {
        }

        @Override
        public void onSurfaceReleased(VideoSurfaceTexture videoSurfaceTexture) {
            if (AsusVideoCallPresenter.this.videoCall == null) {
                Log.error(this, "RemoteDelegate.onSurfaceReleased(): no video call");
                return;
            }
            AsusVideoCallPresenter.this.videoCall.setDisplaySurface(null);
        }

        @Override
        public void onSurfaceClicked(VideoSurfaceTexture videoSurfaceTexture) {
            handleSurfaceClick();
        }
    }
}
