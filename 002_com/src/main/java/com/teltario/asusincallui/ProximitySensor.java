/*
 * Holds a proximity screen-off wake lock during calls when conditions allow, so the screen turns
 * off while something is near the sensor. It listens to call state, UI visibility, audio route and
 * orientation, and each relevant change runs updateProximitySensor. That method reads the user
 * preference, evaluates two static decision helpers, then acquires or releases the lock. onSetUp
 * registers every listener and computes the first state; onTearDown removes them and releases the
 * lock for an immediate screen-on. On devices without the wake-lock level the lock is null and
 * acquire and release do nothing.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.os.PowerManager;
import android.telecom.CallAudioState;

import com.teltario.asusincallui.externalstate.OrientationState;
import com.teltario.asusincallui.util.MoreStrings;

/**
 * Turns device proximity sensor on or off.
 */
public class ProximitySensor implements InCallPlugin, InCallPresenter.InCallStateListener,
        AudioModeProvider.AudioModeListener, InCallPresenter.InCallUiListener, OrientationState.Listener {
    private static final String TAG = ProximitySensor.class.getSimpleName();
    /** Used to only turn on the proximity sensor if necessary. */
    private boolean hasOngoingCall = false;
    /**
     * Whether the active call is a video call; recomputed on each call-state change.
     */
    private boolean isVideoCall;
    private boolean isActivityVisible = false;
    private final AudioModeProvider audioModeProvider;
    private final PowerManager.WakeLock wakeLock;
    private boolean hasHardKeyboard;
    /**
     * Defaults to portrait until onSetUp reads the real orientation, where orientation 0 counts as
     * portrait.
     */
    private boolean isDevicePortrait = true;
    private InCallPreferences preferences;
    private OrientationState orientationState;

    /**
     * Creates an instance of the ProximitySensor.
     *
     * @param context The Context.
     * @param audioModeProvider The audio mode provider.
     */
    public ProximitySensor(Context context, AudioModeProvider audioModeProvider) {
        preferences = new InCallPreferences(context);
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        // A null PowerManager or an unsupported level leaves the lock null.
        if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        } else {
            Log.warning(TAG, "Device does not support proximity wake lock.");
        }
        this.wakeLock = wakeLock;
        this.audioModeProvider = audioModeProvider;
        this.orientationState = new OrientationState(context);
    }

    /**
     * Determines whether or not the Proximity Sensor should be used.
     */
    static boolean shouldProximitySensorOn(boolean isProximitySensorEnabled,
            boolean hasOngoingCall, boolean shouldTurnScreenOnImmediately,
            boolean isActivityVisible, boolean isDevicePortrait) {
        Log.verboseTagged(TAG, new MoreStrings.StringHelper("shouldProximitySensorOn")
                .appendNamed("isProximitySensorEnabled", isProximitySensorEnabled)
                .appendNamed("hasOngoingCall", hasOngoingCall)
                .appendNamed("shouldTurnScreenOnImmediately", shouldTurnScreenOnImmediately)
                .appendNamed("isActivityVisible", isActivityVisible)
                .appendNamed("isDevicePortrait", isDevicePortrait).toString());

        // In landscape the sensor is only used while the activity is visible.
        return isProximitySensorEnabled
                && hasOngoingCall
                && !shouldTurnScreenOnImmediately
                && ((isDevicePortrait) || isActivityVisible);
    }

    /**
     * Example: ROUTE_SPEAKER gives true; an earpiece route gives false unless there is a hard
     * keyboard or the call is video.
     */
    static boolean shouldTurnScreenOnImmediately(int currentAudioRoute, boolean isVideoCall,
            boolean hasHardKeyboard) {
        Log.verboseTagged(TAG, new MoreStrings.StringHelper("shouldTurnScreenOnImmediately")
                .appendNamed("audioRoute", currentAudioRoute)
                .appendNamed("isVideoCall", isVideoCall)
                .appendNamed("hasHardKeyboard", hasHardKeyboard).toString());

        // Always turn the screen on immediately when a wired or Bluetooth headset is connected, or
        // when the speakerphone is on, or if it's an video call, or if there is a hard keyboard.
        return (currentAudioRoute == CallAudioState.ROUTE_WIRED_HEADSET)
                || (currentAudioRoute == CallAudioState.ROUTE_SPEAKER)
                || (currentAudioRoute == CallAudioState.ROUTE_BLUETOOTH)
                || hasHardKeyboard || isVideoCall;
    }

    /**
     * Releases the proximity wake lock.
     */
    private void releaseWakeLock(boolean shouldTurnScreenOnImmediately) {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                Log.info(this, "Releasing proximity wake lock");
                // For an immediate screen-on, flags 0 releases at once. Otherwise
                // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until nothing is near
                // the sensor, so the screen does not light against the face.
                int flags = shouldTurnScreenOnImmediately ? 0 :
                        PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY;
                wakeLock.release(flags);
            } else {
                Log.info(this, "Proximity wake lock already released");
            }
        }
    }

    private void acquireWakeLock() {
        if (wakeLock != null) {
            // The isHeld checks make repeated acquire or release requests a no-op apart from
            // logging.
            if (!wakeLock.isHeld()) {
                Log.info(this, "Acquiring proximity wake lock");
                wakeLock.acquire();
            } else {
                Log.info(this, "Proximity wake lock already acquired");
            }
        }
    }

    /**
     * Turns the proximity sensor on when appropriate.
     */
    private void updateProximitySensor() {
        // Read on every update, so a changed setting takes effect at the next event.
        boolean isProximitySensorEnabled = preferences.isProximitySensorEnabled();

        boolean shouldTurnScreenOnImmediately = shouldTurnScreenOnImmediately(
                audioModeProvider.getAudioRoute(), isVideoCall, hasHardKeyboard);

        boolean shouldProximitySensorOn = shouldProximitySensorOn(isProximitySensorEnabled,
                hasOngoingCall, shouldTurnScreenOnImmediately, isActivityVisible, isDevicePortrait);

        // Use the proximity sensor.
        if (shouldProximitySensorOn) {
            Log.debug(this, "Turning on proximity sensor");
            acquireWakeLock();
        // Don't use the proximity sensor.
        } else {
            Log.debug(this, "Turning off proximity sensor");
            releaseWakeLock(shouldTurnScreenOnImmediately);
        }
    }

    /**
     * Whether the proximity sensor is in use, that is, its wake lock is held.
     */
    public boolean proximitySensorModeEnabled() {
        // False whenever the lock could not be created.
        return wakeLock != null && wakeLock.isHeld();
    }

    /**
     * Called when the Activity gains and loses focus.
     */
    @Override
    public void onActivityVisibilityChanged(boolean isVisibile) {
        // Visibility matters only in landscape, where the sensor needs the activity to be visible.
        isActivityVisible = isVisibile;
        updateProximitySensor();
    }

    /**
     * Cleans up the object.
     */
    @Override
    public void onTearDown() {
        InCallPresenter.getInstance().removeInCallStateListener(this);
        InCallPresenter.getInstance().removeInCallUiListener(this);
        audioModeProvider.removeListener(this);
        orientationState.removeListener(this);
        // Passing true releases without waiting for proximity, so the screen is not left off after
        // teardown.
        releaseWakeLock(true /* shouldTurnScreenOnImmediately */);
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState,
            CallList callList) {
        // Snapshot the previous values so the sensor is recomputed only when the ongoing-call
        // state or the video state actually changes.
        final boolean hadOngoingCall = hasOngoingCall;
        final boolean wasVideoCall = isVideoCall;

        hasOngoingCall = callList.hasOngoingCall();
        Call call = callList.getActiveCall();

        // No active call counts as not video.
        isVideoCall = call != null && call.isVideoCall();

        if (hasOngoingCall != hadOngoingCall || isVideoCall != wasVideoCall) {
            updateProximitySensor();
        }
    }

    /**
     * Sets up the initial state of the Object.
     */
    @Override
    public void onSetUp() {
        InCallPresenter.getInstance().addInCallStateListener(this);
        InCallPresenter.getInstance().addInCallUiListener(this);
        audioModeProvider.addListener(this);
        // Orientation is read before the listener is added, so the first update uses the current
        // value.
        isDevicePortrait = orientationState.getOrientation() == 0;
        orientationState.addListener(this);

        updateProximitySensor();
    }

    @Override
    public void onAudioRouteChanged(int newRoute, int rawMask) {
        // Any route change recomputes, since speaker, wired headset and Bluetooth all force an
        // immediate screen-on.
        updateProximitySensor();
    }

    @Override
    public void onStateChanged() {
        int orientation = orientationState.getOrientation();
        Log.debugTagged(TAG, "onOrientationChanged " + orientation);
        boolean isDevicePortrait = orientation == 0;
        // Recomputes only on a portrait/landscape flip, not on every orientation event.
        if (this.isDevicePortrait != isDevicePortrait) {
            this.isDevicePortrait = isDevicePortrait;
            updateProximitySensor();
        }
    }
}
