/*
 * Singleton registry of calls that report themselves as external, keyed by their telecom call.
 * addCall wraps the telecom call and attaches a per-call listener; registered listeners hear Added
 * when the call initializes and Updated on later changes. When a tracked call stops being
 * external, it is removed first, which fires Removed, and Detached follows. removeCall takes a
 * call out directly and also notifies listeners of the removal.
 */
package com.teltario.asusincallui;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * List to track external calls.
 */
public class ExternalCallList {

    public interface ExternalCallListener {
        default void onExternalCallAdded(Call call) {}
        default void onExternalCallDetached(Call call) {}
        default void onExternalCallRemoved(Call call) {}
        default void onExternalCallUpdated(Call call) {}
    }

    /**
     * Created eagerly once, so every caller of getInstance shares the same maps and listeners.
     */
    private static ExternalCallList instance = new ExternalCallList();

    private final Map<android.telecom.Call, Call> callsByTelecomCall = new HashMap<>();
    /**
     * Keeps each call's listener so removeCall can detach exactly the one addCall attached.
     */
    private final Map<Call, CallListenerImpl> listenersByCall = new HashMap<>();
    /**
     * Backed by a ConcurrentHashMap, so listeners may be added or removed while a notification
     * loop iterates.
     */
    private final Set<ExternalCallListener> listeners = Collections.newSetFromMap(
            new ConcurrentHashMap<ExternalCallListener, Boolean>(8, 0.9f, 1));

    private ExternalCallList() {
    }

    public static ExternalCallList getInstance() {
        return instance;
    }

    private boolean containsTelecomCall(android.telecom.Call telecomCall) {
        return callsByTelecomCall.containsKey(telecomCall);
    }

    private boolean containsCall(Call call) {
        return callsByTelecomCall.containsValue(call);
    }

    private void notifyCallAddedToListeners(Call call) {
        for (ExternalCallListener listener : listeners) {
            listener.onExternalCallAdded(call);
        }
    }

    private void notifyCallRemovedToListeners(Call call) {
        for (ExternalCallListener listener : listeners) {
            listener.onExternalCallRemoved(call);
        }
    }

    private void onCallChanged(Call call) {
        // A call that no longer qualifies is removed and reported as detached.
        if (!call.isExternalCall()) {
            // Removal happens before the Detached callbacks, so listeners have already received
            // Removed by then.
            removeCall(call.getTelecomCall());
            for (ExternalCallListener listener : listeners) {
                listener.onExternalCallDetached(call);
            }
            return;
        }

        for (ExternalCallListener listener : listeners) {
            listener.onExternalCallUpdated(call);
        }
    }

    /**
     * Adds a listener to changes to external calls.
     */
    public void addListener(ExternalCallListener listener) {
        listeners.add(listener);
    }

    public Call findCallById(String callId) {
        for (Call call : callsByTelecomCall.values()) {
            // Only initialized calls match; an id with no initialized call gives null.
            if (callId.equals(call.getCallId()) && call.hasBeenInitialized()) {
                return call;
            }
        }

        return null;
    }

    public void addCall(Context context, android.telecom.Call telecomCall) {
        Call call = new Call(context, telecomCall);
        // A non-external call is rejected before anything is stored or any listener is attached.
        if (!call.isExternalCall()) {
            throw new IllegalArgumentException();
        }

        callsByTelecomCall.put(telecomCall, call);
        CallListenerImpl callListener = new CallListenerImpl(call);
        call.addListener(callListener);
        // The wrapper and its listener are stored under separate maps; nothing is announced until
        // the call reports that it has initialized.
        listenersByCall.put(call, callListener);
    }

    public void removeCall(android.telecom.Call telecomCall) {
        // An unknown telecom call is only logged, and no listener is notified.
        if (!containsTelecomCall(telecomCall)) {
            Log.info(this, "onCallRemoved attempted to remove unregistered call");
            return;
        }
        Call removedCall = callsByTelecomCall.remove(telecomCall);
        if (removedCall != null) {
            CallListenerImpl listener = listenersByCall.remove(removedCall);
            if (listener != null) {
                // Detaching the listener stops further updates for the removed call from arriving.
                removedCall.removeListener(listener);
            }
        }
        // Runs after both maps have dropped the call.
        notifyCallRemovedToListeners(removedCall);
    }

    public void removeListener(ExternalCallListener listener) {
        // An unregistered listener is only logged, and the removal that follows has no effect.
        if (!listeners.contains(listener)) {
            Log.info(this, "removeExternalCallListener attempt to remove unregistered listener.");
        }
        listeners.remove(listener);
    }

    private class CallListenerImpl implements Call.Listener {

        private Call call;

        CallListenerImpl(Call call) {
            this.call = call;
        }

        @Override
        public void onCallUpdated() {
            // Ignores updates that arrive after the call was removed from the registry.
            if (containsCall(call)) {
                onCallChanged(call);
            }
        }

        @Override
        public void onCallInitialized() {
            // Announces the call as added without the containment check used for updates.
            notifyCallAddedToListeners(call);
        }
    }
}
