package com.teltario.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.android.internal.telecom.IVideoCallback;
import com.android.internal.telecom.IVideoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Android's Telecom, the host's part that cannot run here. It binds to the app's
 * InCallService through its binder, places calls on it, takes the app's requests (answer, reject,
 * hang up, hold, mute, audio route, DTMF, conference...) on an in-call adapter, moves the calls
 * the way Telecom would and sends the updates back.
 */
public class TelecomStandIn extends IInCallAdapter.Stub {

    /** A call as Telecom keeps it. */
    public static class CallRecord {
        public final String id;
        public final String number;
        public final String name;
        public int state;
        public int videoState;
        public final int direction;
        public final long creationTimeMillis = System.currentTimeMillis();
        public long connectTimeMillis;
        /** Held on another device of the account: this phone may pull it. */
        public boolean external;
        public DisconnectCause disconnectCause = new DisconnectCause(DisconnectCause.UNKNOWN);
        public PhoneAccountHandle account;
        public String parentId;
        public final List<String> childIds = new ArrayList<>();
        public final StringBuilder dtmf = new StringBuilder();
        public String rejectMessage;
        public VideoProvider videoProvider;
        /** How the network shows the caller's number and name: allowed, restricted or unknown. */
        public int presentation = TelecomManager.PRESENTATION_ALLOWED;
        /** How many times the maker's Telecom has dialed this call again after a busy far end. */
        public int autoRedialCount;
        private boolean videoProviderSent;

