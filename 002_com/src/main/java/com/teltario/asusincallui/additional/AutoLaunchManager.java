/*
 * Brings the in-call activity forward for a ringing call when conditions allow. An incoming call,
 * tracked from in-call state changes, registers a receiver for screen-on and for the
 * shouldRingForContact ordered broadcast the manager sends itself; that broadcast's result marks
 * whether the call is held back. Keyguard changes come from a bound system UI service and are
 * replayed on the main thread, and dock changes can also launch the screen. onSetUp binds and
 * listens, onTearDown undoes the registrations, and maybeShowInCall decides from incomingCall,
 * keyguardShowing and screen state.
 */
package com.teltario.asusincallui.additional;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.InCallPlugin;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.externalstate.DockState;
import com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusCallback;
import com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusNotifierService;

public class AutoLaunchManager implements InCallPlugin, InCallPresenter.InCallStateListener, DockState.Listener {
    private final String logTag = "AutoLaunchManager";
    private final Context context;
    private final InCallPresenter presenter;
    /**
     * Non-null only while the in-call state is INCOMING; each launch path checks it first.
     */
    private Call incomingCall = null;

    /**
     * Non-null exactly while registered with the context; it also serves as the result receiver of
     * the ordered broadcast.
     */
    private AutoLaunchReceiver screenReceiver;
    private PowerManager powerManager;
    /**
     * Written by the keyguard callback on the main thread and reset to false on unbind.
     */
    private boolean keyguardShowing = false;

    /**
     * Holds bindService's return value, so it stays false when binding failed or threw.
     */
    private boolean serviceBound = false;
    private IAsusKeyguardStatusNotifierService statusNotifierService = null;

    private final DockState dockState;
    /**
     * Binder callbacks arrive off the main thread; posting through this handler moves their reads
     * and writes of keyguardShowing onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    public AutoLaunchManager(Context context, InCallPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
        dockState = new DockState(context);
    }

    /**
     * The keyguard callback is not registered here but later, when the connection delivers the
     * service.
     */
    @Override
    public void onSetUp() {
        presenter.addInCallStateListener(this);
        dockState.addListener(this);
        bindKeyguardService();
    }

    /**
     * Unregisters the receiver and unbinds whether or not a call is still incoming; incomingCall
     * itself is left as it is.
     */
    @Override
    public void onTearDown() {
        presenter.removeInCallStateListener(this);
        dockState.removeListener(this);
        unregisterScreenReceiver();
        unbindKeyguardService();
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState,
                                   CallList callList) {
        // Any state other than INCOMING clears the call, which unregisters the receiver through
        // setIncomingCall.
        setIncomingCall(newState == InCallPresenter.InCallState.INCOMING ? callList.getIncomingCall() : null);
    }

    @Override
    public void onDockStateChanged(int state, int previousState) {
        if (incomingCall == null) {
            return;
        }
        // Dock states 7 and 8 bring up the in-call screen unless docked in car or desk mode
        boolean navigationDock = state == 7 || state == 8;
        // Read from dockState at this moment, not from the state argument; e.g. state 7 while
        // car-docked does nothing, state 7 when not docked starts the activity.
        boolean navigationDockedNow = dockState.isCarDock() || dockState.isDeskDock();
        if (navigationDock && !navigationDockedNow) {
            // Uses the presenter singleton rather than the field, and unlike maybeShowInCall
            // checks neither keyguard nor screen state.
            InCallPresenter.getInstance().startInCallActivity(false, false);
        }
    }

    private void bindKeyguardService() {
        // The guard keeps a second onSetUp from binding again while a binding is held.
        if (!serviceBound) {
            try {
                ComponentName componentName = new ComponentName("com.android.systemui",
                        "com.teltario.keyguard.module.statusnotifier.AsusKeyguardStatusNotifierService");
                Intent intent = new Intent();
                intent.setComponent(componentName);
                serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                Log.debugTagged(logTag, "bind()");
            } catch (Exception e) {
                Log.errorTagged(logTag, "bind(): fail due to " + e);
            }
        }
    }

