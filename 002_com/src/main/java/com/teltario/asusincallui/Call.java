/*
 * Wraps one platform telecom call, giving the UI its state, capabilities, account data, video tech
 * and call actions. Updates arrive through a call adapter: adding a Listener attaches this object
 * to the adapter and starts it. Each CallInfo snapshot then reaches onCallInfoChanged, which
 * replaces the cached info, moves the state through setState's transition guards and refreshes the
 * video tech. It then fires change events by comparing the old and new snapshots. Actions such as
 * hold, answer, merge and disconnect go straight to the telecom call. Listener carries call data
 * changes, while CallEventListener carries video tech, start and lock events.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.VideoProfile;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltario.asusincallui.call.CallAdapter;
import com.teltario.asusincallui.call.CallInfo;
import com.teltario.asusincallui.call.LogState;
import com.teltario.asusincallui.call.PhoneAccountType;
import com.teltario.asusincallui.call.State;
import com.teltario.asusincallui.call.TelecomCallAdapter;
import com.teltario.asusincallui.translation.TranslationTranscript;
import com.teltario.asusincallui.util.TelephonyUtil;
import com.teltario.asusincallui.videotech.VideoTech;
import com.teltario.asusincallui.videotech.empty.EmptyVideoTech;
import com.teltario.asusincallui.videotech.ims.ImsVideoTech;
import com.teltario.asusincallui.videotech.utils.VideoUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Call implements CallAdapter.Listener, VideoTech.VideoTechListener {

    /**
     * Held in callLocks; adding or removing a lock fires onLockChanged.
     */
    public enum CallLock {
        FINGERPRINT
    }

    /**
     * Every method has an empty default, so implementers override only the events they need.
     */
    public interface Listener {
        default void onPhoneAccountChanged() {}
        default void onCallUpdated() {}
        default void onCallPropertiesChanged() {}
        default void onCallAnswered() {}
        default void onDetailsChanged2(android.telecom.Call.Details details) {}
        default void onDisplayNameChanged(String displayName) {}
        default void onCallInitialized() {}
        default void onCallerNumberChanged() {}
        default void onVideoUpgradeRequested() {}
        default void onCallDisconnected() {}
        default void onSessionModificationChanged(int modificationState){}
        default void onHeadsUpDisabled() {}
    }
    public interface CallEventListener {
        default void onCallVideoTechChanged(Call call) {}
        default void onCallStarted(Call call) {}
        default void onLockChanged(Call call) {}
    }

    /**
     * Built from the class name and a process-wide counter; the first call gets Call_0 and the
     * third gets Call_2.
     */
    private final String callId;
    private Context context;
    private android.telecom.Call telecomCall;
    private CallAdapter callAdapter;

    /**
     * Starts at NEW and is written only through setState, which may refuse or rewrite a
     * transition.
     */
    private State state = State.NEW;
    /**
     * Replaced wholesale on each onCallInfoChanged; the previous snapshot is kept only long enough
     * to compare old and new values.
     */
    private CallInfo callInfo = new CallInfo();
    private DisconnectCause mDisconnectCause = null;

    private final LogState logState = new LogState();
    /**
     * Copy-on-write lists iterate over a snapshot, so a listener can remove itself during a
     * notification without breaking the loop.
     */
    private final List<Listener> listeners =  new CopyOnWriteArrayList<>();;
    private final List<CallEventListener> callEventListeners = new CopyOnWriteArrayList<>();
    /**
     * A set, so adding a lock already held or removing one not held changes nothing and fires no
     * event.
     */
    private final Set<CallLock> callLocks = new HashSet<>();

    private TranslationTranscript translationTranscript;

    /**
     * Cached choice, cleared on each call info change and reselected lazily by getVideoTech.
     */
    private VideoTech videoTech = null;
    private final VideoTechManager videoTechManager;
    /**
     * Stays -1 until the video tech reports peer dimensions.
     */
    private int peerWidth = -1;
    private int peerHeight = -1;
    /**
     * Holds only 0, 1 or -1, because setSlotId maps any other value to -1.
     */
    private int slotId = -1;
    private boolean restored = false;
    private long creationTimeMillis;

    private String mDtmfDigits = "";
    private boolean started = false;
    private boolean shouldAutoRedial = false;
    private boolean headsUpEnabled = true;
    private boolean answerPending;
    private boolean merged = false;
    private boolean videoUpgradeBlocked = false;
    /**
     * Latency tracers: answerTracer starts in answer() and is summarized when setState reaches
     * ACTIVE; disconnectTracer starts at DISCONNECTING and is summarized at DISCONNECTED.
     */
    private Log.Tracer answerTracer = null;
    private Log.Tracer disconnectTracer = null;
    private static final String ID_PREFIX = Call.class.getSimpleName() + "_";

    private static int sCallCounter = 0;

    /**
     * The adapter built here is not started until a listener is added; creationTimeMillis is set
     * only by this constructor.
     */
    public Call(Context context, android.telecom.Call telecomCall) {
        this.context = context;
        this.telecomCall = telecomCall;
        callId = ID_PREFIX + Integer.toString(sCallCounter++);

        videoTechManager = new VideoTechManager(this);

        this.callAdapter = new TelecomCallAdapter(context, callId, telecomCall);
        creationTimeMillis = System.currentTimeMillis();
    }

    /**
     * Leaves context and telecomCall null and creationTimeMillis at 0, so methods that reach into
     * the telecom call or context cannot be used on such a call; the video tech manager also
     * receives both as null.
     */
    Call(State state, CallAdapter callAdapter) {
        this.telecomCall = null;
        callId = ID_PREFIX + Integer.toString(sCallCounter++);
        // for new call
        this.callAdapter = callAdapter;

        setState(state);
        videoTechManager = new VideoTechManager(this);
    }

    public boolean canHold() {
        // True only when both capability bits are set on the telecom call's current details.
        return hasCapability(1)
                && hasCapability(2);
    }

    public boolean canMerge() {
        // Having conferenceable calls is enough on its own; otherwise capability bit 4 decides.
        return !telecomCall.getConferenceableCalls().isEmpty() || hasCapability(4);
    }

    public boolean canSwapConference() {
        return hasCapability(8);
    }

    public boolean canManageConference() {
        return hasCapability(128);
    }

    public boolean canMute() {
        return hasCapability(64);
    }

    public boolean canSeparateFromConference() {
        return hasCapability(4096);
    }

    public boolean canDisconnectFromConference() {
        return hasCapability(8192);
    }

    public boolean canPullExternal() {
        return hasCapability(8388608);
    }

    public boolean isWifiCall() {
        return hasProperty(8);
    }

    public boolean isGenericCall() {
        return hasProperty(2);
    }

    public boolean isHighDefAudio() {
        return hasProperty(16);
    }

    public boolean isEnterpriseCall() {
        return hasProperty(32);
    }

    public boolean isExternalCall() {
        return hasProperty(64);
    }

    public boolean canRespondViaText() {
        return hasCapability(32);
    }

    public boolean isActiveOrOnHold() {
        return isActive() || isOnHold();
    }

    public String getCallId() {
        return callId;
    }

    /**
     * Returns the log state of the call.
     * @return Log state.
     */
    public LogState getLogState() {
        return logState;
    }

    /**
     * Returns a call's state, which will be one of the constants from {@link State}.
     * @return The call's state.
     */
    public State getState() {
        return state;
    }

    /**
     * Returns a call's effective state. For regular calls, this is the same as {@link #getState()}.
     * For calls which are children of a conference, this is {@link State#CONFERENCED}.
     * @return The call's effective state.
     */
    public State getEffectiveState() {
        // isIncoming, isActive, isOnHold, isDisconnected and isDisconnecting all compare against
        // this value, so a conference child answers false to each of them.
        if (callInfo.isChild()) {
            return State.CONFERENCED;
        }
        return getState();
    }

    /**
     * @see #canHold()
     */
    public void hold() {
        Log.info(this, "hold");
        telecomCall.hold();
    }

    public void unhold() {
        Log.info(this, "unhold");
        telecomCall.unhold();
    }

    /**
     * @see #canMerge()
     */
    public void merge() {
        Log.info(this, "merge");
        final List<android.telecom.Call> conferenceable = telecomCall.getConferenceableCalls();
        // Prefers conferencing with the first conferenceable call; only when there are none does
        // it fall back to mergeConference, and then only if canMerge holds.
        if (!conferenceable.isEmpty()) {
            telecomCall.conference(conferenceable.get(0));
        } else if (canMerge()) {
            telecomCall.mergeConference();
        }
    }

    /**
     * @see #canSwapConference()
     */
    public void swapConference() {
        // Does nothing when the capability is missing.
        if (canSwapConference()) {
            telecomCall.swapConference();
        }
    }

    /**
     * @see #canPullExternal()
     */
    public void pullExternalCall() {
        telecomCall.pullExternalCall();
    }

    /**
     * Answering a call.
     *
     * @param videoState Video state.
     */
    public void answer(int videoState) {
        Log.info(this, "answer videoState: " + videoState);
        // The tracer starts on the first answer request only, so repeated answers keep the
        // original start and the summary covers the whole wait until ACTIVE.
        if (answerTracer == null) answerTracer = new Log.Tracer("Answer", getCallId());
        telecomCall.answer(videoState);
    }

    public void setAnswerPending(boolean mAnswerPending) {
        answerPending = mAnswerPending;
    }

    public boolean isAnswerPending() {
        return answerPending;
    }

    public void disableHeadsUpNotification() {
        // Fires onHeadsUpDisabled at most once, because nothing sets the flag back to true.
        if (headsUpEnabled) {
            Log.verbose(this, "disableHeadsUpNotification");
            headsUpEnabled = false;
            listeners.forEach(Listener::onHeadsUpDisabled);
        }
    }

    public boolean isHeadsUpEnabled() {
        return headsUpEnabled;
    }

    /**
     * Rejects a call that the user has not yet answered.
     *
     * @param rejectWithMessage Whether to reject with a text message.
     * @param message The message to send to the caller.
     */
    public void rejectCall(boolean rejectWithMessage, String message) {
        Log.info(this, "reject withMessage=" + rejectWithMessage);
        telecomCall.reject(rejectWithMessage, message);
    }

    public boolean isVideoTransmitting() {
        return VideoUtils.isTransmissionEnabled(getVideoTech().getVideoState());
    }

    public boolean isVideoReceiving() {
        return VideoUtils.isReceptionEnabled(getVideoTech().getVideoState());
    }

    public boolean isVideoCall() {
        // Counts as video when media flows in either direction, or when a video state has been
        // requested but is not yet active.
        return getVideoTech().isTransmittingOrReceiving()
                || VideoProfile.isVideo(getVideoTech().getRequestedVideoState());
    }

    public boolean isVideoCallBidirectional() {
        return getVideoTech().getVideoState() == VideoProfile.STATE_BIDIRECTIONAL;
    }

    public void disconnect(boolean isUserHangUp) {
        Log.info(this, "disconnect. isUserHangUp = " + isUserHangUp);
        if (isUserHangUp) {
            // Only a user hang-up records a LOCAL cause here; the next call info update overwrites
            // it with the adapter's cause.
            setDisconnectCause(new DisconnectCause(DisconnectCause.LOCAL));
        }
        // Always change the display to DISCONNECTING.
        setState(State.DISCONNECTING);
        // Listeners see DISCONNECTING before the telecom request is sent; if the call is already
        // IDLE, setState keeps it IDLE.
        notifyCallUpdated();
        telecomCall.disconnect();
    }

    public void splitFromConference() {
        Log.info(this, "splitFromConference");
        telecomCall.splitFromConference();
    }

    public List<android.telecom.Call> getChildren() {
        return telecomCall.getChildren();
    }

    public android.telecom.Call getParentCall() {
        return telecomCall.getParent();
    }

    public List<String> getCannedTextResponses() {
        return telecomCall.getCannedTextResponses();
    }

    public long getConnectTimeMillis2() {
        return telecomCall.getDetails().getConnectTimeMillis();
    }

    public boolean isIncoming() {
        return getEffectiveState() == State.INCOMING;
    }

    public boolean isActive() {
        return getEffectiveState() == State.ACTIVE;
    }

    public boolean isOnHold() {
        return getEffectiveState() == State.ONHOLD;
    }

    public boolean isDisconnected() {
        return getEffectiveState() == State.DISCONNECTED;
    }

    public boolean isDisconnecting() {
        return getEffectiveState() == State.DISCONNECTING;
    }

    public boolean isConference() {
        return hasProperty(1);
    }

    public boolean isRemotelyHeld() {
        return callInfo.isRemotelyHeld();
    }

    public int getCallerPresentation() {
        return callInfo.getNumberPresentation();
    }

    public List<PhoneAccountHandle> getAccountHandles() {
        return callInfo.getAvailablePhoneAccounts();
    }

    public String getCallSubject() {
        return callInfo.getCallSubject();
    }

    public String getChildNumber() {
        return callInfo.getCallbackNumber();
    }
    
    public String getDisplayName() {
        final String value = callInfo.getCallerDisplayName();
        // On Japanese telephony a few fixed caller strings are swapped for resource text by
        // getKddiText; other values pass through unchanged.
        return AsusUtils.isJapaneseTelephony(context) ? getKddiText(value) : value;
    }

    public String getNumber() {
        final String value = callInfo.getNumber();
        return AsusUtils.isJapaneseTelephony(context) ? getKddiText(value) : value;
    }

    public Drawable getAccountIcon() {
        return callInfo.getPhoneAccount().getIcon();
    }

    public String getAccountLabel() {
        return callInfo.getPhoneAccount().getText();
    }

    public String getAccountDescription() {
        return callInfo.getPhoneAccount().getTextShort();
    }

    public PhoneAccountType getAccountType() {
        return callInfo.getPhoneAccount().getType();
    }

    public Uri getCallerUri() {
        return callInfo.getHandle();
    }

    public int getPeerHeight() {
        return peerHeight;
    }

    public int getPeerWidth() {
        return peerWidth;
    }

    public boolean hasBeenInitialized() {
        // Judged from the cached info's state, not the state field, which setState may have
        // rewritten.
        return callInfo.getState() != State.NEW;
    }

    public long getCallCreationTimeMillis() {
        // Read from the telecom details on each call, unlike getCreationTimeMillis, which is when
        // this object was constructed.
        return telecomCall.getDetails().getCreationTimeMillis();
    }
    
    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    public boolean shouldAutoRedial() {
        return shouldAutoRedial;
    }

    public boolean isVideoUpgradeBlocked() {
        return videoUpgradeBlocked;
    }

    public void setVideoUpgradeBlocked(boolean blocked) {
        videoUpgradeBlocked = blocked;
    }

    public void postDialContinue(boolean proceed) {
        telecomCall.postDialContinue(proceed);
    }

    @Override
    public String toString() {
        // Calls built without a telecom call print only their id.
        if (telecomCall == null) {
            return String.valueOf(callId);
        }

        return String.format(Locale.US, "[%s, %s, %s, %s, videoState:%s, canned SMS responses:%s, children:%d, hasParent:%s, conferenceable:%s]",
                callId,
                getEffectiveState(),
                android.telecom.Call.Details.capabilitiesToString(telecomCall.getDetails().getCallCapabilities()),
                android.telecom.Call.Details.propertiesToString(telecomCall.getDetails().getCallProperties()),
                VideoProfile.videoStateToString(telecomCall.getDetails().getVideoState()),
                getCannedTextResponses(),
                getChildren().size(),
                callInfo.isChild(),
                telecomCall.getConferenceableCalls());
    }

    public boolean canAutoRedial() {
        return callInfo.getAutoRedialAvailable();
    }

    public PhoneAccountHandle getPhoneAccountHandle() {
        return callInfo.getPhoneAccount().getHandle();
    }

    public boolean isEmergency() {
        return callInfo.isEmergency();
    }

    public void playDtmfTone(char digit) {
        telecomCall.playDtmfTone(digit);
    }

    public void markMerged() {
        merged = true;
    }

    public boolean isMerged() {
        return merged;
    }

    public DisconnectCause getDisconnectCause() {
        // For a DISCONNECTED or IDLE call with no account handle, no conference and no selectable
        // accounts, a synthesized ERROR cause is returned ahead of any stored cause. Its message
        // is the SIM error when the caller URI uses the tel scheme, and the unknown
        // supplementary-service error otherwise.
        if (getState() == State.DISCONNECTED || getState() == State.IDLE) {
            if (getPhoneAccountHandle() == null && !isConference()
                    && getAccountHandles().isEmpty()) {
                Uri uri = this.getCallerUri();
                String disconnectMessage = context.getString(R.string.incall_error_supp_service_unknown);

                if(uri != null && "tel".equals(uri.getScheme())) {
                    disconnectMessage = context.getString(R.string.callFailed_simError);
                }
                return new DisconnectCause(DisconnectCause.ERROR, null, disconnectMessage, disconnectMessage);
            }
            // Otherwise a stored cause is returned for DISCONNECTED, IDLE or DISCONNECTING, and
            // UNKNOWN in every other state or when none is stored.
            if (mDisconnectCause != null) {
                return mDisconnectCause;
            }
        }
        if (getState() == State.DISCONNECTING && mDisconnectCause != null) {
            return mDisconnectCause;
        }

        return new DisconnectCause(DisconnectCause.UNKNOWN);
    }

    public void markRestored() {
        restored = true;
    }

    public boolean isRestored() {
        return restored;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int id) {
        // For example, 2 and -5 are both stored as -1.
        if (id != 0 && id != 1) {
            id = -1;
        }
        slotId = id;
    }


    public int getAutoRedialCount() {
        return callInfo.getAutoRedialCount();
    }

    private void dispatchVideoTechChanged(CallEventListener listener) {
        listener.onCallVideoTechChanged(this);
    }

    private static void dispatchDisplayName(String number, Listener listener) {
        listener.onDisplayNameChanged(number);
    }

    private static void dispatchDetailsChanged(android.telecom.Call.Details details,
                                               Listener listener){
        listener.onDetailsChanged2(details);
    }

    private static void dispatchSessionModification(int modificationState,
                                                    Listener listener) {
        listener.onSessionModificationChanged(modificationState);
    }

    protected void notifyCallAnswered() {
        listeners.forEach(Listener::onCallAnswered);
    }

    protected void notifyCallInitialized() {
        listeners.forEach(Listener::onCallInitialized);
    }

    protected void notifyCallUpdated() {
        listeners.forEach(Listener::onCallUpdated);
    }

    protected void notifyCallDisconnected() {
        listeners.forEach(Listener::onCallDisconnected);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        // Attaches this call to the adapter and starts it whenever the adapter's listener is not
        // this object, such as for the first listener or after removeListener detached it. Adding
        // the same listener twice stores it twice.
        if (!(callAdapter.getListener() == this)) {
            callAdapter.setListener(this);
            callAdapter.start(); // Start listening for call updates
        }
    }

    public void removeListener(Listener listener) {
        if (listeners.remove(listener)) {
            // Detaches from the adapter only when the last listener leaves, so the next
            // addListener attaches and starts it again.
            if (listeners.isEmpty()) {
                callAdapter.setListener(null); // Stop listening for call updates
            }
        }
    }

    public void addCallEventListener(CallEventListener listener) {
        callEventListeners.add(listener);
    }

    public void removeCallEventListener(CallEventListener listener) {
        callEventListeners.remove(listener);
    }

    public void addLock(CallLock lock) {
        if (callLocks.add(lock))
            notifyLockChanged();
    }

    public boolean hasLock(CallLock callLock) {
        // A null argument asks whether any lock at all is held.
        return callLock == null ? !callLocks.isEmpty() : callLocks.contains(callLock);
    }

    public void removeLock(CallLock lock) {
        if (callLocks.remove(lock))
            notifyLockChanged();
    }

    public void setTranslationTranscript(TranslationTranscript transcript) {
        translationTranscript = transcript;
    }

    public TranslationTranscript getTranslationTranscript() {
        return translationTranscript;
    }

    private void notifyLockChanged() {
        Log.verbose(this, "notifyLockChange " + callLocks);
        for (CallEventListener listener : callEventListeners)
            listener.onLockChanged(this);
    }

    public boolean hasStarted() {
        return started;
    }

    public void notifyCallStarted() {
        // Fires onCallStarted once per call, because started never resets.
        if (!started) {
            started = true;
            for (CallEventListener listener:callEventListeners)
                listener.onCallStarted(this);
        }
    }
    
    private boolean hasCapability(int capability) {
        // Queries the telecom call's current details each time, so the answer follows the latest
        // capabilities rather than the cached CallInfo.
        return telecomCall.getDetails().can(capability);
    }

    private boolean hasProperty(int property) {
        return telecomCall.getDetails().hasProperty(property);
    }

    public String getDtmfDigits() {
        Log.verbose(this, "getDtmfDigits: mDtmfDigits == " + mDtmfDigits);
        return mDtmfDigits;
    }

    public void appendDtmfDigit(char c) {
        Log.verbose(this, "appendDtmfDigits: origin mDtmfDigits == " + mDtmfDigits);

        // Each call appends one character; for example, '1' then '#' gives "1#". Nothing in this
        // class clears the buffer.
        mDtmfDigits = mDtmfDigits.concat(String.valueOf(c));
        Log.verbose(this, "appendDtmfDigits: new mDtmfDigits == " + mDtmfDigits);
    }

    public void stopDtmfTone()  {
        telecomCall.stopDtmfTone();
    }

    public boolean hasNoValidAccounts() {
        // Emergency calls never count as lacking accounts, even when they have no handle.
        if (!isEmergency() && getPhoneAccountHandle() == null &&
                getAccountHandles().isEmpty()) {
            Log.info(this, "No valid accounts for call " + toString());
            return true;
        }
        return false;
    }

    public android.telecom.Call getTelecomCall() {
        return telecomCall;
    }

    public void selectPhoneAccount(PhoneAccountHandle accountHandle, boolean setDefault) {
        Log.info(this, "phoneAccountSelected accountHandle: " + accountHandle
                +", setDefault: "+setDefault);
        telecomCall.phoneAccountSelected(accountHandle, setDefault);
    }

    @Override
    public void onCallInfoChanged(CallInfo newCallInfo) {
        final CallInfo oldCallInfo = callInfo;
        // Stored before setState, which reads this snapshot's phone account handle when deciding
        // on SELECT_PHONE_ACCOUNT.
        this.callInfo = newCallInfo;
        setState(callInfo.getState());
        setDisconnectCause(newCallInfo.getDisconnectCause());

        // Clearing the cache makes getVideoTech below reselect with the new account, though the
        // manager returns its earlier pick once it has a non-empty one.
        videoTech = null;
        videoTechManager.updateVideoTechs(callInfo.getState(),
                callInfo.getPhoneAccountHandle());
        getVideoTech().onCallStateChanged(context, callInfo.getState(),
                getPhoneAccountHandle());

        Log.verbose(this, "onCallInfoChanged: " + this);

        // Initialized fires on the first step away from NEW, judged on the snapshots' states
        // rather than the guarded state field.
        if (  oldCallInfo.getState() == State.NEW
           && callInfo.getState() != State.NEW
           ) {
            Log.verbose(this, "initialized");
            notifyCallInitialized();
        }

        if (!(Objects.equals(oldCallInfo.getHandle(), newCallInfo.getHandle()))) {
            listeners.forEach(Listener::onCallerNumberChanged);
        }

        if (oldCallInfo.isConference() != newCallInfo.isConference()) {
            listeners.forEach(Listener::onCallPropertiesChanged);
        }

        // Compared by handle only, so a change in label or icon alone fires no account event.
        if(!Objects.equals(oldCallInfo.getPhoneAccount().getHandle(),
                                   newCallInfo.getPhoneAccount().getHandle())) {
            listeners.forEach(Listener::onPhoneAccountChanged);
        }

        // Answered is inferred only from a direct INCOMING to ACTIVE step between consecutive
        // snapshots.
        if (oldCallInfo.getState() == State.INCOMING
                && newCallInfo.getState() == State.ACTIVE) {
            notifyCallAnswered();
        }
        if (oldCallInfo.getState() != newCallInfo.getState()
                && newCallInfo.getState() == State.DISCONNECTED){
            // Auto-redial is armed only on the step into DISCONNECTED, when the auto-redial
            // manager is enabled and the cause from getDisconnectCause is not LOCAL.
            shouldAutoRedial = AsusAutoRedialManager.getInstance().isEnabled()
                                            && getDisconnectCause().getCode() != DisconnectCause.LOCAL;

            notifyCallDisconnected();
        }
        // onCallUpdated fires on every snapshot, after any of the specific events above.
        notifyCallUpdated();
    }

    @Override
    public void onDetailsChanged(android.telecom.Call.Details details) {
        listeners.forEach(listener -> dispatchDetailsChanged(details, listener));
    }


    @Override
    public void onNumberChanged(String number) {
        listeners.forEach(listener -> dispatchDisplayName(number, listener));
    }

    @Override
    public void onVideoUpgradeRequestReceived() {
        Log.verbose(this, "VideoTechListener.onVideoUpgradeRequestReceived(): ");

        listeners.forEach(Call.Listener::onVideoUpgradeRequested);
        callAdapter.start();
    }

    @Override
    public void onCameraDimensionsChanged(int width, int height){
        Log.verbose(this, "VideoTechListener.onCameraDimensionsChanged(): ");

        InCallVideoCallCallbackNotifier.getInstance().notifyCameraDimensionsChanged(this, width, height);
    }

    @Override
    public void onPeerDimensionsChanged(int width, int height) {
        Log.verbose(this, "VideoTechListener.onPeerDimensionsChanged(): ");

        // Stored so that getPeerWidth and getPeerHeight can report them later; camera dimensions
        // are only forwarded, not kept.
        peerWidth = width;
        peerHeight = height;
        InCallVideoCallCallbackNotifier.getInstance().notifyPeerDimensionsChanged(this, width, height);
    }

    @Override
    public void onSessionModificationStateChanged(int newModificationState) {
        Log.verbose(this, "VideoTechListener.onSessionModificationStateChanged(): ");

        listeners.forEach(listener -> dispatchSessionModification(newModificationState, listener));
    }

    @Override
    public void onSpeakerRequested(boolean request) {
        // Switches to speaker only for a true request when Bluetooth is absent from the supported
        // route mask and speaker is not already the route. For example, when the mask includes
        // Bluetooth, the route stays as it is.
        if (!request) return;
        if ((AudioModeProvider.getInstance().getSupportedRouteMask()
                            & CallAudioState.ROUTE_BLUETOOTH) != 0) return;
        if (AudioModeProvider.getInstance().getAudioRoute()
                            == CallAudioState.ROUTE_SPEAKER) return;
        TelecomAdapter.getInstance().setAudioRoute(CallAudioState.ROUTE_SPEAKER);
    }

    @Override
    public void onUpdate() {
        callEventListeners.forEach(listener -> dispatchVideoTechChanged(listener));
    }


    public boolean wasIncomingCall() {
        return getLogState().isIncoming;
    }

    public void setState(State state) {
        if (state == State.SELECT_PHONE_ACCOUNT) {
            // Use available phone account to decide if switch to phone account selected.
            if (this.state == State.PHONE_ACCOUNT_JUST_SELECTED) {
                Log.verbose(this, "setState: set PHONE_ACCOUNT_JUST_SELECTED to SELECT_PHONE_ACCOUNT is invalid. Nothing is changed.");
                state = this.state;
            } else if (callInfo.getPhoneAccount().getHandle() != null) {
                Log.verbose(this, "setState: Phone Account is selected. set to PHONE_ACCOUNT_JUST_SELECTED");
                state = State.PHONE_ACCOUNT_JUST_SELECTED;
            }
        }

        // Once the call is disconnecting, it may only move to INVALID, IDLE or DISCONNECTED.
        if (this.state == State.DISCONNECTING && state != State.DISCONNECTING && state != State.INVALID) {
            // For example, a request to go from DISCONNECTING to ACTIVE leaves the state at
            // DISCONNECTING.
            if (state != State.IDLE && state != State.DISCONNECTED) {
                Log.verbose(this, "setState: the next state of DISCONNECTING must be one of INVALID, IDLE, DISCONNECTED. Nothing is changed.");
                state = this.state;
            }
        }

        // Once the call is IDLE, it may only move to INVALID or stay IDLE.
        if (this.state == State.IDLE) {
            // For example, a request to go from IDLE to DISCONNECTED leaves the state at IDLE.
            if (state != State.IDLE && state != State.INVALID) {
                Log.verbose(this, "setState: the next state of IDLE must be one of INVALID, IDLE. Nothing is changed.");
                state = this.state;
            }
        }

        // Detect edges of state change for logging purpose.
        if (this.state != state) {
            Log.verbose(this, "setState: "+ this.state +" -> "+ state);
            this.state = state;
            if (state == State.INCOMING) {
                // Never reset, so wasIncomingCall stays true after the call is answered or ends.
                getLogState().isIncoming = true;
            } else if (state == State.ACTIVE) {
                if (answerTracer != null) {
                    answerTracer.logSummary();
                    answerTracer = null;
                }
            } else if (state == State.DISCONNECTING) {
                // Timing starts at the first DISCONNECTING, whether it comes from disconnect() or
                // from a call info update.
                if (disconnectTracer == null) {
                    disconnectTracer =
                            new Log.Tracer("Disconnect", getCallId());
                }
            } else if (state == State.DISCONNECTED) {
                if (disconnectTracer != null) {
                    disconnectTracer.logSummary();
                    disconnectTracer = null;
                }
            }
        }
    }

    private void setDisconnectCause(final DisconnectCause disconnectCause) {
        // A null cause clears the stored cause but leaves the missed and rejected log flags as
        // they were.
        mDisconnectCause = disconnectCause;
        if (disconnectCause != null) {
            getLogState().isMissed = disconnectCause.getCode() == DisconnectCause.MISSED;
            getLogState().isRejected = disconnectCause.getCode() == DisconnectCause.REJECTED;
        }
    }

    public VideoTech getVideoTech() {
        // Never returns null, because the manager falls back to its empty tech when no candidate
        // is available.
        if (videoTech == null) {
            videoTech = videoTechManager.selectVideoTech(getPhoneAccountHandle());
        }

        return videoTech;
    }

    /**
     * Holds the candidate video techs, here a single one built from the call, plus the chosen one.
     * It starts with the empty tech so that callers always get an object.
     */
    public static class VideoTechManager {
        private final Context context;
        private final List<VideoTech> videoTechs;
        private final EmptyVideoTech emptyVideoTech = new EmptyVideoTech();

        private VideoTech currentVideoTech;

        public VideoTechManager(Call call) {
            // Built while the call is still being constructed, so context and telecom call are
            // read through these static accessors; in the state-based constructor both are null.
            context = Call.getContextOf(call);

            videoTechs = new ArrayList<VideoTech>();
            videoTechs.add(new ImsVideoTech(call, Call.getTelecomCallOf(call)));

            currentVideoTech = emptyVideoTech;
        }

        public void updateVideoTechs(State state,
                                     PhoneAccountHandle accountHandle) {
            // Every candidate is told of the state, not just the chosen one, so any of them can
            // become available for a later selection.
            for (VideoTech videoTech : videoTechs) {
                videoTech.onCallStateChanged(context, state, accountHandle);
            }
        }

        public VideoTech selectVideoTech(PhoneAccountHandle accountHandle) {
            // The choice sticks: once a non-empty tech is picked, later calls return it whatever
            // handle is passed. If none is available, the empty tech stays and the search runs
            // again next time.
            if (currentVideoTech == emptyVideoTech) {
                for (VideoTech videoTech : videoTechs) {
                    if (videoTech.isAvailable(context, accountHandle)) {
                        currentVideoTech = videoTech;
                        break;
                    }
                }
            }

            return currentVideoTech;
        }
    }

    static Context getContextOf(Call call) {
        return call.context;
    }

    static android.telecom.Call getTelecomCallOf(Call call) {
        return call.telecomCall;
    }

    public boolean isVoicemailCall() {
        return callInfo.isVoiceMail();
    }

    /** The ids of this conference's children that are in the call list. */
    public List<String> getChildCallIds() {
        List<String> ids = new ArrayList<>();
        // Collected from the shared call list rather than from the telecom children, so children
        // not yet in that list are left out.
        for (Call child : CallList.getInstance().getChildCalls(this)) {
            ids.add(child.getCallId());
        }
        return ids;
    }

    public boolean hasVideoUpgradeRequest() {
        return VideoUtils.isUpgradeRequestState(getVideoTech().getSessionModificationState());
    }

    /** The subscription of the call's account, or -1 without one. */
    public int getSubId() {
        // A call whose account has no subscription match returns -1.
        SubscriptionInfo info = TelephonyUtil.getSubscriptionInfo(context, getPhoneAccountHandle());
        return info == null ? -1 : info.getSubscriptionId();
    }

    public boolean is4GCall() {
        return getVoiceNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
    }

    public boolean is5GCall() {
        return getVoiceNetworkType() == TelephonyManager.NETWORK_TYPE_NR;
    }

    private int getVoiceNetworkType() {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        PhoneAccountHandle handle = getPhoneAccountHandle();
        // Without a telephony service or an account handle the type is unknown, so is4GCall and
        // is5GCall both return false.
        if (telephonyManager == null || handle == null) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        // Scoped to the call's account, so on multi-SIM devices the network reported is the one of
        // the line carrying this call.
        telephonyManager = telephonyManager.createForPhoneAccountHandle(handle);
        return telephonyManager == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN
                : telephonyManager.getVoiceNetworkType();
    }

    /** Emergency calls get no calling-time alert. */
    public boolean isTimeAlertExcluded() {
        return isEmergency();
    }

    /** Emergency calls are not recorded. */
    public boolean isRecordingBlocked() {
        return isEmergency();
    }

    /** Emergency calls are not upgraded to video. */
    public boolean isVideoRestricted() {
        return isEmergency();
    }

    private String getKddiText(String value) {
        // The empty check also keeps null out of the switch, where it would throw.
        if (TextUtils.isEmpty(value)) return value;

        String text = null;
        // Only these two exact strings are replaced with resource text; every other value is
        // returned as it came in.
        switch (value) {
            case "Interaction with other service":
                Log.verbose(this, "getKddiText(): replace (Interaction with other service) for KDDI");
                text = context.getResources().getString(R.string.kddi_text_interaction_with_other_service);
                break;
            case "Anonymous":
                Log.verbose(this, "getKddiText(): replace (Anonymous) for KDDI");
                text = context.getResources().getString(R.string.kddi_text_anonymous);
                break;
        }

        return text == null ? value : text;
    }
}