        CallRecord(String id, String number, String name, int direction) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.direction = direction;
        }
    }

    /**
     * The call's video provider, as a connection service gives one: it keeps what the app sets,
     * reports the camera's capabilities and the far end's picture size, and the far end answers
     * the app's requests as {@link #farEndAccepts} says.
     */
    public class VideoProvider extends IVideoProvider.Stub {
        private final CallRecord call;
        private IVideoCallback callback;
        /** The app's last answer to the far end's request, or null. */
        public VideoProfile response;
        /** Whether the far end accepts the app's requests to change the video state. */
        public boolean farEndAccepts = true;
        public String cameraId;
        public android.view.Surface previewSurface;
        public android.view.Surface displaySurface;
        public int deviceOrientation;
        public float zoom;

        VideoProvider(CallRecord call) {
            this.call = call;
        }

        /** The far end asks for the given video state. */
        public void requestVideo(int videoState) throws RemoteException {
            callback.receiveSessionModifyRequest(new VideoProfile(videoState));
        }

        @Override
        public void addVideoCallback(IBinder videoCallback) {
            callback = IVideoCallback.Stub.asInterface(videoCallback);
        }

        @Override
        public void removeVideoCallback(IBinder videoCallback) {
            callback = null;
        }

        @Override
        public void sendSessionModifyRequest(VideoProfile fromProfile, VideoProfile toProfile)
                throws RemoteException {
            if (!farEndAccepts) {
                callback.receiveSessionModifyResponse(
                        android.telecom.Connection.VideoProvider.SESSION_MODIFY_REQUEST_REJECTED_BY_REMOTE,
                        toProfile, fromProfile);
                return;
            }
            call.videoState = toProfile.getVideoState();
            update(call);
            callback.receiveSessionModifyResponse(android.telecom.Connection.VideoProvider.SESSION_MODIFY_REQUEST_SUCCESS,
                    toProfile, toProfile);
            sendPeerDimensions();
        }

        @Override
        public void sendSessionModifyResponse(VideoProfile responseProfile) throws RemoteException {
            response = responseProfile;
            call.videoState = responseProfile.getVideoState();
            update(call);
            sendPeerDimensions();
        }

        @Override
        public void setCamera(String cameraId, String callingPackage, int targetSdkVersion)
                throws RemoteException {
            this.cameraId = cameraId;
            if (cameraId != null) {
                requestCameraCapabilities();
            }
        }

        @Override
        public void setPreviewSurface(android.view.Surface surface) {
            previewSurface = surface;
        }

        @Override
        public void setDisplaySurface(android.view.Surface surface) throws RemoteException {
            displaySurface = surface;
            sendPeerDimensions();
        }

        @Override
        public void setDeviceOrientation(int rotation) {
            deviceOrientation = rotation;
        }

        @Override
        public void setZoom(float value) {
            zoom = value;
        }

        /** The camera films 640x480, turned with the device. */
        @Override
        public void requestCameraCapabilities() throws RemoteException {
            if (callback != null && cameraId != null) {
                boolean portrait = deviceOrientation == 0 || deviceOrientation == 180;
                callback.changeCameraCapabilities(portrait ? new VideoProfile.CameraCapabilities(480, 640)
                        : new VideoProfile.CameraCapabilities(640, 480));
            }
        }

        /** The far end sends a 480x640 picture while it transmits video. */
        private void sendPeerDimensions() throws RemoteException {
            if (callback != null && VideoProfile.isReceptionEnabled(call.videoState)) {
                callback.changePeerDimensions(480, 640);
            }
        }

        @Override
        public void requestCallDataUsage() {
        }

        @Override
        public void setPauseImage(Uri uri) {
        }
    }

    /** How Telecom reaches the app's InCallService; the host binds and unbinds it. */
    public interface InCallServiceConnection {
        /** Binds the service and returns the binder its onBind gave. */
        IBinder bind();

        void unbind();
    }

    /** The phone has an earpiece (no wired headset is plugged in), a speaker and a paired headset, connected when told. */
    private static final int ROUTES = CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER
            | CallAudioState.ROUTE_BLUETOOTH;
    /** As Telecom, it unbinds the InCallService this long after the last call is gone. */
    private static final long UNBIND_DELAY_MILLIS = 2000;

    /** The maker's auto-redial setting (Settings.Global): 1 redials a call that finds the far end busy. */
    private static final String AUTO_REDIAL_SETTING = "pref_auto_redial_type";

    private final InCallServiceConnection connection;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable unbind = this::unbind;
    private final BluetoothDevice headset =
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    private IInCallService service;
    private final Map<String, CallRecord> calls = new LinkedHashMap<>();
    private int nextId = 1;
    private boolean muted;
    private boolean bluetoothConnected;
    private int route = CallAudioState.ROUTE_EARPIECE;
    /** The replies that the user may send instead of answering; the stand-in's caller gives them. */
    public final List<String> cannedResponses = new ArrayList<>();

    /** Telecom of a phone whose in-call app's service is reached through the connection. */
    public TelecomStandIn(InCallServiceConnection connection, Context context) {
        this.connection = connection;
        this.context = context;
    }

    public boolean isBound() {
        return service != null;
    }

    private void bind() throws RemoteException {
        handler.removeCallbacks(unbind);
        if (service == null) {
            service = IInCallService.Stub.asInterface(connection.bind());
            service.setInCallAdapter(this);
            service.onCanAddCallChanged(true);
            sendAudioState();
        }
    }

    /** Unbinds the InCallService at once, if it is bound. */
    public void unbind() {
        handler.removeCallbacks(unbind);
        if (service != null) {
            service = null;
            connection.unbind();
        }
    }

    public CallRecord getCall(String id) {
        return calls.get(id);
    }

    public List<CallRecord> getCalls() {
        return new ArrayList<>(calls.values());
    }

    public boolean isMuted() {
        return muted;
    }

    public int getAudioRoute() {
        return route;
    }

    /** A call comes in from the number; the name is the network's caller name, or null. */
    public String placeIncomingCall(String number, String name, PhoneAccountHandle account) {
        return placeIncomingCall(number, name, account, VideoProfile.STATE_AUDIO_ONLY);
    }

    /** A call comes in with the given video state. */
    public String placeIncomingCall(String number, String name, PhoneAccountHandle account, int videoState) {
        return placeIncomingCall(number, name, account, videoState, TelecomManager.PRESENTATION_ALLOWED);
    }

    /** A call comes in whose number and name the network shows with the given presentation. */
    public String placeIncomingCall(String number, String name, PhoneAccountHandle account, int videoState,
            int presentation) {
        CallRecord call = newCall(number, name, android.telecom.Call.STATE_RINGING, account, videoState);
        call.presentation = presentation;
        return addCall(call);
    }

    /** The user dials the number; with no account the call waits for one to be selected. */
    public String placeOutgoingCall(String number, PhoneAccountHandle account) {
        return addCall(newCall(number, null, account == null ? android.telecom.Call.STATE_SELECT_PHONE_ACCOUNT
                : android.telecom.Call.STATE_DIALING, account, VideoProfile.STATE_AUDIO_ONLY));
    }

    /** A call of the account that is going on on another device; this phone may pull it. */
    public String placeExternalCall(String number, PhoneAccountHandle account) {
        CallRecord call = newCall(number, null, android.telecom.Call.STATE_ACTIVE, account,
                VideoProfile.STATE_AUDIO_ONLY);
        call.external = true;
        call.connectTimeMillis = call.creationTimeMillis;
        return addCall(call);
    }

    /** The far end changes the call's video state, e.g. back to voice. */
    public void remoteSetVideoState(String id, int videoState) {
        CallRecord call = calls.get(id);
        call.videoState = videoState;
        update(call);
    }

    /** The Bluetooth headset connects, and the call's audio goes to it, or it disconnects. */
    public void setBluetoothConnected(boolean connected) {
        bluetoothConnected = connected;
        route = connected ? CallAudioState.ROUTE_BLUETOOTH : CallAudioState.ROUTE_EARPIECE;
        sendAudioState();
    }

    /** The maker's end-all service in Telecom, started by the app's End all: ends every call. */
    public void endAllCalls() {
        for (CallRecord call : getCalls()) {
            if (call.parentId == null && !call.external) {
                end(calls.get(call.id), new DisconnectCause(DisconnectCause.LOCAL));
            }
        }
    }

    /** The far end answers a dialed call. */
    public void remoteAnswer(String id) {
        activate(calls.get(id));
    }

    /** The far end hangs up, or the network ends the call with the given cause. */
    public void remoteDisconnect(String id, DisconnectCause cause) {
        end(calls.get(id), cause);
    }

    private CallRecord newCall(String number, String name, int state, PhoneAccountHandle account, int videoState) {
        CallRecord call = new CallRecord("TC@" + nextId++, number, name,
                state == android.telecom.Call.STATE_RINGING ? android.telecom.Call.Details.DIRECTION_INCOMING
                        : android.telecom.Call.Details.DIRECTION_OUTGOING);
        call.state = state;
        call.account = account;
        call.videoState = videoState;
        call.videoProvider = new VideoProvider(call);
        return call;
    }

    private String addCall(CallRecord call) {
        if (calls.isEmpty()) {
            // Each call starts unmuted, on the headset when one is connected, else on the earpiece.
            muted = false;
            route = bluetoothConnected ? CallAudioState.ROUTE_BLUETOOTH : CallAudioState.ROUTE_EARPIECE;
            sendAudioState();
        }
        calls.put(call.id, call);
        try {
            bind();
            service.addCall(toParcelable(call));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return call.id;
    }

    private void update(CallRecord call) {
        try {
            if (service != null) {
                service.updateCall(toParcelable(call));
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        if (call.state == android.telecom.Call.STATE_DISCONNECTED) {
            calls.remove(call.id);
            if (calls.isEmpty()) {
                handler.postDelayed(unbind, UNBIND_DELAY_MILLIS);
            }
        }
    }

    private void activate(CallRecord call) {
        if (call == null) {
            return;
        }
        // One call is active at a time: the others, outside its conference, go on hold.
        for (CallRecord other : calls.values()) {
            if (other != call && other.state == android.telecom.Call.STATE_ACTIVE && !other.external
                    && other.parentId == null && !call.id.equals(other.parentId)) {
                other.state = android.telecom.Call.STATE_HOLDING;
                update(other);
            }
        }
        call.state = android.telecom.Call.STATE_ACTIVE;
        if (call.connectTimeMillis == 0) {
            call.connectTimeMillis = System.currentTimeMillis();
        }
        update(call);
        updateAll();
    }

    private void end(CallRecord call, DisconnectCause cause) {
        if (call == null) {
            return;
        }
        for (String childId : new ArrayList<>(call.childIds)) {
            end(calls.get(childId), cause);
        }
        CallRecord parent = call.parentId == null ? null : calls.get(call.parentId);
        call.parentId = null;
        call.state = android.telecom.Call.STATE_DISCONNECTED;
        call.disconnectCause = cause;
        update(call);
        if (parent != null) {
            parent.childIds.remove(call.id);
            if (parent.childIds.size() < 2) {
                // A conference of one is no conference: its last call stands alone again.
                for (String childId : new ArrayList<>(parent.childIds)) {
                    calls.get(childId).parentId = null;
                }
                parent.childIds.clear();
                updateAll();
                end(parent, new DisconnectCause(DisconnectCause.OTHER));
            }
        }
        updateAll();
        if (cause.getCode() == DisconnectCause.BUSY && call.direction == android.telecom.Call.Details.DIRECTION_OUTGOING
                && Settings.Global.getInt(context.getContentResolver(), AUTO_REDIAL_SETTING, 0) == 1) {
            // The maker's auto-redial dials the busy number again, counting the tries.
            CallRecord redial = newCall(call.number, null, android.telecom.Call.STATE_DIALING, call.account,
                    VideoProfile.STATE_AUDIO_ONLY);
            redial.autoRedialCount = call.autoRedialCount + 1;
            addCall(redial);
        }
    }

    private void updateAll() {
        for (CallRecord call : new ArrayList<>(calls.values())) {
            if (calls.containsKey(call.id)) {
                update(call);
            }
        }
    }

    private void sendAudioState() {
        if (service == null) {
            return;
        }
        try {
            service.onCallAudioStateChanged(new CallAudioState(muted, route,
                    bluetoothConnected ? ROUTES : ROUTES & ~CallAudioState.ROUTE_BLUETOOTH,
                    bluetoothConnected && route == CallAudioState.ROUTE_BLUETOOTH ? headset : null,
                    bluetoothConnected ? Collections.singletonList(headset) : Collections.emptyList()));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private ParcelableCall toParcelable(CallRecord call) {
        List<String> conferenceable = new ArrayList<>();
        int capabilities = android.telecom.Call.Details.CAPABILITY_MUTE
                | android.telecom.Call.Details.CAPABILITY_SUPPORT_HOLD
                // The SIM's network carries video calls both ways.
                | android.telecom.Call.Details.CAPABILITY_SUPPORTS_VT_LOCAL_BIDIRECTIONAL
                | android.telecom.Call.Details.CAPABILITY_SUPPORTS_VT_REMOTE_BIDIRECTIONAL;
        for (CallRecord other : calls.values()) {
            if (other != call && other.parentId == null && call.parentId == null && !other.external
                    && !call.external && other.state != android.telecom.Call.STATE_DISCONNECTED
                    && (other.state == android.telecom.Call.STATE_ACTIVE
                    || other.state == android.telecom.Call.STATE_HOLDING)) {
                conferenceable.add(other.id);
            }
        }
        if (!conferenceable.isEmpty()) {
            capabilities |= android.telecom.Call.Details.CAPABILITY_MERGE_CONFERENCE
                    | android.telecom.Call.Details.CAPABILITY_SWAP_CONFERENCE;
        }
        if (call.state == android.telecom.Call.STATE_ACTIVE || call.state == android.telecom.Call.STATE_HOLDING) {
            capabilities |= android.telecom.Call.Details.CAPABILITY_HOLD;
        }
        if (call.state == android.telecom.Call.STATE_RINGING && !cannedResponses.isEmpty()) {
            capabilities |= android.telecom.Call.Details.CAPABILITY_RESPOND_VIA_TEXT;
        }
        if (call.external) {
            capabilities = android.telecom.Call.Details.CAPABILITY_CAN_PULL_CALL;
        }
        if (call.parentId != null) {
            capabilities |= android.telecom.Call.Details.CAPABILITY_SEPARATE_FROM_CONFERENCE
                    | android.telecom.Call.Details.CAPABILITY_DISCONNECT_FROM_CONFERENCE;
        }
        if (!call.childIds.isEmpty()) {
            capabilities |= android.telecom.Call.Details.CAPABILITY_MANAGE_CONFERENCE;
        }
        // The maker's Telecom offers auto-redial while a call is dialed, and counts its tries.
        Bundle extras = new Bundle();
        extras.putBoolean("com.android.server.telecom.asus.autoRedialAvailable",
                call.direction == android.telecom.Call.Details.DIRECTION_OUTGOING
                        && call.state == android.telecom.Call.STATE_DIALING);
        extras.putInt("com.android.server.telecom.asus.autoRedialCount", call.autoRedialCount);
        int properties = (call.childIds.isEmpty() ? 0 : android.telecom.Call.Details.PROPERTY_CONFERENCE)
                | (call.external ? android.telecom.Call.Details.PROPERTY_IS_EXTERNAL_CALL : 0);
        return new ParcelableCall.ParcelableCallBuilder()
                .setId(call.id)
                .setState(call.state)
                .setDisconnectCause(call.disconnectCause)
                .setCannedSmsResponses(new ArrayList<>(cannedResponses))
                .setCapabilities(capabilities)
                .setProperties(properties)
                .setSupportedAudioRoutes(ROUTES)
                .setConnectTimeMillis(call.connectTimeMillis)
                .setHandle(call.number == null ? null : Uri.fromParts("tel", call.number, null))
                .setHandlePresentation(call.presentation)
                .setCallerDisplayName(call.name)
                .setCallerDisplayNamePresentation(call.presentation)
                .setAccountHandle(call.account)
                .setVideoState(call.videoState)
                .setVideoCallProvider(call.videoProvider)
                .setIsVideoCallProviderChanged(!call.videoProviderSent && (call.videoProviderSent = true))
                .setParentCallId(call.parentId)
                .setChildCallIds(new ArrayList<>(call.childIds))
                .setConferenceableCallIds(conferenceable)
                .setIntentExtras(new Bundle())
                .setExtras(extras)
                .setCreationTimeMillis(call.creationTimeMillis)
                .setCallDirection(call.direction)
                .createParcelableCall();
    }

    // The app's requests.

    @Override
    public void answerCall(String callId, int videoState) {
        CallRecord call = calls.get(callId);
        if (call != null && call.state == android.telecom.Call.STATE_RINGING) {
            call.videoState = videoState;
            activate(call);
        }
    }

    @Override
    public void rejectCall(String callId, boolean rejectWithMessage, String textMessage) {
        CallRecord call = calls.get(callId);
        if (call != null && rejectWithMessage) {
            call.rejectMessage = textMessage;
        }
        end(calls.get(callId), new DisconnectCause(DisconnectCause.REJECTED));
    }

    @Override
    public void rejectCallWithReason(String callId, int rejectReason) {
        end(calls.get(callId), new DisconnectCause(DisconnectCause.REJECTED));
    }

    @Override
    public void disconnectCall(String callId) {
        end(calls.get(callId), new DisconnectCause(DisconnectCause.LOCAL));
    }

    @Override
    public void holdCall(String callId) {
        CallRecord call = calls.get(callId);
        if (call != null && call.state == android.telecom.Call.STATE_ACTIVE) {
            call.state = android.telecom.Call.STATE_HOLDING;
            update(call);
            updateAll();
        }
    }

    @Override
    public void unholdCall(String callId) {
        CallRecord call = calls.get(callId);
        if (call != null && call.state == android.telecom.Call.STATE_HOLDING) {
            activate(call);
        }
    }

    @Override
    public void mute(boolean shouldMute) {
        muted = shouldMute;
        sendAudioState();
    }

    @Override
    public void setAudioRoute(int audioRoute, String bluetoothAddress) {
        // Telecom resolves "wired or earpiece" to the one of them that the phone has.
        route = audioRoute == CallAudioState.ROUTE_WIRED_OR_EARPIECE ? CallAudioState.ROUTE_EARPIECE : audioRoute;
        sendAudioState();
    }

    @Override
    public void playDtmfTone(String callId, char digit) {
        CallRecord call = calls.get(callId);
        if (call != null) {
            call.dtmf.append(digit);
        }
    }

    @Override
    public void stopDtmfTone(String callId) {
    }

    @Override
    public void postDialContinue(String callId, boolean proceed) {
    }

    @Override
    public void phoneAccountSelected(String callId, PhoneAccountHandle accountHandle, boolean setDefault) {
        CallRecord call = calls.get(callId);
        if (call != null && call.state == android.telecom.Call.STATE_SELECT_PHONE_ACCOUNT) {
            call.account = accountHandle;
            call.state = android.telecom.Call.STATE_DIALING;
            update(call);
        }
    }

    /** Joins two calls into a conference call whose children they become. */
    @Override
    public void conference(String callId, String otherCallId) {
        CallRecord first = calls.get(callId);
        CallRecord second = calls.get(otherCallId);
        if (first == null || second == null) {
            return;
        }
        CallRecord conference = !first.childIds.isEmpty() ? first : !second.childIds.isEmpty() ? second
                : first.parentId != null ? calls.get(first.parentId)
                : second.parentId != null ? calls.get(second.parentId) : null;
        if (conference == null) {
            conference = new CallRecord("TC@" + nextId++, null, null, android.telecom.Call.Details.DIRECTION_UNKNOWN);
            conference.state = android.telecom.Call.STATE_ACTIVE;
            conference.connectTimeMillis = System.currentTimeMillis();
            conference.account = first.account;
            calls.put(conference.id, conference);
            try {
                service.addCall(toParcelable(conference));
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
        for (CallRecord call : new CallRecord[] {first, second}) {
            if (call.parentId == null && call != conference) {
                call.parentId = conference.id;
                call.state = android.telecom.Call.STATE_ACTIVE;
                conference.childIds.add(call.id);
            }
        }
        // The merged conference is the active call.
        activate(conference);
    }

    @Override
    public void mergeConference(String callId) {
        CallRecord call = calls.get(callId);
        if (call == null) {
            return;
        }
        for (CallRecord other : getCalls()) {
            if (other != call && other.parentId == null && !other.external
                    && other.state != android.telecom.Call.STATE_DISCONNECTED) {
                conference(call.id, other.id);
                return;
            }
        }
    }

    @Override
    public void splitFromConference(String callId) {
        CallRecord call = calls.get(callId);
        CallRecord conference = call == null || call.parentId == null ? null : calls.get(call.parentId);
        if (conference == null) {
            return;
        }
        conference.childIds.remove(call.id);
        call.parentId = null;
        activate(call);
        if (conference.childIds.size() < 2) {
            for (String childId : new ArrayList<>(conference.childIds)) {
                CallRecord child = calls.get(childId);
                child.parentId = null;
                child.state = android.telecom.Call.STATE_HOLDING;
            }
            conference.childIds.clear();
            updateAll();
            end(conference, new DisconnectCause(DisconnectCause.OTHER));
        }
        updateAll();
    }

    @Override
    public void swapConference(String callId) {
        for (CallRecord call : getCalls()) {
            if (call.parentId == null && call.state == android.telecom.Call.STATE_HOLDING) {
                activate(call);
                return;
            }
        }
    }

    @Override
    public void deflectCall(String callId, Uri address) {
    }

    @Override
    public void transferCall(String callId, Uri targetNumber, boolean isConfirmationRequired) {
    }

    @Override
    public void consultativeTransfer(String callId, String otherCallId) {
    }

    @Override
    public void requestCallEndpointChange(android.telecom.CallEndpoint endpoint, android.os.ResultReceiver callback) {
    }

    @Override
    public void enterBackgroundAudioProcessing(String callId) {
    }

    @Override
    public void exitBackgroundAudioProcessing(String callId, boolean shouldRing) {
    }

    @Override
    public void addConferenceParticipants(String callId, List<Uri> participants) {
    }

    @Override
    public void turnOnProximitySensor() {
    }

    @Override
    public void turnOffProximitySensor(boolean screenOnImmediately) {
    }

    /** The call comes to this phone from the other device. */
    @Override
    public void pullExternalCall(String callId) {
        CallRecord call = calls.get(callId);
        if (call != null && call.external) {
            call.external = false;
            activate(call);
        }
    }

    @Override
    public void sendCallEvent(String callId, String event, int targetSdkVer, Bundle extras) {
    }

    @Override
    public void putExtras(String callId, Bundle extras) {
    }

    @Override
    public void removeExtras(String callId, List<String> keys) {
    }

    @Override
    public void sendRttRequest(String callId) {
    }

    @Override
    public void respondToRttRequest(String callId, int id, boolean accept) {
    }

    @Override
    public void stopRtt(String callId) {
    }

    @Override
    public void setRttMode(String callId, int mode) {
    }

    @Override
    public void handoverTo(String callId, PhoneAccountHandle destAcct, int videoState, Bundle extras) {
    }
}
