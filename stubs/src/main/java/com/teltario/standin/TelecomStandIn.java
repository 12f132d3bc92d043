package com.teltario.standin;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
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
        public long connectTimeMillis;
        public DisconnectCause disconnectCause = new DisconnectCause(DisconnectCause.UNKNOWN);
        public PhoneAccountHandle account;
        public String parentId;
        public final List<String> childIds = new ArrayList<>();
        public final StringBuilder dtmf = new StringBuilder();
        public String rejectMessage;
        public VideoProvider videoProvider;
        private boolean videoProviderSent;

        CallRecord(String id, String number, String name) {
            this.id = id;
            this.number = number;
            this.name = name;
        }
    }

    /** The call's video provider, as a connection service gives one; the far end agrees to requests. */
    public class VideoProvider extends IVideoProvider.Stub {
        private final CallRecord call;
        private IVideoCallback callback;
        /** The app's last answer to the far end's request, or null. */
        public VideoProfile response;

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
            call.videoState = toProfile.getVideoState();
            update(call);
            callback.receiveSessionModifyResponse(android.telecom.Connection.VideoProvider.SESSION_MODIFY_REQUEST_SUCCESS,
                    toProfile, toProfile);
        }

        @Override
        public void sendSessionModifyResponse(VideoProfile responseProfile) {
            response = responseProfile;
            call.videoState = responseProfile.getVideoState();
            update(call);
        }

        @Override
        public void setCamera(String cameraId, String callingPackage, int targetSdkVersion) {
        }

        @Override
        public void setPreviewSurface(android.view.Surface surface) {
        }

        @Override
        public void setDisplaySurface(android.view.Surface surface) {
        }

        @Override
        public void setDeviceOrientation(int rotation) {
        }

        @Override
        public void setZoom(float value) {
        }

        @Override
        public void requestCameraCapabilities() {
        }

        @Override
        public void requestCallDataUsage() {
        }

        @Override
        public void setPauseImage(Uri uri) {
        }
    }

    private static final int ROUTES = CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER
            | CallAudioState.ROUTE_WIRED_HEADSET | CallAudioState.ROUTE_BLUETOOTH;

    private final IInCallService service;
    private final Map<String, CallRecord> calls = new LinkedHashMap<>();
    private int nextId = 1;
    private boolean muted;
    private int route = CallAudioState.ROUTE_EARPIECE;

    /** Binds to the app's InCallService, given the binder its onBind returned. */
    public TelecomStandIn(IBinder inCallServiceBinder) throws RemoteException {
        service = IInCallService.Stub.asInterface(inCallServiceBinder);
        service.setInCallAdapter(this);
        service.onCanAddCallChanged(true);
        sendAudioState();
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
        return addCall(number, name, android.telecom.Call.STATE_RINGING, account);
    }

    /** The user dials the number; with no account the call waits for one to be selected. */
    public String placeOutgoingCall(String number, PhoneAccountHandle account) {
        return addCall(number, null, account == null ? android.telecom.Call.STATE_SELECT_PHONE_ACCOUNT
                : android.telecom.Call.STATE_DIALING, account);
    }

    /** The far end answers a dialed call. */
    public void remoteAnswer(String id) {
        activate(calls.get(id));
    }

    /** The far end hangs up, or the network ends the call with the given cause. */
    public void remoteDisconnect(String id, DisconnectCause cause) {
        end(calls.get(id), cause);
    }

    private String addCall(String number, String name, int state, PhoneAccountHandle account) {
        CallRecord call = new CallRecord("TC@" + nextId++, number, name);
        call.state = state;
        call.account = account;
        call.videoProvider = new VideoProvider(call);
        calls.put(call.id, call);
        try {
            service.addCall(toParcelable(call));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return call.id;
    }

    private void update(CallRecord call) {
        try {
            service.updateCall(toParcelable(call));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        if (call.state == android.telecom.Call.STATE_DISCONNECTED) {
            calls.remove(call.id);
        }
    }

    private void activate(CallRecord call) {
        if (call == null) {
            return;
        }
        // One call is active at a time: the others, outside its conference, go on hold.
        for (CallRecord other : calls.values()) {
            if (other != call && other.state == android.telecom.Call.STATE_ACTIVE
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
                end(parent, new DisconnectCause(DisconnectCause.OTHER));
            }
        }
        updateAll();
    }

    private void updateAll() {
        for (CallRecord call : new ArrayList<>(calls.values())) {
            if (calls.containsKey(call.id)) {
                update(call);
            }
        }
    }

    private void sendAudioState() {
        try {
            service.onCallAudioStateChanged(new CallAudioState(muted, route, ROUTES));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private ParcelableCall toParcelable(CallRecord call) {
        List<String> conferenceable = new ArrayList<>();
        int capabilities = android.telecom.Call.Details.CAPABILITY_MUTE
                | android.telecom.Call.Details.CAPABILITY_SUPPORT_HOLD
                | android.telecom.Call.Details.CAPABILITY_HOLD
                // The SIM's network carries video calls both ways.
                | android.telecom.Call.Details.CAPABILITY_SUPPORTS_VT_LOCAL_BIDIRECTIONAL
                | android.telecom.Call.Details.CAPABILITY_SUPPORTS_VT_REMOTE_BIDIRECTIONAL;
        for (CallRecord other : calls.values()) {
            if (other != call && other.parentId == null && call.parentId == null
                    && other.state != android.telecom.Call.STATE_DISCONNECTED
                    && (other.state == android.telecom.Call.STATE_ACTIVE
                    || other.state == android.telecom.Call.STATE_HOLDING)) {
                conferenceable.add(other.id);
            }
        }
        if (!conferenceable.isEmpty()) {
            capabilities |= android.telecom.Call.Details.CAPABILITY_MERGE_CONFERENCE
                    | android.telecom.Call.Details.CAPABILITY_SWAP_CONFERENCE;
        }
        if (call.state == android.telecom.Call.STATE_RINGING) {
            capabilities |= android.telecom.Call.Details.CAPABILITY_RESPOND_VIA_TEXT;
        }
        if (call.parentId != null) {
            capabilities |= android.telecom.Call.Details.CAPABILITY_SEPARATE_FROM_CONFERENCE
                    | android.telecom.Call.Details.CAPABILITY_DISCONNECT_FROM_CONFERENCE;
        }
        if (!call.childIds.isEmpty()) {
            capabilities |= android.telecom.Call.Details.CAPABILITY_MANAGE_CONFERENCE;
        }
        int properties = call.childIds.isEmpty() ? 0 : android.telecom.Call.Details.PROPERTY_CONFERENCE;
        return new ParcelableCall.ParcelableCallBuilder()
                .setId(call.id)
                .setState(call.state)
                .setDisconnectCause(call.disconnectCause)
                .setCannedSmsResponses(new ArrayList<>(Collections.singletonList("Can't talk now. What's up?")))
                .setCapabilities(capabilities)
                .setProperties(properties)
                .setSupportedAudioRoutes(ROUTES)
                .setConnectTimeMillis(call.connectTimeMillis)
                .setHandle(call.number == null ? null : Uri.fromParts("tel", call.number, null))
                .setHandlePresentation(TelecomManager.PRESENTATION_ALLOWED)
                .setCallerDisplayName(call.name)
                .setCallerDisplayNamePresentation(TelecomManager.PRESENTATION_ALLOWED)
                .setAccountHandle(call.account)
                .setVideoState(call.videoState)
                .setVideoCallProvider(call.videoProvider)
                .setIsVideoCallProviderChanged(!call.videoProviderSent && (call.videoProviderSent = true))
                .setParentCallId(call.parentId)
                .setChildCallIds(new ArrayList<>(call.childIds))
                .setConferenceableCallIds(conferenceable)
                .setIntentExtras(new Bundle())
                .setExtras(new Bundle())
                .setCreationTimeMillis(System.currentTimeMillis())
                .setCallDirection(call.state == android.telecom.Call.STATE_RINGING
                        ? android.telecom.Call.Details.DIRECTION_INCOMING
                        : android.telecom.Call.Details.DIRECTION_OUTGOING)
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
        route = audioRoute;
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
        CallRecord conference = first.parentId != null ? calls.get(first.parentId)
                : second.parentId != null ? calls.get(second.parentId) : null;
        if (conference == null) {
            conference = new CallRecord("TC@" + nextId++, null, null);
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
            if (call.parentId == null) {
                call.parentId = conference.id;
                call.state = android.telecom.Call.STATE_ACTIVE;
                conference.childIds.add(call.id);
            }
        }
        updateAll();
    }

    @Override
    public void mergeConference(String callId) {
        CallRecord call = calls.get(callId);
        if (call == null) {
            return;
        }
        for (CallRecord other : getCalls()) {
            if (other != call && other.parentId == null && other.state != android.telecom.Call.STATE_DISCONNECTED
                    && !call.childIds.contains(other.id)) {
                conference(call.childIds.isEmpty() ? call.id : call.childIds.get(0), other.id);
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

    @Override
    public void pullExternalCall(String callId) {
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
