/*
 * Keeps the message-service connection and the call that was last reported in instance fields,
 * shared by the call-state and contact-info callbacks. onSetUp registers both listeners and
 * onTearDown removes them, unbinds and forgets the call. Every update goes through send: with no
 * messenger yet it stores the message in pendingMessage and starts a bind, and onServiceConnected
 * later sends that stored message. A new call state picks one call and sends it with its cached
 * contact entry, and a completed contact lookup for that same call sends it again with the fuller
 * entry.
 */
package com.teltario.asusincallui;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.asusincallui.async.AsyncQueryGameGenieTask;
import com.teltario.asusincallui.messagedata.GameGenieMessageData;

/**
 * Tells Game Genie (the game widget's messenger service) about the current call, so it can show
 * the call over a game and offer to reject it. The service is bound while there are calls; every
 * change of the calls or of the caller's contact info sends the current call again, and the end
 * of the calls sends an empty list.
 */
public class GameGenieManager implements InCallPlugin, InCallPresenter.InCallStateListener,
        ContactInfoCache.ContactInfoCacheCallback, ServiceConnection {
    private final Context context;
    private final InCallPresenter inCallPresenter;
    /**
     * True only after bindService returned true, so unbindService is called only for a bind that
     * succeeded.
     */
    private boolean bound = false;
    private Messenger messenger;
    /** The latest message, sent once the service is connected. */
    private Message pendingMessage;
    /**
     * The call last reported; contact-info results for any other call id are ignored.
     */
    private Call currentCall;

    public GameGenieManager(Context context, InCallPresenter inCallPresenter) {
        this.context = context;
        this.inCallPresenter = inCallPresenter;
    }

    @Override
    public void onSetUp() {
        inCallPresenter.addInCallStateListener(this);
        ContactInfoCache.getInstance(context).addContactInfoListener(this);
    }

    @Override
    public void onTearDown() {
        inCallPresenter.removeInCallStateListener(this);
        ContactInfoCache.getInstance(context).removeContactInfoListener(this);
        unbind();
        currentCall = null;
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState,
                                   InCallPresenter.InCallState newState, CallList callList) {
        // The empty message goes out only when already connected: going through send while
        // disconnected would store it and start a bind that unbind cancels on the next line.
        if (newState == InCallPresenter.InCallState.NO_CALLS) {
            currentCall = null;
            if (messenger != null) {
                send(new GameGenieMessageData(context, null, null).toMessage());
            }
            unbind();
            return;
        }
        // Priority is ringing, then dialing, then active or held; for example, a second call
        // ringing during an active call makes the ringing call the one reported.
        Call call = callList.getIncomingCall();
        if (call == null) {
            call = callList.getOutgoingCall();
        }
        if (call == null) {
            call = callList.getActiveOrBackgroundCall();
        }
        currentCall = call;
        // When all three lookups return null, currentCall is null and a message built with no call
        // and no entry is still sent.
        sendCurrentCall();
    }

    @Override
    public void onContactInfoComplete(String callId, ContactInfoCache.ContactCacheEntry entry) {
        if (currentCall != null && currentCall.getCallId().equals(callId)) {
            sendCurrentCall();
        }
    }

    private void sendCurrentCall() {
        // The entry is whatever the cache holds right now; when the lookup finishes later,
        // onContactInfoComplete sends the call again.
        ContactInfoCache.ContactCacheEntry entry = currentCall == null ? null
                : ContactInfoCache.getInstance(context).getInfo(currentCall.getCallId());
        send(new GameGenieMessageData(context, currentCall, entry).toMessage());
    }

    private void send(Message message) {
        // Only the newest message is kept: a second send before the connection is up replaces the
        // first, so the service gets only the latest state.
        if (messenger == null) {
            pendingMessage = message;
            bind();
            return;
        }
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            // A failed send is logged and dropped, with no retry.
            Log.error(this, "send(): failed", e);
        }
    }

    private void bind() {
        // Nothing is sent when Game Genie is not installed.
        if (!bound && context.getPackageManager().resolveService(
                AsyncQueryGameGenieTask.GameGenie.messengerIntent, 0) != null) {
            bound = context.bindService(AsyncQueryGameGenieTask.GameGenie.messengerIntent, this,
                    Context.BIND_AUTO_CREATE);
            Log.verbose(this, "bind(): bound = " + bound);
        }
    }

    private void unbind() {
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
        // Cleared even when not bound, so the next send starts over with a fresh bind.
        messenger = null;
        pendingMessage = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        messenger = new Messenger(service);
        if (pendingMessage != null) {
            Message message = pendingMessage;
            pendingMessage = null;
            // The messenger is set by now, so this send goes straight to the service.
            send(message);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // bound stays true here, so later sends only store pendingMessage and bind() does nothing;
        // they are delivered when onServiceConnected runs again.
        messenger = null;
    }
}
