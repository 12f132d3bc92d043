/*
 * Singleton presenter that turns the state of the call list into one InCallState and decides from
 * it whether to start, keep, hide or finish the in-call activity. It listens to CallList and
 * ExternalCallList. onCallListChange passes each new state through startOrFinishUi, which may keep
 * the old state, then stores it, updates the activity and audio routing, and notifies the state
 * listeners. setUp must run first: it stores the context, registers with both call lists, and
 * builds and starts the plugin list. The activity reports its lifecycle back through
 * registerActivity, unregisterActivity and the onActivity/onUiShowing callbacks. attemptCleanup
 * undoes setUp once no activity, no live call and no pending dismissal remain, after which setUp
 * can run again.
 */
package com.teltario.asusincallui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.teltario.asusincallui.additional.AutoCallRecordingManager;
import com.teltario.asusincallui.additional.AutoDisplayDialpadManager;
import com.teltario.asusincallui.additional.AutoLaunchManager;
import com.teltario.asusincallui.additional.CallingTimeAlertManager;
import com.teltario.asusincallui.additional.FingerprintAnswerManager;
import com.teltario.asusincallui.additional.FlipCoverNotifier;
import com.teltario.asusincallui.additional.KeyLockManager;
import com.teltario.asusincallui.additional.LogStateManager;
import com.teltario.asusincallui.additional.SystemNotificationManager;
import com.teltario.asusincallui.additional.SystemUINotifier;
import com.teltario.asusincallui.async.AsusAsyncLoadLocationTask;
import com.teltario.asusincallui.async.AsusInCallAsyncTaskManager;
import com.teltario.asusincallui.call.PhoneAccountType;
import com.teltario.asusincallui.callguard.CallGuardManager;
import com.teltario.asusincallui.callrecording.AsusCallRecordingManager;
import com.teltario.asusincallui.externalstate.DockState;
import com.teltario.asusincallui.theme.ThemePack;
import com.teltario.asusincallui.theme.ThemeSettings;
import com.teltario.asusincallui.translation.AsusTranslationManager;
import com.teltario.asusincallui.util.PermissionsUtil;
import com.teltario.asusincallui.vibratortech.AwinicVibratorTech;
import com.teltario.asusincallui.vibratortech.DefaultVibratorTech;
import com.teltario.asusincallui.vibratortech.EmptyVibratorTech;
import com.teltario.asusincallui.vibratortech.ImmersionVibratorTech;
import com.teltario.asusincallui.vibratortech.VibratorTech;
import com.teltario.asusincallui.video.VideoSurfaceBindings;
import com.teltario.asusincallui.video.VideoSurfaceTexture;
import com.teltario.asusincallui.videotech.utils.VideoUtils;
import com.teltario.commonresx.AsusResxUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The presenter is reached only through getInstance; every collaborator shares that one instance,
 * its call state, its activity reference and its context for the life of the process.
 */