    private void setIncomingCall(Call call) {
        // Compares by reference, so repeated INCOMING updates for the same call neither
        // re-register the receiver nor resend the broadcast; a different incoming call reuses the
        // registered receiver.
        if (incomingCall != call) {
            incomingCall = call;
            if (incomingCall != null) {
                // Registered before the broadcast is sent because the receiver is passed as its
                // result receiver.
                registerScreenReceiver();
                sendShouldRingBroadcast();
            } else {
                unregisterScreenReceiver();
            }
        }
    }

    private void sendShouldRingBroadcast() {
        Intent intent = new Intent("com.teltario.dnd.shouldRingForContact");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Ordered broadcast with no permission, no scheduler (so the result arrives on the main
        // thread), initial code -1 and no initial data or extras; AutoLaunchReceiver reads the
        // final result extras.
        context.sendOrderedBroadcast(intent, null, screenReceiver, null, -1, null, null);
    }

    private boolean isScreenInteractive() {
        if (powerManager == null) {
            powerManager = context.getSystemService(PowerManager.class);
        }
        // A missing PowerManager counts as a non-interactive screen.
        return powerManager != null && powerManager.isInteractive();
    }

    private class AutoLaunchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.verboseTagged(logTag, "[AutoLaunchReceiver] onReceive(): " + intent);
            String action = intent.getAction();
            // With true the result extras are created empty if none were set, so the bundle is
            // never null; only the shouldRingForContact branch reads it.
            final BaseBundle bundle = getResultExtras(true);
            if (action == null) {
                Log.errorTagged(logTag, "[AutoLaunchReceiver] intent.getAction() = null");
                return;
            }

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                onScreenOnFor(AutoLaunchManager.this);
                return;
            }

