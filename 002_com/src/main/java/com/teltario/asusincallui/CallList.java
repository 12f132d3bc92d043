package com.teltario.asusincallui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telecom.DisconnectCause;
import android.text.TextUtils;

import com.teltario.asusincallui.call.PhoneAccountType;
import com.teltario.asusincallui.call.State;
import com.teltario.asusincallui.videotech.utils.VideoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The calls Telecom has handed to the in-call UI, one {@link Call} per telecom call, and the
 * listeners that follow them. All methods run on the main thread.
 */
public class CallList {

    /**
     * Every method has an empty default, so a listener overrides only what it needs.
     */
    public interface Listener {
        /** Some call changed; read the new state with {@link #getInCallState()}. */
        default void onCallListChange(CallList callList) {}

        /** A new call is ringing. */
        default void onIncomingCall(Call call) {}

        /** A new outgoing call was added. */
        default void onOutgoingCall(Call call) {}

        /** The peer asks to upgrade the call to video. */
        default void onUpgradeToVideo(Call call) {}

        default void onSessionModificationStateChange2(Call call) {}

        /** The call was disconnected and is now removed from the list. */
        default void onCallDead(Call call) {}

        /** The call waits at a post-dial pause; message holds the remaining characters. */
        default void onCallSessionError(Call call, String message) {}

        /** The call became an external call and left this list. */
        default void onCallMadeExternal(Call call) {}

        default void onCallDisconnected(Call call) {}

        default void onCallAnswered(Call call) {}

        default void onDetailsChanged(Call call, android.telecom.Call.Details details) {}

        /** The call whose disconnect error is to be shown changed; null when there is none. */
        default void onCallChanged(Call errorCall) {}
    }

    /** A call ended by the user, rejected or missed leaves the list almost at once. */
    private static final int DISCONNECTED_CALL_SHORT_TIMEOUT_MS = 200;
    /** Any other disconnected call stays long enough for "call ended" to be read. */
    private static final int DISCONNECTED_CALL_LONG_TIMEOUT_MS = 2000;

    private static final CallList INSTANCE = new CallList();

    /** Insertion order, so lookups that find several calls return the oldest first. */
    private final Map<android.telecom.Call, Call> callsByTelecomCall = new LinkedHashMap<>();
    private final Map<Call, CallListener> listenersByCall = new HashMap<>();
    private final Set<Call> pendingRemovals = new HashSet<>();
    private final Set<Listener> listeners =
            Collections.newSetFromMap(new ConcurrentHashMap<Listener, Boolean>(8, 0.9f, 1));

    /**
     * While a pending lock is held, notifications are queued and sent in order once the last lock
     * is removed.
     */
    private final Set<Object> pendingLocks = new HashSet<>();
    private final List<Runnable> pendingNotifications = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Call errorCall;
    private PhoneAccountType activeAccountType = PhoneAccountType.UNDEFINED_TYPE;

    private CallList() {
    }

    public static CallList getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Wraps a call Telecom has added. Listeners hear of the call once it reports its first state.
     */
    public void onCallAdded(Context context, android.telecom.Call telecomCall) {
        if (callsByTelecomCall.containsKey(telecomCall)) {
            Log.warning(this, "onCallAdded: call is already in the list");
            return;
        }

        Call call = new Call(context, telecomCall);
        Log.info(this, "onCallAdded: " + call.getCallId());
        callsByTelecomCall.put(telecomCall, call);
        CallListener callListener = new CallListener(call);
        listenersByCall.put(call, callListener);
        // The first listener starts the call's adapter, which reports the call's state.
        call.addListener(callListener);
    }

    /**
     * Telecom has removed the call. It leaves the list after the delay its disconnect cause asks
     * for, unless its disconnect has already scheduled that.
     */
    public void onCallRemoved(Context context, android.telecom.Call telecomCall) {
        Call call = callsByTelecomCall.get(telecomCall);
        if (call == null) {
            return;
        }
        Log.info(this, "onCallRemoved: " + call.getCallId());
        scheduleRemoval(call);
    }

    private void scheduleRemoval(Call call) {
        if (!pendingRemovals.add(call)) {
            return;
        }
        handler.postDelayed(() -> removeCall(call), getDelayForDisconnect(call));
    }

    private int getDelayForDisconnect(Call call) {
        switch (call.getDisconnectCause().getCode()) {
            case DisconnectCause.LOCAL:
            case DisconnectCause.REJECTED:
            case DisconnectCause.MISSED:
                return DISCONNECTED_CALL_SHORT_TIMEOUT_MS;
            default:
                return DISCONNECTED_CALL_LONG_TIMEOUT_MS;
        }
    }