public class InCallPresenter implements CallList.Listener, ExternalCallList.ExternalCallListener {
    /**
     * Each set-backed listener collection uses a ConcurrentHashMap key set, so a listener added
     * twice is stored once, and a listener may add or remove listeners while a notification loop
     * runs without a ConcurrentModificationException. Adding or removing null throws
     * NullPointerException from the map.
     */
    private final Set<InCallStateListener> inCallStateListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<InCallStateListener, Boolean>(8, 0.9f, 1));

    /**
     * Unlike the other collections this is a list, so a listener added twice gets each call-added
     * event twice, and one remove takes away only the first entry.
     */
    private final List<CallAddedListener> callAddedListeners = new CopyOnWriteArrayList<>();

    private final Set<CanAddCallListener> canAddCallListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<CanAddCallListener, Boolean>(8, 0.9f, 1));
    private final Set<SystemConfigurationListener> systemConfigurationListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<SystemConfigurationListener, Boolean>(8, 0.9f, 1));
    private final Set<InCallUiListener> inCallUiListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<InCallUiListener, Boolean>(8, 0.9f, 1));
    private final Set<IncomingCallEventListener> incomingCallEventListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<IncomingCallEventListener, Boolean>(8, 0.9f, 1));
    private final Set<InCallEventListener> inCallEventListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<InCallEventListener, Boolean>(8, 0.9f, 1));
    private final Set<FingerprintEventListener> fingerprintEventListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<FingerprintEventListener, Boolean>(8, 0.9f, 1));
    /**
     * Created eagerly when the class loads; the private constructor means this is the only
     * instance.
     */
    private static InCallPresenter INSTANCE = new InCallPresenter();
    /**
     * Task id of the registered activity, used to find its AppTask in setExcludeFromRecents; while
     * it is -1 that method does nothing.
     */
    private int activityTaskId = -1;
    private CallList callList;
    private ExternalCallList externalCallList;
    private InCallActivity inCallActivity;
    /**
     * Only onCallListChange and setBoundAndWaitingForOutgoingCall change this field;
     * startOrFinishUi compares against it to detect a transition.
     */
    private InCallState inCallState = InCallState.NO_CALLS;
    /**
     * Set by beginUiDismissal and cleared by cancelUiDismissal; while true, attemptCleanup refuses
     * to release anything.
     */
    private boolean dismissingUi;
    /**
     * Created lazily under the instance lock and not released by attemptCleanup, so it keeps the
     * context it was first built with.
     */
    private InCallCameraManager inCallCameraManager = null;
    private CallGuardManager callGuardManager;
    /**
     * Built once with the singleton; setUp and attemptCleanup call its setUp and tearDown, so one
     * controller instance serves every session.
     */
    private IncomingCallController incomingCallController = new IncomingCallController();
    private Context context;
    /**
     * Filled in a fixed order by setUp, torn down in that same order by attemptCleanup and then
     * emptied, so a later setUp does not add a second copy of each plugin.
     */
    private List<InCallPlugin> inCallPlugins = new LinkedList<>();
    /**
     * Also held in inCallPlugins; this field keeps a direct reference for package code and is
     * reassigned on every setUp.
     */
    ProximitySensor mProximitySensor;
    /**
     * True from maybeStartInCallActivity until the next prepareForNewCall or cancelUiDismissal;
     * while true, onCallListChange reports NO_CALLS as PENDING_OUTGOING so the UI is not torn down
     * before Telecom adds the outgoing call.
     */
    private boolean waitingForOutgoingCall;
    /**
     * Guards setUp against running twice and attemptCleanup against running before setUp;
     * getVibratorTech also checks it.
     */
    private boolean initialized = false;
    private boolean fullScreen = false;
    /**
     * Captured from the activity when its UI stops showing, read through isChangingConfigurations,
     * and reset by attemptCleanup.
     */
    private boolean changingConfigurations = false;
    private AsusTranslationManager translationManager;
    /**
     * Last multi-window value sent to listeners; updateMultiWindowMode notifies only when the
     * value really changes.
     */
    private boolean multiWindowMode = false;
    /**
     * Last SIM whose audio was selected on a DSDA device; starting at WAITING_FOR_ACCOUNT makes
     * the first SIM1 or SIM2 result always differ and be sent to AudioManager. Cleanup does not
     * reset it.
     */
    private PhoneAccountType activePhoneAccountType = PhoneAccountType.WAITING_FOR_ACCOUNT;

    /**
     * Vibrator chosen by {@link #getVibratorTech()}.
     **/
    private VibratorTech vibratorTech = null;

    /**
     * Both surfaces are created on first use by their getters and released only by
     * cleanupSurfaces.
     */
    private VideoSurfaceTexture localVideoSurface;
    private VideoSurfaceTexture remoteVideoSurface;

    /**
     * Lives as long as the singleton and is also added to the plugin list on each setUp.
     */
    private UiStateManager uiStateManager;

    private InCallPresenter() {
        uiStateManager = new UiStateManager();
    }

    /**
     * Creates an intent to start the in-call UI.
     *
     * @param context         The context.
     * @param showDialpad     Flag specifying whether to show the dialpad.
     * @param newOutgoingCall Flag specifying whether this is a new outgoing call.
     */
    private Intent createInCallIntent(Context context, boolean showDialpad, boolean newOutgoingCall) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context is the application context passed
        // to setUp, not an activity; FLAG_ACTIVITY_NO_USER_ACTION keeps this launch from counting
        // as a user action for the activity it covers.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION;
        intent.setFlags(flags);
        intent.setClass(context, InCallActivity.class);

        // The dialpad extra is only added when true, while the new-outgoing-call extra is always
        // written, false included.
        if (showDialpad) {
            intent.putExtra("InCallActivity.show_dialpad", true);
        }

        intent.putExtra("InCallActivity.new_outgoing_call", newOutgoingCall);
        return intent;
    }

    public static InCallPresenter getInstance() {
        return INSTANCE;
    }

    private static void notifyIncomingCallAdded(Call call, CallAddedListener listener) {
        listener.onIncomingCallAdded(call);
    }

    private static void notifyOutgoingCallAdded(Call call, CallAddedListener listener) {
        listener.onOutgoingCallAdded(call);
    }

    /**
     * Only a true flag with no calls moves the state to PENDING_OUTGOING; a false flag clears
     * waitingForOutgoingCall but leaves inCallState as it is, and the handle argument is not read.
     */
    private void setBoundAndWaitingForOutgoingCall(boolean isBound, PhoneAccountHandle handle) {
        Log.info(this, "setBoundAndWaitingForOutgoingCall: " + isBound);
        waitingForOutgoingCall = isBound;
        if (isBound && inCallState == InCallState.NO_CALLS) {
            inCallState = InCallState.PENDING_OUTGOING;
        }
    }

    /**
     * Finds the app task whose persistentId matches the registered activity's task id; each task
     * query is wrapped separately, so a RuntimeException for one task is logged and the loop goes
     * on with the rest.
     */
    private void setExcludeFromRecents(boolean value) {
        if (this.activityTaskId == -1) return;

        if (context == null) {
            Log.e(this, "setExcludeFromRecents mContext = null");
            return;
        }
        final ActivityManager manager = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.AppTask> tasks = manager.getAppTasks();
        for (int i = 0; i < tasks.size(); i++) {
            try {
                ActivityManager.AppTask task = tasks.get(i);
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info != null && info.persistentId == this.activityTaskId) {
                    task.setExcludeFromRecents(value);
                }
            } catch (RuntimeException e) {
                Log.errorWithException(this, "RuntimeException when excluding task from recents.", e);
            }
        }
    }

    /**
     * Stores the current permission each time it runs and answers true only on a change from
     * granted to denied. Example: stored true, now denied returns true and stores false; the next
     * call sees false to false and returns false, so the dialer is told once per revocation.
     */
    private boolean shouldAskDialerPostNotification() {
        InCallPreferences preferences = new InCallPreferences(context);
        boolean prevGranted = preferences.hasPostNotificationsPermission();
        boolean hasPermission = PermissionsUtil.hasPostNotificationsPermission(context);
        preferences.setHasPostNotificationsPermission(hasPermission);

        Log.debug(this, "shouldAskDialerPostNotification, has Permission: " + prevGranted + " -> " + hasPermission);
        return prevGranted && !hasPermission;
    }

    /**
     * Returns the state the presenter should adopt, which onCallListChange stores. Returning the
     * current inCallState instead of newState undoes the change, so the same transition is seen
     * again on the next call list update, for example after the dying activity unregisters and
     * setInCallActivity replays the call list.
     */
    private InCallState startOrFinishUi(InCallState newState) {
        if (newState == inCallState) {
            return newState;
        }

        Log.debug(this, "startOrFinishUi: " + inCallState + " -> " + newState);

        // A finishing or destroyed activity cannot be reused or safely restarted over; keeping the
        // old state waits until unregisterActivity runs setInCallActivity(null), whose
        // onCallListChange replays the change.
        if (inCallActivity != null && !isActivityAlive()) {
            // Undo the state change and wait for the activity to finish.
            Log.info(this, "Undo the state change: " + newState + " -> " + inCallState);
            return inCallState;
        }

        // attemptCleanup only proceeds once the activity reference is gone, so while a finishing
        // activity is still registered this call does nothing and cleanup happens later from
        // setInCallActivity(null).
        if (newState == InCallState.NO_CALLS) {
            Log.verbose(this, "startOrFinishUi: Finish, NO_CALLS");
            hideInCallUi();
            attemptCleanup();
            return newState;
        }

        // OFFLINE never starts the activity on its own, except for an outgoing call that failed
        // before the UI was shown, where the activity is started to carry the error dialog.
        if (newState == InCallState.OFFLINE) {
            Call call = callList.getPrimaryCallForState(newState);
            if (call != null && call.getDisconnectCause().getCode() == DisconnectCause.LOCAL) {
                /**
                 * A locally disconnected call hides the InCallUi immediately,
                 * without showing the disconnect dialog.
                 **/
                Log.verbose(this, "startOrFinishUi: Finish, OFFLINE with DisconnectCause.LOCAL");
                hideInCallUi();
                return newState;
            }
            // Example: a dial request sets PENDING_OUTGOING, the call then fails with the UI not
            // yet showing, so the activity is started as a new outgoing call and shows the error.
            if (inCallState == InCallState.PENDING_OUTGOING && !isInCallUiShowing()) {
                /**
                 * Show the activity and display the "Service Unavailable" dialog
                 **/
                Log.verbose(this, "startOrFinishUi: Show error dialog, PENDING_OUTGOING -> OFFLINE");
                startInCallActivity(false, true);
                return newState;
            }
            return newState;
        }

        // From here on every state needs the activity in front; if it already is, there is nothing
        // to launch.
        if (isInCallUiShowing()) {
            Log.verbose(this, "startOrFinishUi: InCallUi is Showing. Do nothing");
            return newState;
        }

        boolean showCallUi = false;

        // The activity is started so the user can choose a phone account; the choice comes back
        // through onPhoneAccountSelected or dismissCallList.
        if (newState == InCallState.WAITING_FOR_ACCOUNT) {
            Log.verbose(this, "startOrFinishUi: WAITING_FOR_ACCOUNT");
            startInCallActivity(false, false);
            return newState;
        } else if (newState == InCallState.PENDING_OUTGOING) {
            /** Check if all sim accounts are disable, show a error message */
            Call call = callList.getPendingOutgoingCall();
            // A pending outgoing call normally waits for Telecom; the activity is started early
            // only when no account can place it, so the error can be shown.
            if (call != null && call.hasNoValidAccounts()) {
                Log.warning(this, "startOrFinishUi: Show error dialog, No Valid Accounts");
                startInCallActivity(false, true);
            }
            return newState;
        } else if (newState == InCallState.OUTGOING) {
            // An outgoing call with autoRedialCount above zero is a redial attempt; the activity
            // is not started for it, and onCallListChange may show TransparentActivity instead.
            boolean isAutoRedialing = false;
            Call outgoingCall = callList.getOutgoingCall();
            if (outgoingCall != null) {
                int autoRedialCount = outgoingCall.getAutoRedialCount();
                Log.verbose(this, "startOrFinishUi: autoRedialCount == " + autoRedialCount);
                if (autoRedialCount > 0) {
                    isAutoRedialing = true;
                }
            }
            if (isAutoRedialing) {
                return newState;
            } else {
                Log.verbose(this, "startOrFinishUi: OUTGOING");
                startInCallActivity(false, true);
            }
            return newState;
        }
        // Only the PENDING_OUTGOING to INCALL jump starts the activity here; other transitions
        // into INCALL with the UI hidden leave it hidden, and onCallAnswered starts it for
        // answered calls.
        if (newState == InCallState.INCALL) {
            if (inCallState == InCallState.PENDING_OUTGOING) {
                /** PENDING_OUTGOING -> INCALL skips OUTGOING, so the activity is started here. **/
                Log.verbose(this, "startOrFinishUi: Show error dialog, PENDING_OUTGOING -> INCALL");
                startInCallActivity(false, true);
            }
            return newState;
        } else if (newState == InCallState.INCOMING) {
            // showCallUi = true, if not permission granted, or heads-up notification is disabled
            if (!PermissionsUtil.hasPostNotificationsPermission(context)) {
                Log.verbose(this, "startOrFinishUi: Do not has POST_NOTIFICATIONS permission, show full screen");
                showCallUi = true;
            } else if (AsusUtils.isFirstApiLevelS
                    && SystemNotificationManager.Companion.isAnyAppActive()) {
                Log.verbose(this, "startOrFinishUi: Game Or FocusApp");
            } else if (!new InCallPreferences(context).isHeadsUpNotificationEnabled()) {
                Log.verbose(this, "startOrFinishUi: Heads-Up Notification is disable");
                showCallUi = true;
            }

            // Full screen is used when the app cannot post notifications or the user disabled
            // heads-up notifications; on a device whose first API level is S, an active game or
            // focus app keeps the incoming call in a notification. The permission check comes
            // first, so without the permission the full screen wins even over a game.
            if (!showCallUi) {
                return newState;
            }

            // With no usable activity, a plain start is enough; the remaining steps only handle an
            // activity that exists but is not in the foreground.
            if (!isActivityAlive()) {
                startInCallActivity(false, false);
                return newState;
            }

            // An existing activity cannot turn the screen on again, so it is finished and the old
            // state returned; its unregistration replays the call list and this branch then starts
            // a fresh activity.
            PowerManager powerManager = context.getSystemService(PowerManager.class);
            if (powerManager != null && !powerManager.isInteractive()) {
                Log.verbose(this, "startOrFinishUi: Activity is showing but screen off, restart for turning screen on");
                inCallActivity.finish();
                return inCallState;
            }
        }

        // Only an incoming call that needs the full screen, with a live activity in the background
        // and the screen on, reaches this line; starting again brings that activity to the front.
        startInCallActivity(false, false);
        return newState;
    }

    /**
     * True only for a registered activity that is neither finishing nor destroyed;
     * isInCallUiShowing also requires it to be in the foreground.
     */
    private boolean isActivityAlive() {
        return inCallActivity != null && !inCallActivity.isDestroyed() && !inCallActivity.isFinishing();
    }

    /**
     * Runs on the application executor, scheduled by onCallDisconnected after the notification
     * permission was revoked.
     */
    private void notifyFirstCallDisconnected() {
        CommunicateWithDialerHelper.notifyDialer(context, "incall_first_call_disconnected");
    }

    /**
     * Only on DSDA devices. The SIM is re-read for PENDING_OUTGOING, OUTGOING, and INCALL with an
     * active call; other states keep the last SIM. Example: an INCALL on SIM2 after SIM1 writes
     * last_activated=2 and stores SIM2, while a later NO_CALLS changes nothing. A type other than
     * SIM1 or SIM2 is stored without writing any parameter.
     */
    private void updateActiveAudioPhoneAccount(InCallState newState) {
        if (!AsusUtils.isDsdaDevice()) {
            return;
        }

        PhoneAccountType newPhoneAccount = activePhoneAccountType;
        if (newState == InCallState.PENDING_OUTGOING
                || newState == InCallState.OUTGOING
                || (newState == InCallState.INCALL && callList.hasActiveCall()))
        {
            newPhoneAccount = callList.getActivePhoneAccountType();
        }

        if (newPhoneAccount != activePhoneAccountType) {
            Log.verbose(this, "updateActiveAudioPhoneAccount, oldPhoneAccount=" + activePhoneAccountType
                    + ", newPhoneAccount=" + newPhoneAccount);
            AudioManager audioManager = context.getSystemService(AudioManager.class);
            if (newPhoneAccount == PhoneAccountType.SIM1) {
                audioManager.setParameters("last_activated=1");
            } else if (newPhoneAccount == PhoneAccountType.SIM2) {
                audioManager.setParameters("last_activated=2");
            }

            Log.verbose(this, "updateActiveAudioPhoneAccount, complete");
            activePhoneAccountType = newPhoneAccount;
        }
    }

    /**
     * Shared by registerActivity and unregisterActivity; a non-null argument registers, null
     * unregisters and then tries cleanup.
     */
    private void setInCallActivity(InCallActivity inCallActivity) {
        boolean updateListeners = true;
        boolean doCleanup = false;
        if (inCallActivity != null) {
            // The activity can be launched before setUp has run; setUp is then done here with the
            // application context, so the presenter never keeps an activity context.
            if (!initialized) {
                Log.warning(this, "Activity is started before InCallPresenter setUp");
                setUp(inCallActivity.getApplicationContext());
            }
            // Only the first activity replays the call list; a second or repeated registration
            // keeps updateListeners false and relies on the next call list event.
            if (this.inCallActivity == null) {
                Log.info(this, "UI Initialized");
                updateListeners = true;
            } else {
                updateListeners = false;
            }

            this.inCallActivity = inCallActivity;
            // Cached so setExcludeFromRecents can find this activity's task later.
            activityTaskId = inCallActivity.getTaskId();

            // Undoes the exclusion that hideInCallUiOrFinish set when the previous UI was hidden.
            setExcludeFromRecents(false);
            updateMultiWindowMode(inCallActivity.isInMultiWindowMode());
            // We invalidate all states, but if we are already in a call, we want to setup the
            // UI based off the current call state.
            if (inCallState == InCallState.NO_CALLS) {
                Log.info(this, "UI Initialized, but no calls left.  shut down.");
                hideInCallUiOrFinish(true /* finish */);
                return;
            } else {
                if (callList != null) {
                    callList.onInCallUiInitialized();
                }
            }
        } else {
            // multi-window mode is reported as off before the reference is dropped, so listeners
            // do not keep a stale value.
            Log.info(this, "UI Destroyed");
            updateMultiWindowMode(false);
            this.inCallActivity = null;
            doCleanup = true;
        }

        // Replays the current call list so the new UI gets the present state, or, on unregister,
        // so a state change held back by startOrFinishUi is applied now.
        if (updateListeners && callList != null) {
            onCallListChange(callList);
        }
        // Runs after the replay, so cleanup sees the state that replay produced.
        if (doCleanup) {
            attemptCleanup();
        }
    }

    /**
     * Collects only the missing permissions among READ_CONTACTS and READ_PHONE_STATE, and when at
     * least one is missing asks for them through a notification instead of a dialog.
     */
    private void maybeRequestPermissions() {
        if (context == null) {
            Log.warning(this, "maybeRequestPermissions: mContext=null");
            return;
        }

        boolean hasReadContacts = PermissionsUtil.hasReadContactsPermission(context);
        boolean hasReadPhoneState = PermissionsUtil.hasReadPhoneStatePermission(context);
        Log.verbose(this, "maybeRequestPermissions: ReadContacts:" + hasReadContacts);
        Log.verbose(this, "maybeRequestPermissions: ReadPhoneState:" + hasReadPhoneState);

        ArrayList<String> permissionsList = new ArrayList<>();

        if (!hasReadContacts)
            permissionsList.add(Manifest.permission.READ_CONTACTS);
        if (!hasReadPhoneState)
            permissionsList.add(Manifest.permission.READ_PHONE_STATE);

        if (!permissionsList.isEmpty()) {
            String[] permissions = new String[permissionsList.size()];
            permissionsList.toArray(permissions);

            requestPermissions(permissions);
        }
    }

    /**
     * Silently does nothing before setUp or after cleanup, when no context is held.
     */
    public void requestPermissions(String[] permissions) {
        if (context != null) {
            RequestPermissionManager.getInstance()
                    .showRequestPermissionsNotification(context, permissions);
        }
    }

    /**
     * Only the default display is forced, and only when docked in a car or desk dock; otherwise
     * the options keep the system's display choice.
     */
    private void configureDockDisplay(Context context, ActivityOptions options) {
        DockState dockState = new DockState(context);
        boolean isCarMode = dockState.isCarDock() || dockState.isDeskDock();

        if (isCarMode) {
            options.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
        }
    }

    /**
     * Cleanup needs all five conditions at once: no activity, no dismissal in progress, NO_CALLS,
     * no live call in the CallList singleton, and a completed setUp. The singleton is asked
     * because the callList field may already be null.
     */
    private void attemptCleanup() {
        boolean shouldCleanup = (inCallActivity == null &&
                !dismissingUi &&
                inCallState == InCallState.NO_CALLS &&
                !CallList.getInstance().hasLiveCall() &&
                initialized);

        Log.info(this, "attemptCleanup? " + shouldCleanup);

        if (shouldCleanup) {
            // Six listener collections are emptied here; the system configuration and incoming
            // call event listeners stay registered across sessions.
            changingConfigurations = false;

            inCallStateListeners.clear();
            callAddedListeners.clear();
            canAddCallListeners.clear();
            inCallEventListeners.clear();
            inCallUiListeners.clear();
            fingerprintEventListeners.clear();

            // Unregistering from both lists first stops further call events from reaching a
            // presenter that is being released.
            if (callList != null) {
                callList.removeListener(this);
                callList = null;
            }

            if (externalCallList != null) {
                externalCallList.removeListener(this);
                externalCallList = null;
            }

            incomingCallController.tearDown();

            if (callGuardManager != null) {
                callGuardManager.cleanUp();
                callGuardManager = null;
            }

            AsusCallRecordingManager.getInstance().release();
            AsusAutoRedialManager.getInstance().tearDown();

            // Plugins are torn down in the order setUp added them, then the list is emptied so the
            // next setUp builds fresh instances.
            for (InCallPlugin inCallPlugin : inCallPlugins) {
                Log.verbose(this, "attemptCleanup " + inCallPlugin);
                inCallPlugin.onTearDown();
            }

            inCallPlugins.clear();

            // The next session probes the vibrator again with its own context.
            vibratorTech = null;

            // The contact cache is cleared while context is still set, since getInstance takes it;
            // context is dropped only afterwards.
            ContactInfoCache.getInstance(context).clearCache();

            AsusAsyncLoadLocationTask.clearCache();
            AsusInCallAsyncTaskManager.cancelAllTasks();

            // From here getContext returns null and most public methods that use context or
            // callList must not be called until setUp runs again.
            context = null;

            this.inCallActivity = null;

            initialized = false;

            Log.debug(this, "Finished InCallPresenter.CleanUp");
        }
    }

    /**
     * Hiding uses the activity's own animated finish; hideInCallUiOrFinish(true) is used where an
     * immediate finish is wanted.
     */
    private void hideInCallUi() {
        hideInCallUiOrFinish( /* finish= */ false);
    }

    /**
     * Hides or finishes the in-call UI.
     *
     * @param finish If true, finishes the activity; otherwise hides it.
     */
    private void hideInCallUiOrFinish(boolean finish) {
        // The task is excluded from recents even when there is no live activity to finish, so an
        // ended call does not linger in the recents list.
        setExcludeFromRecents(true);

        boolean doHide = (inCallActivity != null && isActivityAlive());

        Log.info(this, "Hide in call UI: " + doHide);

        if (doHide) {
            if (finish) {
                inCallActivity.finish();
            } else {
                inCallActivity.finishAfterAnimation2();
            }
        }
    }

    /**
     * Called only by setFullScreen, after it has confirmed the value really changed.
     */
    private void notifyFullScreenChanged(boolean fullScreen) {
        for (InCallEventListener listener : inCallEventListeners) {
            listener.onFullScreenChanged(fullScreen);
        }
    }

    /**
     * A real call has arrived, so the pending-outgoing flag is cleared and any missing permissions
     * are requested.
     */
    private void prepareForNewCall() {
        setBoundAndWaitingForOutgoingCall(false, null);
        maybeRequestPermissions();
    }

    /**
     * Needs setUp to have run, since callList is used directly; without a call awaiting an upgrade
     * response nothing happens.
     */
    public void rejectActiveVideoUpgrade() {
        Call call = callList.getVideoUpgradeRequestCall();
        if (call != null) {
            call.getVideoTech().declineUpgradeRequest();
        }
    }

    public void notifyFingerprintFailed() {
        for (FingerprintEventListener listener : fingerprintEventListeners) {
            listener.onFingerprintFailed();
        }
    }

    /**
     * true lets the screen time out by clearing FLAG_KEEP_SCREEN_ON, false keeps the screen on;
     * without an activity only an error is logged.
     */
    public void setScreenTimeoutEnabled(boolean value) {
        Log.verbose(this, "enableScreenTimeout: value=" + value);
        if (inCallActivity == null) {
            Log.e(this, "enableScreenTimeout: InCallActivity is null.");
            return;
        }

        final Window window = inCallActivity.getWindow();
        if (value) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void notifyFingerprintIgnore() {
        for (FingerprintEventListener listener : fingerprintEventListeners) {
            listener.onFingerprintIgnore();
        }
    }

    public InCallActivity getInCallActivity() {
        return inCallActivity;
    }

    /** The context given to setUp, or null before setUp and after cleanup. */
    public Context getContext() {
        return context;
    }

    /** The call guard lookups of the calls, or null before setUp and after cleanup. */
    public CallGuardManager getCallGuardManager() {
        return callGuardManager;
    }

    /**
     * The account selection was dismissed without a choice: the call waiting for an account is
     * ended.
     */
    public void dismissCallList() {
        // Ends only the call that is waiting for an account; other calls are not touched.
        if (callList != null) {
            Call call = callList.getWaitingForAccountCall();
            if (call != null) {
                call.disconnect(true);
            }
        }
    }

    /**
     * Answers the incoming call after a long tap.
     */
    void triggerIncomingCallLongTap() {
        // Acts only while the state is INCOMING, and answers through the controller with its
        // current answer video state, tagged as a long-tap action.
        if (getInCallState().isIncoming()) {
            InCallPresenter.getInstance().getIncomingCallController().answerIncomingCall(
                    incomingCallController.getAnswerVideoState(),
                    IncomingCallController.ActionSource.LONG_TAP,
                    false);
        }
    }

    /**
     * The flag chooses a custom enter and exit animation; startInCallActivity passes its
     * newOutgoingCall value here. Without it, a UI already in front yields null, which
     * startActivity accepts as no options.
     */
    public Bundle createTransitionOptions(Context context, boolean showDialpad) {
        // Tell the window manager what to animate when the activity has just been started.
        ActivityOptions options;
        if (showDialpad) {
            options = ActivityOptions.makeCustomAnimation(context,
                    R.anim.incall_activity_enter, R.anim.other_activity_exit);
        } else {
            if (isInCallUiShowing()) {
                /**
                 * If the InCallUi has been started. The Activity should not start again.
                 **/
                return null;
            }

            options = ActivityOptions.makeBasic();
        }

        /**
         * Launch InCallActivity on the default display when docked.
         **/
        if (!isInCallUiShowing()) {
            configureDockDisplay(context, options);
        }

        return options.toBundle();
    }

    public void notifyFingerprintSucceeded() {
        for (FingerprintEventListener listener : fingerprintEventListeners) {
            listener.onFingerprintSucceeded();
        }
    }

    /**
     * The tracker is owned by InCallApplication, so it works even before setUp.
     */
    public AnalyticsTracker getAnalyticsTracker() {
        return InCallApplication.Companion.getAnalyticsTracker();
    }

    /**
     * Fans the event out to every InCallUiListener through their default-method interface.
     */
    void notifyScreenSizeChanged() {
        Log.verbose(this, "onScreenSizeChanged");
        inCallUiListeners.forEach(InCallUiListener::onScreenSizeChanged);
    }

    /**
     * While set, attemptCleanup is blocked, so the presenter keeps its state while the UI is on
     * its way out.
     */
    public void beginUiDismissal() {
        dismissingUi = true;
    }

    @Override
    public void onCallListChange(CallList callList) {
        // Central state update: derive the state, let startOrFinishUi adjust it, store it, refresh
        // the UI and audio, notify listeners, then handle outgoing calls without an account and
        // keyguard. The order matters because listeners and updateUi read the stored inCallState.
        InCallState newState = callList.getInCallState();
        InCallState oldState = inCallState;

        // Only on a real transition into NO_CALLS does the call list get a chance to retry on
        // another phone account; the state is then read again, since the retry may have produced a
        // call.
        if (oldState != newState && newState == InCallState.NO_CALLS) {
            Log.verbose(this, "onCallListChange: newState is NO_CALLS, try another PhoneAccount");

            callList.tryAnotherPhoneAccount();
            newState = callList.getInCallState();
        }

        // A dial request is pending but Telecom has not added the call yet, so the UI stays in
        // PENDING_OUTGOING instead of closing.
        if (newState == InCallState.NO_CALLS && waitingForOutgoingCall) {
            newState = InCallState.PENDING_OUTGOING;
        }

        // May return the old state, in which case oldState and newState are equal from here on and
        // the change waits for a later call.
        newState = startOrFinishUi(newState);

        Log.info(this, "Phone switching state: " + oldState + " -> " + newState);
        inCallState = newState;

        /** Update a Ui if necessary. */
        updateUi();

        /** Update the active Phone Account. */
        updateActiveAudioPhoneAccount(newState);

        // Any recording still running ends when no calls are left.
        if (newState == InCallState.NO_CALLS) {
            AsusCallRecordingManager.getInstance().stopCallRecording();
        }

        // Listeners receive the adopted state, which can equal oldState when startOrFinishUi held
        // the change back.
        for (InCallStateListener listener : inCallStateListeners) {
            Log.debug(this, "Notify " + listener + " of state " + inCallState.toString());
            listener.onCallStateChanged(oldState, inCallState, callList);
        }

        /**
         * Disconnect an outgoing call that has no valid account.
         **/
        if (newState == InCallState.PENDING_OUTGOING || newState == InCallState.OUTGOING) {
            // The pending outgoing call is checked first, then the dialing one; such a call is
            // disconnected only while the activity is alive, so the UI started for the error
            // exists first.
            Call outgoingCall = this.callList.getPendingOutgoingCall();
            if (outgoingCall == null) {
                outgoingCall = this.callList.getOutgoingCall();
            }

            if (outgoingCall != null && outgoingCall.hasNoValidAccounts()) {
                /** Disconnect it. */
                if (isActivityAlive()) {
                    Log.warning(this, "onCallListChange: Outgoing call without valid account, disconnect it. call=" + outgoingCall);
                    outgoingCall.disconnect(false);
                }
            }
        }

        // With the UI hidden there is no activity to update; the only action is showing
        // TransparentActivity when a call goes from PENDING_OUTGOING to OUTGOING, auto redial is
        // on, and the call was not ended locally.
        if (!isInCallUiShowing()) {
            /** When an outgoing call may be auto redialed, bring up TransparentActivity. */
            if (oldState == InCallState.PENDING_OUTGOING
                    && newState == InCallState.OUTGOING) {
                Call call = callList.getOutgoingCall();
                boolean isAutoRedialEnabled = (call != null) &&
                        (AsusAutoRedialManager.getInstance().isEnabled()) &&
                        (call.getDisconnectCause().getCode() != DisconnectCause.LOCAL);
                if (isAutoRedialEnabled) {
                    showTransparentActivity2();
                }
            }
            return;
        }

        // A foreground UI with an active, held or dialing call gets the keyguard dismissed when it
        // is not secure.
        boolean hasActiveCall = callList.getActiveOrBackgroundCall() != null
                || callList.getOutgoingCall() != null;
        if (hasActiveCall) {
            inCallActivity.dismissKeyguardIfInsecure();
        }
    }

    /**
     * Clears both the pending-outgoing flag and the dismissal block, so a following
     * onCallListChange may close the UI and allow cleanup.
     */
    public void cancelUiDismissal() {
        setBoundAndWaitingForOutgoingCall(false, null);
        dismissingUi = false;
    }

    @Override
    public void onSessionModificationStateChange2(Call call) {
        Log.debug(this, "onSessionModificationStateChange(): newState = " +
                call.getVideoTech().getSessionModificationState());

        if (inCallActivity != null) {
            updateUi();
        }
    }

    /**
     * Fans out to the listeners that attemptCleanup leaves registered.
     */
    public void notifySystemConfigurationChanged() {
        for (SystemConfigurationListener listener : systemConfigurationListeners) {
            listener.onSystemConfigurationChanged();
        }
    }

    @Override
    public void onCallDead(Call call) {
        Log.debug(this, "onCallDead: call = " + call);
        Log.debug(this, "onCallDead: " + call.getLogState());
    }

    /**
     * Callbacks from an activity other than the registered one are ignored. When the UI stops
     * showing, the configuration-change flag is refreshed first, so listeners can tell a rotation
     * from a real hide through isChangingConfigurations.
     */
    public void onUiShowing2(InCallActivity p_inCallActivity, boolean showing) {
        Log.verbose(this, "onUiShowing: showing == " + showing);

        if (inCallActivity != null && inCallActivity != p_inCallActivity) {
            Log.warning(this, "onUiShowing(): a second activity started, return");
            return;
        }

        if (!showing) {
            updateIsChangingConfigurations();
        }

        for (InCallUiListener listener : inCallUiListeners) {
            listener.onInCallUiShowingChanged(showing);
        }
    }

    /**
     * Created under the instance lock with whatever context is held at first use; it stays for the
     * rest of the process.
     */
    public InCallCameraManager getInCallCameraManager() {
        synchronized (this) {
            if (inCallCameraManager == null) {
                inCallCameraManager = new InCallCameraManager(context);
            }
            return inCallCameraManager;
        }
    }

    /**
     * Tells UI listeners whether the local video preview surface is visible.
     */
    void notifyPreviewSurfaceChanged(boolean visible) {
        for (InCallUiListener listener : inCallUiListeners) {
            listener.onPreviewSurfaceChanged(visible);
        }
    }

    @Override   // CallList.Listener
    public void onIncomingCall(Call call) {
        getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.NEW_CALL_INCOMING);
        if (isInCallUiShowing()) {
            call.getLogState().inCallUiShown = true;
        }
        prepareForNewCall();

        callAddedListeners.forEach(listener -> notifyIncomingCallAdded(call, listener));
    }

    /**
     * Ignored without an id or before setUp; the call is pulled only if the external list knows it
     * and it supports pulling.
     */
    public void pullExternalCall(String callId) {
        if (callId == null || externalCallList == null) {
            return;
        }

        Call externalCall = externalCallList.findCallById(callId);
        Log.verbose(this, "pullExternalCall + " + externalCall);

        if (externalCall != null && externalCall.canPullExternal()) {
            externalCall.pullExternalCall();
        }
    }

    @Override   // CallList.Listener
    public void onOutgoingCall(Call call) {
        getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.NEW_CALL_OUTGOING);
        prepareForNewCall();

        callAddedListeners.forEach(listener -> notifyOutgoingCallAdded(call, listener));
    }

    public void removeCallAddedListener(CallAddedListener listener) {
        if (listener != null) {
            callAddedListeners.remove(listener);
        }
    }

    /**
     * Uses the context stored by setUp, so the intent targets the in-call activity of this
     * application.
     */
    public Intent getInCallIntent(boolean showDialpad, boolean newOutgoingCall) {
        return createInCallIntent(context, showDialpad, newOutgoingCall);
    }

    @Override   // CallList.Listener
    public void onCallSessionError(Call call, String message) {
        if (isActivityAlive()) {
            inCallActivity.showPostCharWaitDialog(call.getCallId(), message);
        }
    }

    public void removeCanAddCallListener(CanAddCallListener listener) {
        if (listener != null) {
            canAddCallListeners.remove(listener);
        }
    }

    /**
     * Unlike most remove methods there is no null check, so null reaches the concurrent set and
     * throws NullPointerException.
     */
    public void removeFingerprintEventListener(FingerprintEventListener listener) {
        fingerprintEventListeners.remove(listener);
    }

    /**
     * Returns the current InCallState.
     */
    public InCallState getInCallState() {
        return inCallState;
    }

    public void removeInCallEventListener(InCallEventListener listener) {
        if (listener != null) {
            inCallEventListeners.remove(listener);
        }
    }

    /**
     * The same controller instance is returned before and after setUp.
     */
    public IncomingCallController getIncomingCallController() {
        return incomingCallController;
    }

    public void removeInCallUiListener(InCallUiListener listener) {
        inCallUiListeners.remove(listener);
    }

    public void removeIncomingCallEventListener(IncomingCallEventListener listener) {
        if (listener != null) {
            incomingCallEventListeners.remove(listener);
        }
    }

    @Override
    public void onCallMadeExternal(Call call) {
        externalCallList.addCall(context, call.getTelecomCall());
    }

    @Override
    public void onExternalCallDetached(Call call) {
        callList.onCallAdded(context, call.getTelecomCall());
    }

    public void removeInCallStateListener(InCallStateListener listener) {
        if (listener != null) {
            inCallStateListeners.remove(listener);
        }
    }

    public void removeSystemConfigurationListener(SystemConfigurationListener listener) {
        if (listener != null) {
            systemConfigurationListeners.remove(listener);
        }
    }

    /**
     * Called when the activity is in its onCreate phase.
     *
     * @param inCallActivity The instance of the new activity
     */
    public void registerActivity(InCallActivity inCallActivity) {
        if (inCallActivity == null) {
            throw new IllegalArgumentException("registerActivity cannot be called with null");
        }

        if (this.inCallActivity != null && this.inCallActivity != inCallActivity) {
            Log.warning(this, "Setting a second activity before destroying the first.");
        }

        setInCallActivity(inCallActivity);
    }

    @Override
    public void onCallDisconnected(Call call) {
        if (call.getLogState().viewShown) {
            getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.SHOW_VIEW);

            if (call.getLogState().changedToFullScreen) {
                getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.CHANGE_TO_FULL_SCREEN);
            }
        } else {
            if (call.getLogState().floatingClicked) {
                getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.CLICK_FLOATING);
            }

            if (call.getLogState().fullScreenEvoked) {
                getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.EVOKE_FULL_SCREEN);
            }
        }

        if (call.getLogState().speakerActivated) {
            getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.BUTTON_CLICKED_SPEAKER_ACTIVE);
        }

        if (call.getLogState().speakerDeactivated) {
            getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.BUTTON_CLICKED_SPEAKER_INACTIVE);
        }

        AudioModeProvider audioProvider = AudioModeProvider.getInstance();

        // Only the first active route in the order earpiece, speaker, wired headset, Bluetooth is
        // counted.
        if (audioProvider.isRouteActive(CallAudioState.ROUTE_EARPIECE)) {
            getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.CALL_DISCONNECTED_ROUTE_EARPIECE);
        } else if (audioProvider.isRouteActive(CallAudioState.ROUTE_SPEAKER)) {
            getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.CALL_DISCONNECTED_ROUTE_SPEAKER);
        } else if (audioProvider.isRouteActive(CallAudioState.ROUTE_WIRED_HEADSET)) {
            getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.CALL_DISCONNECTED_ROUTE_WIRED_HEADSET);
        } else if (audioProvider.isRouteActive(CallAudioState.ROUTE_BLUETOOTH)) {
            getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.CALL_DISCONNECTED_ROUTE_BLUETOOTH);
        }

        // Dock type is filled only while a context is held; the audio route is always stored.
        if (context != null) {
            DockState dockState = new DockState(context);
            call.getLogState().dockType = dockState.getCurrentDockState();
        }

        call.getLogState().audioRoute = AudioModeProvider.getInstance().getAudioRoute();

        // The default hang-up action is set only when none was recorded, so a value written
        // earlier by hangUpOngoingCall is kept.
        int cause = call.getDisconnectCause().getCode();
        if ((cause == DisconnectCause.LOCAL || cause == DisconnectCause.REJECTED)
                && call.getLogState().hangupAction == 0) {
            call.getLogState().hangupAction = 7;
        }

        // Four recording outcomes are told apart: auto recording on or off at the start, and
        // whether recording is still running now; with auto recording off and nothing running,
        // recordingUsed separates manual use from no recording at all.
        if (call.getLogState().autoRecordingOn) {
            if (AsusCallRecordingManager.getInstance().isRecording()) {
                getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.CALL_RECORDING_AUTO_ON_END_ON);
            } else {
                getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.CALL_RECORDING_AUTO_ON_END_OFF);
            }
        } else {
            if (AsusCallRecordingManager.getInstance().isRecording()) {
                getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.CALL_RECORDING_AUTO_OFF_END_ON);
            } else {
                if (call.getLogState().recordingUsed) {
                    getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.CALL_RECORDING_AUTO_OFF_END_OFF);
                } else {
                    getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.CALL_RECORDING_OFF);
                }
            }
        }

        if (call.wasIncomingCall()) {
            String logData = call.getLogState().toLogString();
            Bundle params = new Bundle();
            params.putString("log", logData);
            getInstance().getAnalyticsTracker().hitEvent(AnalyticsTracker.Event.END_CALL_INCOMING, params);
            Log.debug(this, "onCallDisconnected: incoming call analytic log = " + logData);
        }

        // The check runs on every disconnect so the stored permission stays current; the
        // notification to the dialer runs off this thread.
        if (shouldAskDialerPostNotification()) {
            InCallApplication.Companion.getExecutor().execute(this::notifyFirstCallDisconnected);
        }
    }

    /**
     * Created on first use and reused until cleanupSurfaces releases it.
     */
    VideoSurfaceTexture getLocalVideoSurface() {
        if (localVideoSurface == null) {
            localVideoSurface = VideoSurfaceBindings.createLocalVideoSurfaceTexture();
        }

        return localVideoSurface;
    }

    /**
     * Same lazy pattern as the local surface, so both getters return the same surface until
     * cleanupSurfaces runs.
     */
    VideoSurfaceTexture getRemoteVideoSurface() {
        if (remoteVideoSurface == null) {
            remoteVideoSurface = VideoSurfaceBindings.createRemoteVideoSurfaceTexture();
        }
        return remoteVideoSurface;
    }

    /**
     * A request is overridden while the dialpad is visible, and listeners hear only real changes.
     * Example: dialpad shown, request true becomes false; if fullScreen is already false, nothing
     * is sent.
     */
    public void setFullScreen(boolean isFullScreen) {
        Log.verbose(this, "setFullScreen = " + isFullScreen);
        // Fullscreen is overridden to false while the dialpad is shown.
        boolean newFullScreenValue = isFullScreen;
        if (isDialpadShown()) {
            newFullScreenValue = false;
            Log.verbose(this, "setFullScreen overridden as dialpad is shown = " + false);
        }

        if (this.fullScreen == newFullScreenValue) {
            Log.verbose(this, "setFullScreen ignored as already in that state.");
            return;
        }

        this.fullScreen = newFullScreenValue;
        notifyFullScreenChanged(newFullScreenValue);
    }

    @Override   // CallList.Listener
    public void onCallAnswered(Call call) {
        int secToCall = (int) (System.currentTimeMillis() - call.getCreationTimeMillis()) / 1000;

        ThemePack.Resolver themeResolver = new ThemeSettings(context).getPack().createResolver(context);

        if (new InCallPreferences(context).isIncomingCallAnimationEnabled() && themeResolver.hasBackgroundVideo()) {
            AnalyticsTracker.Event event = AnalyticsTracker.Event.TIME_BEFORE_ANSWER;
            String action;
            // Buckets: up to 15 seconds report the exact number, then 16-20, 21-25, 26-30 and >30.
            // Example: 17,400 ms gives 17 and the action "16-20"; 31,000 ms gives 31 and ">30".
            if (secToCall <= 15) {
                action = String.valueOf(secToCall);
            } else if (secToCall < 21) {
                action = "16-20";
            } else if (secToCall < 26) {
                action = "21-25";
            } else if (secToCall < 31) {
                action = "26-30";
            } else {
                action = ">30";
            }

            event.setAction(action);
            getInstance().getAnalyticsTracker().trackEvent(event);
        }

        // An answered call whose UI is hidden gets the activity started, unless another app is
        // marked active, in which case the call stays in its notification.
        if (isInCallUiShowing()) {
            return;
        }

        if (SystemNotificationManager.Companion.isAnyAppActive()) {
            return;
        }

        Log.verbose(this, "onCallAnswered: A call is just answered but activity is not started, start it.");
        startInCallActivity(false, false);
    }

    /**
     * Only affects a registered activity; without one an error is logged and nothing changes.
     */
    public void setInCallAllowsOrientationChange(boolean value) {
        if (inCallActivity == null) {
            Log.e(this, "setInCallAllowsOrientationChange: InCallActivity is null.");
            return;
        }

        inCallActivity.setAllowOrientationChange(value);
    }

    /**
     * Listeners are only notified on a real change, so repeated registrations in the same mode
     * stay silent.
     */
    void updateMultiWindowMode(boolean isMultiWindowMode) {
        if (multiWindowMode != isMultiWindowMode) {
            multiWindowMode = isMultiWindowMode;
            for (InCallUiListener listener : inCallUiListeners) {
                listener.onMultiWindowModeChanged(isMultiWindowMode);
            }
        }
    }

    public UiStateManager getUiStateManager() {
        return uiStateManager;
    }

    /**
     * Reset to false first, so with no activity the result is false rather than a stale value.
     */
    void updateIsChangingConfigurations() {
        changingConfigurations = false;
        if (inCallActivity != null) {
            changingConfigurations = inCallActivity.isChangingConfigurations();
        }
        Log.verbose(this, "updateIsChangingConfigurations = " + changingConfigurations);
    }

    /**
     * Only the registered instance may unregister; unregistering runs setInCallActivity(null),
     * which replays the call list and tries cleanup.
     */
    public void unregisterActivity(InCallActivity inCallActivity) {
        if (inCallActivity == null) {
            throw new IllegalArgumentException("unregisterActivity cannot be called with null");
        }

        if (this.inCallActivity == null) {
            Log.info(this, "No InCallActivity currently set, no need to unset.");
            return;
        } else if (this.inCallActivity != inCallActivity) {
            Log.warning(this,
                    "Second instance of InCallActivity is trying to "
                            + "unregister when another instance is active. Ignoring.");
            return;
        }
        setInCallActivity(null);
    }

    /**
     * Created on first use, which setUp causes when it adds the manager as a plugin; cleanup
     * leaves it, so later sessions reuse the same manager.
     */
    public AsusTranslationManager getTranslationManager() {
        if (translationManager == null) {
            translationManager = new AsusTranslationManager(context);
        }
        return translationManager;
    }

    /**
     * Adds a listener to listen to incoming and outgoing call events.
     */
    public void addCallAddedListener(CallAddedListener listener) {
        // No duplicate check, since this collection is a list.
        callAddedListeners.add(listener);
    }

    /**
     * Adds a listener to changes to the InCallState
     *
     * @param listener
     */
    public void addInCallStateListener(InCallStateListener listener) {
        // A listener already present is not added twice; it is cleared by attemptCleanup.
        inCallStateListeners.add(listener);
    }

    /**
     * Adds a listener for incoming call events.
     *
     * @param listener The listener.
     */
    public void addIncomingCallEventListener(IncomingCallEventListener listener) {
        // attemptCleanup does not clear this set, so a listener stays until removed.
        incomingCallEventListeners.add(listener);
    }

    /**
     * Listeners here are cleared by attemptCleanup along with the other session listeners.
     */
    public void addCanAddCallListener(CanAddCallListener listener) {
        canAddCallListeners.add(listener);
    }

    public void addFingerprintEventListener(FingerprintEventListener listener) {
        fingerprintEventListeners.add(listener);
    }

    public void addInCallEventListener(InCallEventListener listener) {
        inCallEventListeners.add(listener);
    }

    public void addInCallUiListener(InCallUiListener listener) {
        inCallUiListeners.add(listener);
    }

    /**
     * Adds a listener to changes to changes to system configuration.
     * @param listener The listener.
     */
    public void addSystemConfigurationListener(SystemConfigurationListener listener) {
        // attemptCleanup does not clear this set, so these listeners outlive a session.
        systemConfigurationListeners.add(listener);
    }

    /**
     * The presenter never raises this event itself; notifyIncomingCallEvent forwards it from its
     * caller.
     */
    public void notifyIncomingCallEvent() {
        for (IncomingCallEventListener listener : incomingCallEventListeners) {
            listener.onIncomingCallEvent();
        }
    }

    /**
     * Passed straight to the in-call event listeners, which are cleared at cleanup.
     */
    public void notifyInCallEvent(boolean isInCall, boolean isDocked) {
        for (InCallEventListener listener : inCallEventListeners) {
            listener.onInCallEvent(isInCall, isDocked);
        }
    }

    /**
     * Each call is forwarded unchanged; no comparison with a previous value is made.
     */
    public void notifyCanAddCallChanged(boolean canAddCall) {
        for (CanAddCallListener listener : canAddCallListeners) {
            listener.onCanAddCallChanged(canAddCall);
        }
    }

    /**
     * Returns the first supported VibratorTech, or an empty one.
     *
     * @return VibratorTech
     **/
    public VibratorTech getVibratorTech() {
        // Before setUp a fresh empty vibrator is returned and not cached, so the real probe still
        // happens once setUp has run.
        if (!initialized) {
            Log.warning(this, "Get Vibrator when InCallPresenter is not initialized");
            return new EmptyVibratorTech();
        }

        if (vibratorTech != null) {
            return vibratorTech;
        }

        // Probed in this order and the first supported one wins and is cached; the default is
        // last, so it is used only when neither of the others is supported.
        VibratorTech[] alives = new VibratorTech[]{
                new AwinicVibratorTech(context),
                new ImmersionVibratorTech(context),
                new DefaultVibratorTech(context)
        };

        for (VibratorTech vibratorTech : alives) {
            if (vibratorTech.isSupported()) {
                Log.verbose(this, "VibratorTech is " + vibratorTech);
                this.vibratorTech = vibratorTech;
                return vibratorTech;
            }
        }

        Log.verbose(this, "VibratorTech is Empty");
        this.vibratorTech = new EmptyVibratorTech();

        // After the loop the local variable is out of scope, so this returns the field just set to
        // the empty implementation.
        return vibratorTech;
    }

    /**
     * Set up the state of the presenter. Does nothing if it is already initialized.
     *
     * @param context The activity context.
     */
    public void setUp(Context context) {
        // initialized is set before any other work, so a nested call, such as setInCallActivity
        // during this setup, returns at once.
        if (initialized) {
            Log.warning(this, "InCallPresenter is already initialized, skip setUp");
            return;
        }

        Log.beginTrace(this, "setUp");

        initialized = true;

        /** Apply the common resource theme. */
        this.context = context;
        // The stored context gets the shared resource theme before any plugin or manager is built
        // with it.
        this.context.setTheme(AsusResxUtils.getThemeResId(this.context));

        incomingCallController.setUp(this.context);

        callList = CallList.getInstance();
        externalCallList = ExternalCallList.getInstance();

        // From here the presenter receives call list events, so onCallListChange can run before
        // the plugins below exist.
        callList.addListener(this);
        externalCallList.addListener(this);

        // Initialize the call recording manager
        AsusCallRecordingManager asusCallRecordingManager = AsusCallRecordingManager.getInstance();
        asusCallRecordingManager.init(this.context);

        final AsusAutoRedialManager asusAutoRedialManager = AsusAutoRedialManager.getInstance();
        asusAutoRedialManager.setUp(this.context);

        callGuardManager = new CallGuardManager(this.context);

        ContactInfoCache contactInfoCache = ContactInfoCache.getInstance(this.context);
        AudioModeProvider audioModeProvider = AudioModeProvider.getInstance();

        // Plugins are created in a fixed order and onSetUp runs in that same order; attemptCleanup
        // tears them down in that order too.
        inCallPlugins.add(new FingerprintAnswerManager(this.context, this));
        inCallPlugins.add(new VideoPauseController(this));
        inCallPlugins.add(new StatusBarNotifier(this.context, contactInfoCache, audioModeProvider));
        inCallPlugins.add(new ExternalCallNotifier(this.context, contactInfoCache));
        inCallPlugins.add(mProximitySensor = new ProximitySensor(this.context, audioModeProvider));
        inCallPlugins.add(new LogStateManager(this.context, this, audioModeProvider, asusCallRecordingManager));
        inCallPlugins.add(new AutoDisplayDialpadManager(this.context, this));
        inCallPlugins.add(new AutoCallRecordingManager(context, this, asusCallRecordingManager));
        inCallPlugins.add(new SystemUINotifier(context, this));
        inCallPlugins.add(new KeyLockManager(context, this));
        inCallPlugins.add(new FlipCoverNotifier(context, this));
        inCallPlugins.add(new AutoLaunchManager(context, this));
        inCallPlugins.add(new CallingTimeAlertManager(context, this));
        inCallPlugins.add(new GameGenieManager(context, this));
        inCallPlugins.add(new SystemNotificationManager(context, this));
        // The UI state manager and translation manager outlive cleanup, so the same instances are
        // set up again in each session.
        inCallPlugins.add(getUiStateManager());
        inCallPlugins.add(getTranslationManager());

        for (InCallPlugin plugin : inCallPlugins) {
            plugin.onSetUp();
        }

        Log.endTrace();
    }

    /**
     * Clears the call list and calls {@link #attemptCleanup} to clean up if possible.
     */
    public void tearDown() {
        Log.debug(this, "tearDown");
        // The singleton is used, since callList is already null when cleanup ran before the unbind.
        CallList.getInstance().clearCalls();
        attemptCleanup();
    }

    /**
     * Sets the phone account of the call waiting for an account.
     */
    public void onPhoneAccountSelected(PhoneAccountHandle handle, boolean setDefault) {
        // Ignored before setUp or when no call is waiting for an account.
        if (callList != null) {
            Call call = callList.getWaitingForAccountCall();
            if (call != null) {
                call.selectPhoneAccount(handle, setDefault);
            }
        }
    }

    /**
     * Handles the call key: answers, merges, swaps or unholds a call.
     */
    public boolean handleCallKey() {
        // Priority: answer a ringing call, else merge, else swap a conference on the active call,
        // else unhold a held call. It returns true in every case, even when nothing was done.
        // Example: an active call that can neither merge nor swap, plus a held call, leads to
        // unhold.
        Log.verbose(this, "handleCallKey");
        Call incomingCall = callList.getIncomingCall();
        Log.verbose(this, "incomingCall: " + incomingCall);
        if (incomingCall != null) {
            incomingCall.answer(getIncomingCallController().getAnswerVideoState());
            return true;
        }

        Call activeCall = callList.getActiveCall();
        if (activeCall != null) {
            boolean canMerge = activeCall.canMerge();
            boolean canSwap = activeCall.canSwapConference();
            Log.verbose(this, "activeCall: " + activeCall + ", canMerge: " + canMerge + ", canSwap: " + canSwap);
            if (canMerge) {
                activeCall.merge();
                return true;
            }
            if (canSwap) {
                activeCall.swapConference();
                return true;
            }
        }

        Call heldCall = callList.getBackgroundCall();
        Log.verbose(this, "heldCall: " + heldCall);
        if (heldCall != null) {
            heldCall.unhold();
        }
        return true;
    }

    /**
     * Hangs up the outgoing call, or else the active or background call.
     */
    public void hangUpOngoingCall(IncomingCallController.ActionSource source) {
        // The dialing call wins over an active or held one; nothing happens when none exists.
        Call call = callList.getOutgoingCall();
        if (call == null) {
            call = callList.getActiveOrBackgroundCall();
        }

        if (call != null) {
            // Only the floating UI and notification sources record a hang-up action here; other
            // sources leave it at its current value, which onCallDisconnected may fill in later.
            if (source == IncomingCallController.ActionSource.FLOATING_UI) {
                getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.HANG_UP_BY_GAME_GENIE);
                call.getLogState().hangupAction = 5;
            } else if (source == IncomingCallController.ActionSource.NOTIFICATION) {
                call.getLogState().hangupAction = 2;
            }
            call.disconnect(true);
        }
    }

    public void showToast(String message) {
        // Without an activity the message is only logged, never queued.
        if (getInCallActivity() != null) {
            getInCallActivity().showToast(message);
        } else {
            Log.warning(this, "showToast: A toast is ignored, mInCallActivity is null");
        }
    }

    public void showTransparentActivity2() {
        Log.info(this, "showTransparentActivity():");
        // Started from the stored context, so setUp must have run; NEW_TASK is needed because that
        // context is not an activity.
        Intent intent = new Intent(context, TransparentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onUpgradeToVideo(Call call) {
        // A video upgrade request that arrives while another call is ringing is declined at once;
        // the UI is refreshed in both cases.
        if (VideoUtils.isUpgradeRequestState(call.getVideoTech().getSessionModificationState())
                && inCallState == InCallState.INCOMING) {
            Log.debug(this, "onUpgradeToVideo(): rejecting upgrade request due to existing incoming call");
            call.getVideoTech().declineUpgradeRequest();
        }
        updateUi();
    }

    /**
     * Accept the active videoCall corresponding to the change in videoState
     */
    public void acceptActiveVideoUpgrade() {
        // Accepts only the call that is waiting for an upgrade answer; callList must be set, so
        // setUp must have run.
        Call activeCall = callList.getVideoUpgradeRequestCall();
        if (activeCall != null) {
            activeCall.getVideoTech().acceptUpgradeRequest(context);
        }
    }

    /**
     * Returns true of the activity has been created and is running in the foreground.
     */
    public boolean isInCallUiShowing() {
        // Needs both a live activity and foreground state; a live activity in the background
        // counts as not showing.
        return isActivityAlive() && inCallActivity.isInForeground();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns whether the activity was changing configurations when it was last hidden.
     */
    public boolean isChangingConfigurations() {
        return changingConfigurations;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Turning the speaker off switches to the provider's preferred route, not to a fixed earpiece
     * route.
     */
    public void turnOffSpeaker() {
        AudioModeProvider provider = AudioModeProvider.getInstance();
        if (provider.isRouteActive(CallAudioState.ROUTE_SPEAKER)) {
            provider.setAudioRoute(provider.getPreferredRoute());
        }
    }

    public void turnOnSpeaker() {
        AudioModeProvider provider = AudioModeProvider.getInstance();
        // The route changes only when the speaker is available and not already on.
        if (provider.isRouteSupported(CallAudioState.ROUTE_SPEAKER)
                && !provider.isRouteActive(CallAudioState.ROUTE_SPEAKER)) {
            provider.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
        }
    }

    public void unmute() {
        // Muting changes only when a dialing, active or held call exists.
        Call call = callList.getOutgoingCall();
        if ((call == null ? callList.getActiveOrBackgroundCall() : call) != null) {
            AudioModeProvider.getInstance().setMute(false);
        }
    }

    public void mute() {
        // Same check as unmute: with no call, the mute state is left as it is.
        Call call = callList.getOutgoingCall();
        if ((call == null ? callList.getActiveOrBackgroundCall() : call) != null) {
            AudioModeProvider.getInstance().setMute(true);
        }
    }

    public void updateUi() {
        // The activity is told the stored state only once its UI is ready and while setUp's call
        // list is held.
        if (getInCallActivity() != null && getInCallActivity().isUiReady() && callList != null) {
            getInCallActivity().onInCallStateChanged(inCallState);
        }
    }

    public void maybeStartInCallActivity(Context context, Intent intent) {
        // Checks run in order and each can stop the launch: no context, no intent, an activity
        // already registered, no outgoing extras, or an account picker still pending.
        if (context == null) {
            return;
        }

        if (intent == null) {
            return;
        }

        if (inCallActivity != null) {
            return;
        }

        Bundle extras = intent.getBundleExtra(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
        if (extras == null) {
            // Don't launch InCallActivity for new outgoing calls without extras
            return;
        }

        if (extras.containsKey("selectPhoneAccountAccounts")) {
            return;
        }

        // The pending flag is set before the redial check, so even an auto redialed call keeps the
        // UI in PENDING_OUTGOING until Telecom adds it.
        setBoundAndWaitingForOutgoingCall(true, intent.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));

        int autoRedialCount = intent.getIntExtra("com.android.server.telecom.asus.autoRedialCount", 0);
        Log.verbose(this, "maybeStartInCallActivity: autoRedialCount == " + autoRedialCount);
        if (autoRedialCount > 0) {
            /**
             * An auto redialed call does not start InCallActivity here.
             **/
            return;
        }

        // A fresh dial launches with the custom animation, since the flag passed to
        // createTransitionOptions is true.
        Intent inCallIntent = this.createInCallIntent(context, false, true);

        Bundle options = this.createTransitionOptions(context, true);
        Log.info(this, "maybeStartInCallActivity, options = " + options);

        context.startActivity(inCallIntent, options);
    }

    /**
     * Uses the stored context, so setUp must have run; the newOutgoingCall flag also chooses the
     * launch animation through createTransitionOptions.
     */
    public void startInCallActivity(boolean showDialpad, boolean newOutgoingCall) {
        Bundle options = createTransitionOptions(context, newOutgoingCall);
        Log.info(this, "Showing InCallActivity, options = " + options);

        context.startActivity(getInCallIntent(showDialpad, newOutgoingCall), options);
    }

    /**
     * Attempt to bring up the in-call screen.
     *
     * @param showDialpad Brings up the in-call UI in dialpad mode.
     */
    public void showInCallUi(boolean showDialpad) {
        // Does nothing with no calls or when the UI is already in front; otherwise it starts the
        // activity without the new-outgoing-call mark.
        if (inCallState != InCallState.NO_CALLS && !isInCallUiShowing()) {
            startInCallActivity(showDialpad, false);
        }
    }

    public void bringToForeground(boolean showDialpad) {
        // Same as showInCallUi, with a log line.
        Log.info(this, "Bringing UI to foreground.");
        showInCallUi(showDialpad);
    }

    public boolean isDialpadShown() {
        return inCallActivity != null && inCallActivity.isDialpadVisible();
    }

    void onActivityStarted2(InCallActivity p_inCallActivity) {
        // Callbacks from an activity other than the registered one are ignored, so a stale
        // instance cannot change listener state.
        Log.debug(this, "onActivityStarted");

        if (inCallActivity != null && inCallActivity != p_inCallActivity) {
            Log.warning(this, "onActivityStarted(): a second activity started, return");
            return;
        }

        updateUi();

        /** Dismiss keyguard for fingerprint auth. */
        boolean hasActiveCall = (callList != null) && ((callList.getActiveOrBackgroundCall() != null)
                || (callList.getOutgoingCall() != null));
        if (hasActiveCall) {
            inCallActivity.dismissKeyguardIfInsecure();
        }

        for (InCallUiListener listener : inCallUiListeners) {
            listener.onActivityVisibilityChanged(true);
        }
    }

    void onActivityStopped2(InCallActivity p_inCallActivity) {
        // Only the registered activity's stop is forwarded, as invisible, to UI listeners.
        Log.debug(this, "onActivityStopped");

        if (inCallActivity != null && inCallActivity != p_inCallActivity) {
            Log.warning(this, "onActivityStopped(): a second activity started, return");
            return;
        }

        for (InCallUiListener listener : inCallUiListeners) {
            listener.onActivityVisibilityChanged(false);
        }
    }

    public void refreshCallList() {
        // Goes through the singleton, so it works even when the callList field is null.
        CallList.getInstance().refresh();
    }

    void cleanupSurfaces() {
        // Each surface is released and cleared, so the getters create new ones on next use.
        if (remoteVideoSurface != null) {
            remoteVideoSurface.release();
            remoteVideoSurface = null;
        }
        if (localVideoSurface != null) {
            localVideoSurface.release();
            localVideoSurface = null;
        }
    }

    public void onDismissDialog() {
        // A dialog closed after all calls ended closes the UI and tries cleanup; with calls left,
        // nothing happens.
        Log.info(this, "Dialog dismissed");
        if (inCallState == InCallState.NO_CALLS) {
            hideInCallUi();
            attemptCleanup();
        }
    }

    /**
     * Information about the state of {@link InCallActivity}.
     */
    public interface InCallUiListener {
        /**
         * Every method has an empty default, so a listener implements only the events it needs.
         */
        default void onInCallUiShowingChanged(boolean isShowing) {
        }

        default void onPreviewSurfaceChanged(boolean isShowing) {
        }

        default void onActivityVisibilityChanged(boolean isVisible) {
        }

        /**
         * Called when InCallActivity goes into or out of multi-window mode.
         *
         * @param isInMultiWindowMode {@code true} if InCallActivity has gone into multi-window mode.
         *                            {@code false} if InCallActivity has left multi-window mode.
         */
        default void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        }

        default void onScreenSizeChanged() {
        }
    }

    /**
     * Interface for any class that wants to be informed of incoming call events.
     */
    public interface IncomingCallEventListener {

        /**
         * Raised only through notifyIncomingCallEvent.
         */
        void onIncomingCallEvent();
    }

    /**
     * Interface for any class that wants to be informed of events during answering a call using the
     * fingerprint sensor.
     */
    public interface FingerprintEventListener {

        /**
         * Raised by the notifyFingerprint methods; empty defaults let listeners pick events.
         */
        default void onFingerprintFailed() {
        }

        default void onFingerprintSucceeded() {
        }

        default void onFingerprintIgnore() {
        }
    }

    /**
     * Interface for any class that wants to be informed of fullscreen and other in-call events.
     */
    public interface InCallEventListener {

        /**
         * onFullScreenChanged is raised only by setFullScreen on a real change; onInCallEvent is
         * forwarded by notifyInCallEvent.
         */
        default void onFullScreenChanged(boolean isFullScreenModeEnabled) {
        }

        default void onInCallEvent(boolean isInCall, boolean isDocked) {
        }
    }

    /**
     * Interface for any class that wants to be informed of can-add-call changes.
     */
    public interface CanAddCallListener {

        /**
         * Indicates when the can-add-call status has changed.
         */
        void onCanAddCallChanged(boolean canAddCall);
    }

    /**
     * Interface for any class that wants to be informed of changes in the system configuration.
     */
    public interface SystemConfigurationListener {

        /**
         * Raised by notifySystemConfigurationChanged; these listeners are not cleared at cleanup.
         */
        void onSystemConfigurationChanged();
    }

    /**
     * Raised from onIncomingCall and onOutgoingCall, once per registration in the list.
     */
    public interface CallAddedListener {
        default void onIncomingCallAdded(Call addedCall) {
        }

        default void onOutgoingCallAdded(Call addedCall) {
        }
    }

    /**
     * Interface for any class that wants to be informed of changes in the incall state, which can be
     * any change in mIncallState that can occur in the onCallListChange()
     */
    public interface InCallStateListener {

        /**
         * @param oldState The previous state of the InCall UI
         * @param newState The new state of the InCall UI
         * @param callList The current list of calls
         */
        void onCallStateChanged(InCallState oldState, InCallState newState, CallList callList);
    }

    /**
     * Possible states of the incall ui.
     */
    public enum InCallState {
        // There are no calls to be shown.
        NO_CALLS,

        // Incoming-call screen is up
        INCOMING,

        // In-call experience is showing
        INCALL,

        // Call is disconnected
        OFFLINE,

        /**
         * Set when the call list reports a call waiting for an account; startOrFinishUi starts the
         * activity so one can be chosen.
         */
        WAITING_FOR_ACCOUNT,

        // Waiting for an outgoing call to be added.
        PENDING_OUTGOING,

        /**
         * Reached from PENDING_OUTGOING once Telecom adds the dialing call; with auto redial the
         * activity is not started for it.
         */
        OUTGOING;

        /**
         * Only INCOMING, OUTGOING and INCALL count; PENDING_OUTGOING, WAITING_FOR_ACCOUNT, OFFLINE
         * and NO_CALLS return false.
         */
        public boolean isActiveCall() {
            return this == INCOMING || this == OUTGOING || this == INCALL;
        }

        /**
         * True only for INCOMING; triggerIncomingCallLongTap relies on it before answering.
         */
        public boolean isIncoming() {
            return this == INCOMING;
        }
    }
}