            if ("com.teltario.dnd.shouldRingForContact".equals(action)) {
                String value = bundle.getString("shouldRingForContact");
                if (incomingCall != null) {
                    Log.debugTagged(logTag, "[AutoLaunchReceiver] mIncomingCall = " + incomingCall.getCallId()
                            + ", shouldRingForContact = " + value);
                    // Only the exact string false blocks the call; e.g. null, true or an absent
                    // value leaves isVideoUpgradeBlocked false, which lets maybeShowInCall
                    // proceed.
                    boolean canShowDialog = "false".equals(value);

                    incomingCall.setVideoUpgradeBlocked(canShowDialog);
                }
            }
        }
    }

    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            screenReceiver = new AutoLaunchReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction("com.teltario.dnd.shouldRingForContact");
            // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts and system
            // broadcasts such as screen-on.
            context.registerReceiver(screenReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterScreenReceiver() {
        // The null check avoids unregistering twice, which would throw IllegalArgumentException.
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    private void maybeShowInCallFromScreen() {
        maybeShowInCall();
    }

    private void maybeShowInCall() {
        String message = "maybeShowInCall: no incoming call";
        // The default message also covers a presenter that is not initialized yet.
        if (presenter.isInitialized() && incomingCall != null) {
            // Checks run in order: keyguard showing, screen interactive, then the blocked flag;
            // e.g. keyguard shown, screen on, shouldRingForContact false and call not merged logs
            // the dnd message, while a merged call launches despite the flag.
            if (!keyguardShowing) {
                message = "maybeShowInCall: Keyguard is in background, do nothing.";
            } else if (!isScreenInteractive()) {
                message = "maybeShowInCall: Screen off, do nothing.";
            } else {
                if (incomingCall.isVideoUpgradeBlocked() && !incomingCall.isMerged()) {
                    message = "maybeShowInCall: dnd mode & not waiting call, do nothing.";
                } else {
                    Log.verboseTagged(logTag, "maybeShowInCall: showInCall.");
                    presenter.startInCallActivity(false, false);
                    return;
                }
            }
        }
        Log.verboseTagged(logTag, message);
    }

    private void registerKeyguardCallback() {
        try {
            // Any exception, including a remote failure or a null service, is logged and the
            // manager then receives no keyguard updates.
            statusNotifierService.registerCallback(keyguardCallback);
        } catch (Exception e) {
            Log.errorTagged(logTag, "registerCallback(): fail due to " + e);
        }
    }

    private void unbindKeyguardService() {
        if (serviceBound) {
            Log.debugTagged(logTag, "unbind()");
            // The callback is unregistered before unbinding, while the service is still held; on a
            // dead service that call fails and is only logged.
            unregisterKeyguardCallback();
            context.unbindService(serviceConnection);
            statusNotifierService = null;
            serviceBound = false;
            // Resetting means a stale showing value cannot launch the activity before a newly
            // bound service reports in.
            keyguardShowing = false;
        }
    }

    private void unregisterKeyguardCallback() {
        try {
            statusNotifierService.unregisterCallback(keyguardCallback);
        } catch (Exception e) {
            Log.errorTagged(logTag, "unregisterCallback(): fail due to " + e);
        }
    }

    /**
     * Each handler only logs on the binder thread and posts the real work to the main thread.
     */
    private final IAsusKeyguardStatusCallback keyguardCallback = new IAsusKeyguardStatusCallback.Stub() {
        @Override
        public void onMessageUpdated(String message, boolean show) {
        }

        @Override
        public void onNotificationChanged(boolean show, String message) {
            Log.debugTagged(logTag, "onKeyguardOccludedChanged(): isOccluded: " + show);
            mainHandler.post(() -> {
                // Launches only while the keyguard is showing and the notification reports show
                // false; show true does nothing.
                if (keyguardShowing && !show) {
                    maybeShowInCall();
                }
            });
        }

        @Override
        public void onStatusChanged(boolean show, String message) {
            Log.debugTagged(logTag, "onKeyguardShowingChanged(): isShowing: " + show);
            mainHandler.post(() -> {
                // Keeps the latest value; a true value, even an unchanged one, attempts a launch,
                // while false does nothing further.
                if (keyguardShowing != show) {
                    keyguardShowing = show;
                }
                if (keyguardShowing) {
                    maybeShowInCall();
                }
            });
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder servie) {
            Log.debugTagged(logTag, "onServiceConnected()");
            // Converts the binder to the service interface and registers the keyguard callback at
            // once.
            statusNotifierService = IAsusKeyguardStatusNotifierService.Stub.asInterface(servie);
            registerKeyguardCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.debugTagged(logTag, "onServiceDisconnected()");
            // Drops the binding and resets state; serviceBound becomes false, so a later onSetUp
            // can bind again.
            unbindKeyguardService();
        }
    };

    /**
     * These static methods take the manager as an argument and expose its private state and
     * actions to same-package code.
     */
    static Call getIncomingCall(AutoLaunchManager manager) {
        return manager.incomingCall;
    }

    static void onScreenOnFor(AutoLaunchManager manager) {
        manager.maybeShowInCallFromScreen();
    }

    static void registerKeyguardCallbackFor(AutoLaunchManager manager) {
        manager.registerKeyguardCallback();
    }

    static void unbindFor(AutoLaunchManager manager) {
        manager.unbindKeyguardService();
    }

    static void maybeShowInCallFor(AutoLaunchManager manager) {
        manager.maybeShowInCall();
    }

    static void setStatusNotifierService(AutoLaunchManager manager, IAsusKeyguardStatusNotifierService service) {
        manager.statusNotifierService = service;
    }

    static void setKeyguardShowing(AutoLaunchManager manager, boolean isShowing) {
        manager.keyguardShowing = isShowing;
    }

    static boolean isKeyguardShowing(AutoLaunchManager manager) {
        return manager.keyguardShowing;
    }
}