    private void removeCall(Call call) {
        pendingRemovals.remove(call);
        if (!detach(call)) {
            return;
        }
        Log.info(this, "removeCall: " + call.getCallId());
        notifyListeners(listener -> listener.onCallDead(call));
        notifyCallListChanged();
    }

    /** Takes the call out of the list; false when it was not in it. */
    private boolean detach(Call call) {
        if (callsByTelecomCall.remove(call.getTelecomCall()) == null) {
            return false;
        }
        CallListener callListener = listenersByCall.remove(call);
        if (callListener != null) {
            call.removeListener(callListener);
        }
        return true;
    }

    /**
     * Empties the list when the service is unbound; listeners then see no calls.
     */
    public void clearCalls() {
        for (Call call : new ArrayList<>(callsByTelecomCall.values())) {
            detach(call);
        }
        pendingRemovals.clear();
        handler.removeCallbacksAndMessages(null);
        errorCall = null;
        notifyCallListChanged();
    }

    /** Sends the current list to the listeners again. */
    public void refresh() {
        notifyCallListChanged();
    }

    /** The in-call UI has come up: every call present has been shown on it. */
    public void onInCallUiInitialized() {
        for (Call call : callsByTelecomCall.values()) {
            call.getLogState().inCallUiShown = true;
        }
    }

    /**
     * When the active account has no live call left, the account of another live call becomes
     * the active one.
     */
    public void tryAnotherPhoneAccount() {
        if (getFirstCallForAccount(activeAccountType) != null) {
            return;
        }
        for (Call call : callsByTelecomCall.values()) {
            if (isLive(call) && call.getState() != State.NEW) {
                setActiveAccountType(call.getAccountType(), false);
                return;
            }
        }
    }

    public void addPendingLock(Object lock) {
        pendingLocks.add(lock);
    }

    public void removePendingLock(Object lock) {
        if (pendingLocks.remove(lock) && pendingLocks.isEmpty()) {
            List<Runnable> notifications = new ArrayList<>(pendingNotifications);
            pendingNotifications.clear();
            for (Runnable notification : notifications) {
                notification.run();
            }
        }
    }

    /** The error dialog is closed, so the error call is no longer shown. */
    public void onErrorDialogDismissed() {
        setErrorCall(null);
    }

    private void setErrorCall(Call call) {
        if (errorCall != call) {
            errorCall = call;
            notifyListeners(listener -> listener.onCallChanged(call));
        }
    }

    private interface Notification {
        void send(Listener listener);
    }

    private void notifyListeners(Notification notification) {
        Runnable runnable = () -> {
            for (Listener listener : listeners) {
                notification.send(listener);
            }
        };
        if (!pendingLocks.isEmpty()) {
            pendingNotifications.add(runnable);
        } else {
            runnable.run();
        }
    }

    private void notifyCallListChanged() {
        notifyListeners(listener -> listener.onCallListChange(this));
    }

    /**
     * The first call present decides: ringing, waiting for an account, connecting, dialing, in
     * call (active or held), then disconnected.
     */
    public InCallPresenter.InCallState getInCallState() {
        if (getIncomingCall() != null) {
            return InCallPresenter.InCallState.INCOMING;
        } else if (getWaitingForAccountCall() != null) {
            return InCallPresenter.InCallState.WAITING_FOR_ACCOUNT;
        } else if (getPendingOutgoingCall() != null) {
            return InCallPresenter.InCallState.PENDING_OUTGOING;
        } else if (getOutgoingCall() != null) {
            return InCallPresenter.InCallState.OUTGOING;
        } else if (getActiveOrBackgroundCall() != null) {
            return InCallPresenter.InCallState.INCALL;
        } else if (getDisconnectedCall() != null) {
            return InCallPresenter.InCallState.OFFLINE;
        }
        return InCallPresenter.InCallState.NO_CALLS;
    }

    /** The call the UI shows for the given state. */
    public Call getPrimaryCallForState(InCallPresenter.InCallState state) {
        if (state == null) {
            return null;
        }
        switch (state) {
            case INCOMING:
                return getIncomingCall();
            case WAITING_FOR_ACCOUNT:
                return getWaitingForAccountCall();
            case PENDING_OUTGOING:
                return getPendingOutgoingCall();
            case OUTGOING:
                return getOutgoingCall();
            case INCALL:
                return getActiveOrBackgroundCall();
            case OFFLINE:
                return getDisconnectedCall();
            default:
                return null;
        }
    }

