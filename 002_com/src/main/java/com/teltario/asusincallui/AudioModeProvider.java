/*
 * Holds the latest CallAudioState in one shared instance and passes changes on to registered
 * listeners. onAudioStateChanged compares the new state with the stored one, stores it, and
 * updates the remembered non-speaker route and Bluetooth device. It then notifies listeners only
 * about the parts that changed. Route and mute requests go out through TelecomAdapter; the getters
 * show the result only after telecom reports a new state through onAudioStateChanged. A listener
 * added for the first time is replayed the full current state at once.
 */
package com.teltario.asusincallui;

import android.bluetooth.BluetoothDevice;
import android.telecom.CallAudioState;

import com.teltario.asusincallui.util.AudioUtil;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioModeProvider {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static AudioModeProvider INSTANCE = new AudioModeProvider();

    public interface AudioModeListener {
        default void onAudioRouteChanged(int newRoute, int supportedRouteMask) {}
        default void onMuteStateChanged(boolean isMuted) {}
        default void onActiveBluetoothDeviceChanged(BluetoothDevice activeBluetoothDevice) {}
        default void onSupportedBluetoothDevicesChanged(
                Collection<BluetoothDevice> supportedBluetoothDevices) {}
    }

    /**
     * A CopyOnWriteArrayList lets a listener add or remove listeners during a notification loop;
     * each loop iterates over a snapshot of the list.
     */
    private final List<AudioModeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Placeholder until the first real state arrives: unmuted, on the earpiece, with earpiece,
     * Bluetooth, wired headset and speaker all supported.
     */
    private CallAudioState audioState =
            new CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE
                    | CallAudioState.ROUTE_BLUETOOTH | CallAudioState.ROUTE_WIRED_HEADSET
                    | CallAudioState.ROUTE_SPEAKER);
    /**
     * The last device seen while the Bluetooth route was active. It is kept apart from audioState
     * so requestBluetoothAudio can fall back to it.
     */
    private BluetoothDevice activeBluetoothDevice = null;
    /**
     * The last route other than the speaker, read by getPreferredRoute.
     */
    private int audioRoute = CallAudioState.ROUTE_EARPIECE;

    public static AudioModeProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Chooses the device in this order: the one passed in, then the remembered one, then the first
     * supported. With none of these, it asks for the plain Bluetooth route instead.
     */
    private void requestBluetoothAudio(BluetoothDevice bluetoothDevice) {
        BluetoothDevice device;
        if (bluetoothDevice != null) {
            device = bluetoothDevice;
        } else if (activeBluetoothDevice != null) {
            device = activeBluetoothDevice;
        } else {
            device = getSupportedBluetoothDevices().stream().findFirst().orElse(null);
        }

        if (device == null) {
            Log.warning(this, "requestBluetoothAudio, bluetooth device is null");
            TelecomAdapter.getInstance().setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
        } else {
            TelecomAdapter.getInstance().requestBluetoothAudio(device);
        }

    }

    public void addListener(AudioModeListener listener) {
        // The contains check keeps duplicates out and replays the current state only on the first
        // registration.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            listener.onAudioRouteChanged(getAudioRoute(), getSupportedRouteMask());
            listener.onMuteStateChanged(isMuted());
            listener.onActiveBluetoothDeviceChanged(getActiveBluetoothDevice());
            listener.onSupportedBluetoothDevicesChanged(getSupportedBluetoothDevices());
        }
    }

    public BluetoothDevice getActiveBluetoothDevice() {
        return audioState.getActiveBluetoothDevice();
    }

    public int getAudioRoute() {
        return audioState.getRoute();
    }

    public String getAudioRouteName() {
        return CallAudioState.audioRouteToString(getAudioRoute());
    }

    public boolean isMuted() {
        return audioState.isMuted();
    }

    /**
     * For example, if the remembered wired headset route is no longer supported but Bluetooth is,
     * Bluetooth is returned. If neither is supported, ROUTE_WIRED_OR_EARPIECE is returned.
     */
    public int getPreferredRoute() {
        if (isRouteSupported(audioRoute)) {
            return audioRoute;
        } else if (isRouteSupported(CallAudioState.ROUTE_BLUETOOTH)) {
            return CallAudioState.ROUTE_BLUETOOTH;
        } else {
            return CallAudioState.ROUTE_WIRED_OR_EARPIECE;
        }
    }

    public Collection<BluetoothDevice> getSupportedBluetoothDevices() {
        return audioState.getSupportedBluetoothDevices();
    }

    public int getSupportedRouteMask() {
        return audioState.getSupportedRouteMask();
    }

    /**
     * A bitwise test, so a mask of several routes matches if any of them is active.
     * isRouteActive(ROUTE_WIRED_OR_EARPIECE) is true while on the earpiece.
     */
    public boolean isRouteActive(int routeMask) {
        return (getAudioRoute() & routeMask) != 0;
    }

    public boolean isRouteSupported(int routeMask) {
        return (getSupportedRouteMask() & routeMask) != 0;
    }

    public void onAudioStateChanged(CallAudioState audioState) {
        final boolean isMuted = audioState.isMuted();
        final int route = audioState.getRoute();
        final int supportedMask = audioState.getSupportedRouteMask();
        final BluetoothDevice activeDevice = audioState.getActiveBluetoothDevice();
        final Collection<BluetoothDevice> supportedDevices =
                audioState.getSupportedBluetoothDevices();
        Log.verbose(this, "onAudioStateChanged: " + audioState);

        // Every change flag is computed before the assignment below, because the getters read the
        // stored state.
        final boolean isRouteChanged = getAudioRoute() != route;
        final boolean isMuteChanged = isMuted() != isMuted;
        final boolean isSupportedMaskChanged = getSupportedRouteMask() != supportedMask;
        final boolean isActiveDeviceChanged = !Objects.equals(getActiveBluetoothDevice(), activeDevice);
        final boolean isSupportedDevicesChanged = !AudioUtil.haveSameDevices(getSupportedBluetoothDevices(), supportedDevices);

        this.audioState = audioState;
        // Remember the last route that is not the speaker
        if (audioState.getRoute() != CallAudioState.ROUTE_SPEAKER) {
            audioRoute = audioState.getRoute();
        }

        // This check already reads the new state. While Bluetooth is active, its device is
        // remembered, even if null. Otherwise the remembered device is dropped only when the
        // supported list changed and no longer contains it.
        if (isRouteActive(CallAudioState.ROUTE_BLUETOOTH)) {
            activeBluetoothDevice = activeDevice;
        } else if (activeBluetoothDevice != null && isSupportedDevicesChanged
                && !supportedDevices.contains(activeBluetoothDevice)) {
            activeBluetoothDevice = null;
        }

        // A single callback carries both the route and the mask, so it fires when either one
        // changes.
        if (isRouteChanged || isSupportedMaskChanged) {
            for (AudioModeListener listener : listeners) {
                listener.onAudioRouteChanged(route, supportedMask);
            }
        }
        if (isMuteChanged) {
            for (AudioModeListener listener : listeners) {
                listener.onMuteStateChanged(isMuted);
            }
        }
        if (isActiveDeviceChanged) {
            for (AudioModeListener listener : listeners) {
                listener.onActiveBluetoothDeviceChanged(activeDevice);
            }
        }
        if (isSupportedDevicesChanged) {
            for (AudioModeListener listener : listeners) {
                listener.onSupportedBluetoothDevicesChanged(supportedDevices);
            }
        }
    }

    public void removeListener(AudioModeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Passing a null device lets requestBluetoothAudio pick one when the route is Bluetooth.
     */
    public void setAudioRoute(int newAudioRoute) {
        setAudioMode(newAudioRoute, null);
    }

    public void setAudioMode(int newAudioRoute, BluetoothDevice bluetoothDevice) {
        Log.verbose(this, "setAudioMode: " + getAudioRouteName() + " -> "
                + CallAudioState.audioRouteToString(newAudioRoute));

        if (newAudioRoute == CallAudioState.ROUTE_BLUETOOTH) {
            requestBluetoothAudio(bluetoothDevice);
        } else {
            TelecomAdapter.getInstance().setAudioRoute(newAudioRoute);
        }
    }

    /**
     * isMuted keeps the old value until telecom reports the new state.
     */
    public void setMute(boolean mute) {
        Log.verbose(this, "setMute: " + isMuted() + " -> " + mute);
        TelecomAdapter.getInstance().setMute(mute);
    }
}