    /** The call the UI shows for the current state. */
    public Call getPrimaryCall() {
        return getPrimaryCallForState(getInCallState());
    }

    /** The active or held call other than the primary one, the active first. */
    public Call getSecondaryCall(InCallPresenter.InCallState state, Call primaryCall) {
        Call activeCall = getActiveCall();
        if (activeCall != null && activeCall != primaryCall) {
            return activeCall;
        }
        for (Call call : callsByTelecomCall.values()) {
            if (call != primaryCall && call.getEffectiveState() == State.ONHOLD) {
                return call;
            }
        }
        return null;
    }

    public Call getIncomingCall() {
        return findCall(State.INCOMING);
    }

    public Call getOutgoingCall() {
        Call call = findCall(State.DIALING);
        if (call == null) {
            call = findCall(State.REDIALING);
        }
        if (call == null) {
            call = findCall(State.PULLING);
        }
        return call;
    }

    public Call getPendingOutgoingCall() {
        Call call = findCall(State.CONNECTING);
        if (call == null) {
            call = findCall(State.PHONE_ACCOUNT_JUST_SELECTED);
        }
        return call;
    }

    public Call getWaitingForAccountCall() {
        return findCall(State.SELECT_PHONE_ACCOUNT);
    }

    /** The subscription of the active call, or -1 without one. */
    public int getActiveSubscription() {
        Call call = getActiveCall();
        return call == null ? -1 : call.getSubId();
    }

    public Call getActiveCall() {
        return findCall(State.ACTIVE);
    }

    public Call getBackgroundCall() {
        return findCall(State.ONHOLD);
    }

    public Call getActiveOrBackgroundCall() {
        Call call = getActiveCall();
        if (call == null) {
            call = getBackgroundCall();
        }
        return call;
    }

    public Call getOutgoingOrActive() {
        Call call = getOutgoingCall();
        if (call == null) {
            call = getActiveCall();
        }
        return call;
    }

    /** The call to show when nothing else is asked for: the live calls first, then an ended one. */
    public Call getFirstCall() {
        Call call = getIncomingCall();
        if (call == null) {
            call = getPendingOutgoingCall();
        }
        if (call == null) {
            call = getOutgoingCall();
        }
        if (call == null) {
            call = getActiveOrBackgroundCall();
        }
        if (call == null) {
            call = getWaitingForAccountCall();
        }
        if (call == null) {
            call = getDisconnectedCall();
        }
        return call;
    }

    private Call getDisconnectedCall() {
        for (Call call : callsByTelecomCall.values()) {
            if (call.getState() == State.DISCONNECTING || call.getState() == State.DISCONNECTED) {
                return call;
            }
        }
        return null;
    }

    public Call getVideoUpgradeRequestCall() {
        for (Call call : callsByTelecomCall.values()) {
            if (VideoUtils.isUpgradeRequestState(
                    call.getVideoTech().getSessionModificationState())) {
                return call;
            }
        }
        return null;
    }

    /** The call whose disconnect error is waiting to be shown, or null. */
    public Call getErrorCall() {
        return errorCall;
    }

    public Call getCallById(String callId) {
        for (Call call : callsByTelecomCall.values()) {
            if (call.getCallId().equals(callId)) {
                return call;
            }
        }
        return null;
    }

    /** The calls that stand on their own: a conference's children are reached through it. */
    public List<Call> getCalls() {
        List<Call> calls = new ArrayList<>();
        for (Call call : callsByTelecomCall.values()) {
            if (call.getParentCall() == null) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** The calls in the list that are children of the given conference. */
    public List<Call> getChildCalls(Call call) {
        List<Call> children = new ArrayList<>();
        for (android.telecom.Call telecomChild : call.getChildren()) {
            Call child = callsByTelecomCall.get(telecomChild);
            if (child != null) {
                children.add(child);
            }
        }
        return children;
    }

    public Call getParentCall(Call call) {
        android.telecom.Call telecomParent = call.getParentCall();
        return telecomParent == null ? null : callsByTelecomCall.get(telecomParent);
    }

    public boolean hasLiveCall() {
        for (Call call : callsByTelecomCall.values()) {
            if (isLive(call)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasActiveCall() {
        return getActiveCall() != null;
    }

    /** A call is being placed, is in progress or is on hold. */
    public boolean hasOngoingCall() {
        return getPendingOutgoingCall() != null || getOutgoingCall() != null
                || getActiveOrBackgroundCall() != null;
    }

    /** The account (SIM) whose calls are the active ones on a dual-SIM dual-active device. */
    public PhoneAccountType getActivePhoneAccountType() {
        return activeAccountType;
    }

    public void setActiveAccountType(PhoneAccountType type, boolean notify) {
        Log.verbose(this, "setActiveAccountType: " + activeAccountType + " -> " + type);
        activeAccountType = type;
        if (notify) {
            notifyCallListChanged();
        }
    }

    public Call getFirstCallForAccount(PhoneAccountType type) {
        return findCallForAccount(type, 0);
    }

    public Call getSecondCallForAccount(PhoneAccountType type) {
        return findCallForAccount(type, 1);
    }

    /** The position-th live call of the account, not counting conference children. */
    private Call findCallForAccount(PhoneAccountType type, int position) {
        int found = 0;
        for (Call call : callsByTelecomCall.values()) {
            if (isLive(call) && call.getEffectiveState() != State.CONFERENCED
                    && call.getAccountType() == type) {
                if (found == position) {
                    return call;
                }
                found++;
            }
        }
        return null;
    }

    private static boolean isLive(Call call) {
        State state = call.getState();
        return state != State.DISCONNECTED && state != State.DISCONNECTING
                && state != State.IDLE && state != State.INVALID;
    }

    /** The first call, oldest first, whose effective state is the given one. */
    private Call findCall(State state) {
        for (Call call : callsByTelecomCall.values()) {
            if (call.getEffectiveState() == state) {
                return call;
            }
        }
        return null;
    }

    /**
     * The account of the outgoing or active call becomes the active account.
     */
    private void updateActiveAccountType() {
        Call call = getOutgoingCall();
        if (call == null) {
            call = getPendingOutgoingCall();
        }
        if (call == null) {
            call = getActiveCall();
        }
        if (call != null) {
            activeAccountType = call.getAccountType();
        }
    }

    private void onCallDisconnected(Call call) {
        DisconnectCause cause = call.getDisconnectCause();
        if ((cause.getCode() == DisconnectCause.ERROR || cause.getCode() == DisconnectCause.RESTRICTED)
                && !TextUtils.isEmpty(cause.getDescription())) {
            setErrorCall(call);
        }
        notifyListeners(listener -> listener.onCallDisconnected(call));
        scheduleRemoval(call);
    }

    private void onCallMadeExternal(Call call) {
        Log.info(this, "onCallMadeExternal: " + call.getCallId());
        detach(call);
        notifyListeners(listener -> listener.onCallMadeExternal(call));
        notifyCallListChanged();
    }

    /**
     * Turns the events of one call into the list's events.
     */
    private class CallListener implements Call.Listener {
        private final Call call;

        CallListener(Call call) {
            this.call = call;
        }

        @Override
        public void onCallInitialized() {
            State state = call.getState();
            if (state == State.INCOMING) {
                notifyListeners(listener -> listener.onIncomingCall(call));
            } else if (state.isOutgoing() || state == State.SELECT_PHONE_ACCOUNT) {
                notifyListeners(listener -> listener.onOutgoingCall(call));
            }
        }

        @Override
        public void onCallUpdated() {
            if (call.isExternalCall()) {
                onCallMadeExternal(call);
                return;
            }
            updateActiveAccountType();
            notifyCallListChanged();
        }

        @Override
        public void onCallAnswered() {
            notifyListeners(listener -> listener.onCallAnswered(call));
        }

        @Override
        public void onCallDisconnected() {
            CallList.this.onCallDisconnected(call);
        }

        @Override
        public void onDetailsChanged2(android.telecom.Call.Details details) {
            notifyListeners(listener -> listener.onDetailsChanged(call, details));
        }

        /** Called with the characters left at a post-dial wait. */
        @Override
        public void onDisplayNameChanged(String remainingPostDialSequence) {
            notifyListeners(listener -> listener.onCallSessionError(call, remainingPostDialSequence));
        }

        @Override
        public void onVideoUpgradeRequested() {
            notifyListeners(listener -> listener.onUpgradeToVideo(call));
        }

        @Override
        public void onSessionModificationChanged(int modificationState) {
            notifyListeners(listener -> listener.onSessionModificationStateChange2(call));
        }
    }
}
