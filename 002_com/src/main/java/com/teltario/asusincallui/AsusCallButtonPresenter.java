/*
 * Drives the in-call button panel: it picks which numbered buttons to show, works out each
 * button's visibility and checked state from the current call, and turns clicks into call, audio,
 * recording and navigation actions. Listener callbacks from the in-call presenter, audio provider,
 * recording manager and auto-redial manager update primaryCall/secondaryCall/inCallState or a
 * single button, while full refreshes run through updateCallUi on mUiHandler. updateCallUi reads
 * inCallState, so onStart first seeds that state with a synthetic onCallStateChanged. A
 * one-second-style callTimer refreshes the recording time while recording is visible and running.
 * onStop unregisters everything and drops any queued update.
 */
package com.teltario.asusincallui;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.UserManager;

import com.teltario.asusincallui.callrecording.AsusCallRecordingManager;
import com.teltario.asusincallui.translation.AsusTranslationManager;
import com.teltario.asusincallui.util.TelecomUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Presenter for CallButtonUi that listens to several singletons; it is registered in onStart and
 * unregistered in onStop, so callbacks only arrive between those two calls.
 */
public class AsusCallButtonPresenter extends BasePresenter<AsusCallButtonPresenter.CallButtonUi> implements
        InCallPresenter.InCallStateListener, InCallPresenter.CanAddCallListener,
        AudioModeProvider.AudioModeListener, AsusCallRecordingManager.Listener,
        InCallPresenter.InCallEventListener, InCallPresenter.InCallUiListener, AsusAutoRedialManager.Listener {

    /**
     * Primary call for the latest in-call state, or null when there is none; nearly every button
     * rule reads it.
     */
    private Call currentCall;
    /**
     * Second call for the same state; when non-null, minimal and full layouts pick button 3 over
     * 2, and auto-redial is never offered.
     */
    private Call secondaryCall;
    /**
     * Button ids last sent to the UI, in order; it is empty until the first build, which forces an
     * animated first layout, and its contents decide whether button 0 is shown directly or through
     * the audio overflow.
     */
    private List<Integer> displayedButtons = new ArrayList<>(14);
    /**
     * Null until onCallStateChanged runs; updateCallUi dereferences it.
     */
    private InCallPresenter.InCallState inCallState;
    /**
     * Taken from InCallPresenter in onStart; the recording dialog helpers use it, so they must not
     * run before onStart.
     */
    private UiStateManager uiStateManager;

    /**
     * Chooses full over minimal button sets; overwritten from resources in onScreenSizeChanged.
     */
    private boolean allowMinorButtons = true;
    private boolean showIndicators = true;
    /**
     * Starts at 0 so the first resource value that differs marks the layout for resizing;
     * needsSizeUpdate is already true for the first pass anyway.
     */
    private int buttonRows = 0;
    private int buttonColumns = 3;
    private boolean allowAdditionalButtons = true;
    /**
     * One-shot flag consumed by updateCallUi so setButtonLayout is sent only after the layout
     * values change.
     */
    private boolean needsSizeUpdate = true;
    /**
     * Recomputed on every updateCallUi and read by updateButtonState, so per-button updates
     * between full refreshes use the last computed value.
     */
    private boolean buttonsEnabled = false;
    /**
     * Set by onVisibilityChanged; the recording timer only runs while this is true.
     */
    private boolean uiVisible = false;

    /**
     * Each tick only refreshes the recording time shown; starting and stopping is decided in
     * updateRecordingTimer.
     */
    private CallTimer callTimer = new CallTimer(()->onCallTimerTick());

    /**
     * Message code for a full refresh; updateCallUi removes queued copies first, so several posts
     * in a row end in one refresh.
     */
    private static final int MSG_UPDATE_CALL_UI = 2001;
    /**
     * Handed to requestKeyguardUnlock by addCallClicked when the keyguard is locked.
     */
    private final KeyguardManager.KeyguardDismissCallback endCallDismissCallback =
            new KeyguardManager.KeyguardDismissCallback() {
        @Override
        public void onDismissSucceeded() {
            // After unlock succeeds, does what addCallClicked does when unlocked.
            TelecomAdapter.getInstance().sendAddCallIntent();
        }
    };

    /**
     * Used by contactsClicked; after unlock it launches contacts only if the UI still reports
     * itself showing, so a dismissed screen does not open contacts.
     */
    private final KeyguardManager.KeyguardDismissCallback contactsDismissCallback =
            new KeyguardManager.KeyguardDismissCallback() {
        @Override
        public void onDismissSucceeded() {
            if (getUi().isUiShowing()) {
                launchContacts();
            }
        }
    };

    /**
     * View side driven by this presenter; buttons are addressed by integer ids, and
     * setRecordingTime receives -1 from this presenter when no recording time should be displayed.
     */
    public interface CallButtonUi extends Ui {
        void updateButtons(List<Integer> buttonIds, boolean isEnableAnimator);

        void onInCallEventChanged(boolean isCallManageConference, boolean isAdvancedButtonsShown);

        void setButtonChecked(int buttonId, boolean checked);

        void showButton(int buttonId, boolean visible);

        void setAudioState(int audioState, int supportedAudioRoutes,
                boolean isAudioMute, BluetoothDevice activeBluetoothDevice,
                Collection<BluetoothDevice> bluetoothDevices, boolean showAudioRouteButton);

        void setHoldVisible(boolean showHold);

        void setEnabled(boolean enabled, boolean allowAdditionalButtons);

        void setButtonLayout(boolean showIndicators, int buttonRows, int buttonColumns);

        boolean isUiShowing();

        void updateAudioOverflow(boolean allowAdditionalButtons, boolean haveFullButtons, boolean showAudioRouteButton);

        void setRecordingTime(long elapsedMillis);
    }

    /**
     * The handler is created here, before onStart can post to it.
     */
    public AsusCallButtonPresenter(Context context, CallButtonUi ui) {
        super(context, ui);
        initHandler();
    }

    /**
     * When the UI appears with recording enabled, the permission is checked again; the result
     * comes back through onPermissionStateChanged.
     */
    @Override
    public void onInCallUiShowingChanged(boolean showing) {
        Log.debug(this, "onUiShowing");
        if (showing && AsusCallRecordingManager.getInstance().isCallRecordingEnabled()) {
            AsusCallRecordingManager.getInstance().checkPermissionState();
        }
    }

    /**
     * Tries an explicit dialer activity first, then any app answering the contacts category
     * selector, resolving each through PackageManager; returns null when the call is null or
     * neither resolves, and button 12 is hidden in that case.
     */
    private Intent getContactsIntent(Call call) {
        if (call != null) {
            PackageManager packageManager = getContext().getPackageManager();
            Intent contactIntent = new Intent();
            contactIntent.setClassName("com.teltario.dialer", "com.android.contacts.activities.MainDialtactsActivity");
            boolean isAsusDialerAvailable = packageManager.resolveActivity(contactIntent, 0) != null;
            if (isAsusDialerAvailable) {
                Log.verbose(this, "getContactsIntent: AsusDialer is available.");
                return contactIntent;
            }
            contactIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CONTACTS);
            boolean isContactsAppAvailable = packageManager.resolveActivity(contactIntent, 0) != null;
            Log.verbose(this, "getContactsIntent: CATEGORY_APP_CONTACTS isAvailable = " + isContactsAppAvailable);
            if (isContactsAppAvailable) {
                return contactIntent;
            }
        } else {
            Log.warning(this, "getContactsIntent: call == null.");
        }
        return null;
    }

    /**
     * @return {@code True} if "change to video" button should be enabled.
     */
    private boolean canChangeToVideo() {
        return currentCall != null && !currentCall.isVideoRestricted() &&
                currentCall.getVideoTech().isAvailable(getContext(), currentCall.getPhoneAccountHandle());
    }

    private void onCallTimerTick() {
        updateRecordingTimeUi();
    }

    /**
     * On a null intent nothing is started and button 12 is refreshed, which hides it because its
     * visibility needs a resolvable contacts intent.
     */
    private void launchContacts() {
        Intent contactsIntent = getContactsIntent(currentCall);

        if (contactsIntent != null) {
            // Extra and flags go on whichever intent getContactsIntent chose;
            // FLAG_ACTIVITY_NEW_TASK lets the presenter's context start it.
            contactsIntent.putExtra("from_in_call_screen", true);
            contactsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            getContext().startActivity(contactsIntent);
        } else {
            updateButtonState(12);
        }
    }

    /**
     * Recordable only when the manager accepts the call and the call itself is not blocked from
     * recording; null is never recordable.
     */
    private boolean isCallRecordable(Call call) {
        return call != null && AsusCallRecordingManager.getInstance().canRecord(call) &&
                !call.isRecordingBlocked();
    }

    /**
     * Used for the end and end-all buttons, which ignore buttonsEnabled; a call already
     * disconnecting counts as not endable.
     */
    private static boolean canEndCall(Call call) {
        return call != null && !call.isDisconnected() && !call.isDisconnecting();
    }

    /**
     * Without manager support this is always false. With support, a secondary call rules it out, a
     * null call allows it, and otherwise the call decides; for example, supported, no secondary
     * and a call whose canAutoRedial is false gives false.
     */
    private boolean shouldShowAutoRedial(Call call) {
        if (AsusAutoRedialManager.getInstance().isSupported()) {
            return secondaryCall != null ?
                    false : call == null ?
                            true : call.canAutoRedial();
        }
        return false;
    }

    /**
     * The timer runs only while the UI is visible, the recording state is START or WAIT_TO_STOP,
     * and the current call is absent or not recording-blocked; any other case stops it.
     */
    private void updateRecordingTimer() {
        boolean needUpdate = false;

        if (uiVisible) {
            AsusCallRecordingManager.CallRecordingState state = AsusCallRecordingManager.getInstance().getCallRecordingState();
            needUpdate = ((currentCall == null || !currentCall.isRecordingBlocked()) &&
                    (state == AsusCallRecordingManager.CallRecordingState.START
                            || state == AsusCallRecordingManager.CallRecordingState.WAIT_TO_STOP));
        }

        if (needUpdate) {
            callTimer.startTimer(1000);
        } else {
            callTimer.stopTimer();
        }
    }

    /**
     * Pushes one button's visibility, and for some buttons its checked state, to the UI. Most
     * buttons also require buttonsEnabled; 11 and 14 do not, and 14 requires an active,
     * non-conference call without video restriction.
     */
    private void updateButtonState(int buttonId) {
        if (buttonId == 12) {
            getUi().showButton(
                    12,
                    buttonsEnabled
                            && getContactsIntent(currentCall) != null);
        } else if (buttonId == 9) {
            getUi().showButton(9,
                    buttonsEnabled && currentCall != null && currentCall.canAutoRedial());
        } else if (buttonId == 5) {
            getUi().showButton(
                    5,
                    buttonsEnabled && currentCall != null
                            && currentCall.canMerge());
        } else if (buttonId == 4) {
            getUi().showButton(4,
                    buttonsEnabled && isUserUnlockedForCalls());
        } else if (buttonId == 6) {
            // Button 6 is checked when recording is running or merely enabled, even if the button
            // itself is hidden.
            AsusCallRecordingManager callRecordingManager = AsusCallRecordingManager.getInstance();
            getUi().showButton(
                    6,
                    buttonsEnabled && isCallRecordable(currentCall));
            getUi().setButtonChecked(
                    6,
                    callRecordingManager.isRecording()
                            || callRecordingManager.isCallRecordingEnabled());
        } else if (buttonId == 8) {
            getUi().showButton(
                    8,
                    buttonsEnabled);
        } else if (buttonId == 3) {
            getUi().showButton(
                    3,
                    buttonsEnabled && currentCall != null
                    && currentCall.canSwapConference());
        } else if (buttonId == 2) {
            getUi().showButton(
                    2,
                    buttonsEnabled && currentCall != null
                    && currentCall.canHold());
            getUi().setButtonChecked(
                    2,
                    currentCall != null && currentCall.isOnHold());
        } else if (buttonId == 0) {
            // Route masks come from AudioModeProvider: showBluetoothOption needs routes 8 and 5
            // both supported, and isSpeaker is true only when route 2 is unsupported and route 8
            // is active. Example: 2 unsupported, 8 and 5 supported, 8 active, buttons enabled
            // gives showAudioButton true and isSpeaker true.
            AudioModeProvider audioModeProvider = AudioModeProvider.getInstance();

            final boolean showSpeakerphoneOption = audioModeProvider
                    .isRouteSupported(2);

            final boolean showBluetoothOption = audioModeProvider
                    .isRouteSupported(8) &&
                    audioModeProvider.isRouteSupported(5);

            boolean isSpeaker = !showSpeakerphoneOption
                    && audioModeProvider.isRouteActive(8);

            final boolean showAudioButton = buttonsEnabled
                    && (showSpeakerphoneOption || showBluetoothOption);

            // Reads the displayedButtons field; when called from addFullButtons this is still the
            // previous list, not the one being built.
            final boolean containsOverflow = displayedButtons
                    .contains(13);

            getUi().setAudioState(
                    audioModeProvider.getAudioRoute(),
                    audioModeProvider.getSupportedRouteMask(),
                    showSpeakerphoneOption,
                    audioModeProvider.getActiveBluetoothDevice(),
                    audioModeProvider.getSupportedBluetoothDevices(),
                    containsOverflow);
            // With 13 displayed the audio controls go through the overflow call; otherwise button
            // 0 itself is shown and checked.
            if (containsOverflow) {
                getUi().updateAudioOverflow(
                        allowAdditionalButtons,
                        showAudioButton,
                        isSpeaker);
            } else {
                getUi().showButton(
                        0,
                        showAudioButton);
                getUi().setButtonChecked(
                        0,
                        isSpeaker);
            }
        } else if (buttonId == 1) {
            getUi().showButton(1,
                    buttonsEnabled && currentCall != null
                    && currentCall.canMute());
        } else if (buttonId == 13) {
            getUi().showButton(
                    13,
                    buttonsEnabled && canChangeToVideo());
        } else if (buttonId == 14) {
            getUi().showButton(
                    14,
                    currentCall != null
                    && currentCall.isActive()
                    && !currentCall.isConference() && !currentCall.isVideoRestricted());
        } else if (buttonId == 11) {
            // End all ends whatever calls there are, so it works whenever the call can be ended.
            getUi().showButton(11,
                    canEndCall(currentCall));
        } else {
            Log.e(this, "updateButtonState known button " + buttonId);
        }
    }

    /**
     * Builds the full or minimal id list, replaces displayedButtons only when it differs or is
     * empty, and animates only in that case; button states are refreshed against the new list
     * before the UI receives it.
     */
    private void updateShowingButtons2() {
        List<Integer> buttons = new ArrayList<>(14);
        if (allowMinorButtons) {
            addFullButtons(buttons);
        } else {
            addMinimalButtons(buttons);
        }

        boolean animate = false;
        if (displayedButtons.isEmpty() || !buttons.equals(displayedButtons)) {
            displayedButtons = buttons;
            animate = true;
        }
        Log.verbose(this, "updateShowingButtons() updatePage = " + animate);

        updateAllButtonStates();

        getUi().updateButtons(displayedButtons, animate);
    }

    /**
     * Refreshes every displayed id in list order; ids not in the list are left untouched.
     */
    private void updateAllButtonStates() {
        for (Integer buttonId : displayedButtons) {
            updateButtonState(buttonId);
        }
    }

    /**
     * Full refresh, run from mUiHandler; dropping queued MSG_UPDATE_CALL_UI first keeps a burst of
     * state changes from repeating this work.
     */
    private void updateCallUi() {
        mUiHandler.removeMessages(MSG_UPDATE_CALL_UI);

        Log.debugWithValue(this, "Updating call UI for call: ", currentCall);

        if (needsSizeUpdate) {
            needsSizeUpdate = false;
            getUi().setButtonLayout(showIndicators, buttonRows, buttonColumns);
        }

        // Buttons are enabled only for an active, non-incoming state with a call that is not
        // disconnected or disconnecting; a null call disables them.
        buttonsEnabled = inCallState.isActiveCall()
                && (!inCallState.isIncoming())
                && (currentCall != null && !currentCall.isDisconnected() &&
                !currentCall.isDisconnecting());
        getUi().setEnabled(buttonsEnabled, allowAdditionalButtons);

        // The end button works for any call not already ending, whatever the other buttons do.
        getUi().setHoldVisible(canEndCall(currentCall));

        // Overflow is first reset with no buttons; button 0's update later calls it again when 13
        // is displayed.
        getUi().updateAudioOverflow(
                allowAdditionalButtons
                        && TelecomUtil.isVideoEnabled(getContext()),
                false,
                false);

        updateButtonState(11);
        // While the call is ending and a layout already exists, only states are refreshed so the
        // button list does not change under the user; otherwise the list is rebuilt.
        if (!displayedButtons.isEmpty() &&
                (currentCall == null
                        || currentCall.isDisconnected()
                        || currentCall.isDisconnecting())) {
            updateAllButtonStates();
        } else {
            updateShowingButtons2();
        }
    }

    /**
     * Always three buttons: 0, 1 and one chosen by the call. Example: a non-video primary with a
     * secondary call gives [0, 1, 3]; no secondary gives [0, 1, 2]; a video call gives 8 whatever
     * the secondary.
     */
    private void addMinimalButtons(List<Integer> buttons) {
        buttons.add(0);
        buttons.add(1);
        final int activeVoiceCallButton =
                currentCall != null && currentCall.isVideoCall()
                        ? 8
                        : secondaryCall != null
                        ? 3
                        : 2;
        buttons.add(activeVoiceCallButton);
    }

    /**
     * Ordered full set. Example: video enabled, translation unavailable, auto-redial unsupported,
     * a call that cannot merge, no secondary, recording available, non-video call gives [13, 4, 6,
     * 12, 1, 2]; with neither video nor translation the same call gives [12, 4, 6, 0, 1, 2].
     */
    private void addFullButtons(List<Integer> buttons) {
        // Here isRinging is true whenever a call exists; it is used only as that null check.
        boolean isRinging = currentCall != null;
        boolean isConference = secondaryCall != null;

        final Integer endCallButton;
        if (TelecomUtil.isVideoEnabled(getContext()) && AsusTranslationManager.isServiceAvailable()) {
            endCallButton = 14;
        } else if (TelecomUtil.isVideoEnabled(getContext())) {
            endCallButton = 13;
        } else if (AsusTranslationManager.isServiceAvailable()) {
            endCallButton = 14;
        } else {
            endCallButton = 12;
        }
        buttons.add(endCallButton);

        // Auto-redial wins over merge; merge needs a secondary call or a call that can merge;
        // otherwise 4.
        final int cancelCallButton = shouldShowAutoRedial(currentCall)
                ? 9
                : (isConference || (isRinging && currentCall.canMerge()))
                ? 5
                        : 4;
        buttons.add(cancelCallButton);

        AsusCallRecordingManager callRecordingManager = AsusCallRecordingManager.getInstance();
        // Button 6 is listed only while the recording manager reports itself available, so the
        // list length varies between five and seven.
        if (callRecordingManager.isAvailable()) {
            buttons.add(6);
        }


        final Integer lastButton;
        if (TelecomUtil.isVideoEnabled(getContext()) && AsusTranslationManager.isServiceAvailable()) {
            lastButton = 13;
        } else if (TelecomUtil.isVideoEnabled(getContext())) {
            lastButton = 12;
        } else {
            lastButton = 0;
        }
        buttons.add(lastButton);
        buttons.add(1);


        final int activeVoiceCallButton =
                isRinging
                        && currentCall.isVideoCall()
                        ? 8
                        : isConference
                        ? 3
                        : 2;
        buttons.add(activeVoiceCallButton);

        // Button 0 is not in the list when video is enabled, so its state is pushed here directly;
        // 12 is appended last when translation is available.
        if (TelecomUtil.isVideoEnabled(getContext()) && AsusTranslationManager.isServiceAvailable()) {
            buttons.add(12);
            updateButtonState(0);
        } else if (TelecomUtil.isVideoEnabled(getContext())) {
            updateButtonState(0);
        } else {
            if (AsusTranslationManager.isServiceAvailable()) {
                buttons.add(12);
            }
        }
    }

    /**
     * Both telecom's add-call permission and an unlocked user are needed; button 4 is hidden
     * otherwise.
     */
    private boolean isUserUnlockedForCalls() {
        final UserManager userManager = getContext().getSystemService(UserManager.class);
        return TelecomAdapter.getInstance().canAddCall()
                && userManager.isUserUnlocked();
    }

    /**
     * Closes an open recording confirmation when it no longer applies: buttons disabled, button 6
     * absent from the layout, or the manager refusing the current call.
     */
    private void dismissRecordingDialog() {
        if (uiStateManager.isConfirmDialogShowing()) {
            if (!buttonsEnabled || (!displayedButtons.contains(6)
                    || !AsusCallRecordingManager.getInstance().canRecord(currentCall))) {
                Log.verbose(this, "checkUiState dismiss CallRecordingConfirmDialog");
                uiStateManager.setConfirmDialogShowing(false);
            }
        }
    }

    /**
     * Nothing happens without an in-call activity; a locked keyguard defers the launch to
     * contactsDismissCallback.
     */
    public void contactsClicked() {
        final InCallActivity inCallActivity = InCallPresenter
                .getInstance().getInCallActivity();
            if (inCallActivity != null) {
                final KeyguardManager km = inCallActivity.getSystemService(KeyguardManager.class);
                if (km != null && km.isKeyguardLocked()) {
                    inCallActivity.requestKeyguardUnlock(contactsDismissCallback);
                } else {
                    launchContacts();
                }
            }
    }

    /**
     * Only runs when AsusUtils reports support; the service intent is pinned to the telecom
     * package by setPackage so only that package can receive it.
     */
    public void endAllCallsClicked() {
        Log.debug(this, "endAllCallsClicked()");
        if (AsusUtils.isEndAllCallSupported(getContext())) {
            Log.debug(this, "endAllCallsClicked() start AsusEndALLCallService launch intent");
            Intent intent = new Intent();
            intent.setAction("com.android.server.telecom.ASUS_END_ALL_CALL");
            intent.setPackage("com.android.server.telecom");
            getContext().startService(intent);
        }
    }

    /**
     * Reason 6 is stored on the call's log state before disconnect so it is recorded with this
     * hang-up.
     */
    public void disconnectCall() {
        if (currentCall == null) {
            return;
        }

        Log.info(this, "Disconnecting call: " + currentCall);

        currentCall.getLogState().disconnectReason = 6;
        currentCall.disconnect(true);
    }

    @Override
    public void onActiveBluetoothDeviceChanged(BluetoothDevice device) {
        updateButtonState(0);
    }

    /**
     * No-op without a current call; the UI's checked state follows later through
     * onCallStateChanged and button 2's refresh.
     */
    public void setCallOnHold(boolean shouldHold) {
        if (currentCall == null) {
            return;
        }
        if (shouldHold) {
            Log.info(this, "Putting the call on hold: " + currentCall);
            currentCall.hold();
        } else {
            Log.info(this, "Removing the call from hold: " + currentCall);
            currentCall.unhold();
        }
    }

    public void mergeClicked() {
        if (currentCall == null) {
            return;
        }
        currentCall.merge();
    }

    public void setMute(boolean isChecked) {
        AudioModeProvider.getInstance().setMute(isChecked);
    }

    /**
     * Visibility only gates the recording timer; the button layout is unaffected.
     */
    public void onVisibilityChanged(boolean visible) {
        Log.verbose(this, "onVisibilityChanged " + visible);
        uiVisible = visible;
        updateRecordingTimer();
    }

    public void setAudioRoute(int route) {
        AudioModeProvider.getInstance().setAudioRoute(route);
    }

    /**
     * Ignored when there is no in-call activity.
     */
    public void showDialpad(boolean isChecked) {
        Log.verbose(this, "Show dialpad " + String.valueOf(isChecked));
        final InCallActivity activity = InCallPresenter.getInstance().getInCallActivity();
        if (activity != null) {
            activity.showDialpad(isChecked, true);
        }
    }

    /**
     * Swapping needs both calls; it unholds the secondary call and leaves the primary untouched
     * here.
     */
    public void swapClicked() {
        if (currentCall == null) {
            return;
        }
        Log.verbose(this, "swapClicked: mCall == " + currentCall);
        Log.verbose(this, "swapClicked: mSecondary == " + secondaryCall);
        if (secondaryCall == null) {
            return;
        }
        secondaryCall.unhold();
    }

    public void onCallHistoryClicked() {
        InCallPresenter.getInstance().getTranslationManager().start3();
    }

    public void swapConferenceClicked2() {
        if (currentCall == null) {
            return;
        }
        Log.verbose(this, "swapConferenceClicked(): Swapping the call " + currentCall);
        currentCall.swapConference();
    }

    /**
     * Checked with auto-record: a true permission flag opens the confirmation dialog, false
     * enables and starts recording. Checked without auto-record: enables, then a true flag
     * triggers a permission check and false starts recording. Unchecked always stops. Nothing
     * happens without a current call.
     */
    public void callRecordingClicked(boolean isChecked, boolean hasCallRecordPermission) {
        if (currentCall == null) {
            return;
        }
        AsusCallRecordingManager callRecordingManager =
                AsusCallRecordingManager.getInstance();
        Log.verbose(this, "callRecordingClicked: checked == " + isChecked);
        if (isChecked) {
            if (callRecordingManager.isAutoRecordEnabled()){
                if (hasCallRecordPermission) {
                    uiStateManager.setConfirmDialogShowing(true);
                } else {
                    callRecordingManager.setCallRecordingEnabled(true);
                    callRecordingManager.startCallRecording(currentCall);
                }
            } else {
                callRecordingManager.setCallRecordingEnabled(true);
                if (hasCallRecordPermission) {
                    callRecordingManager.checkPermissionState();
                } else {
                    callRecordingManager.startCallRecording(currentCall);
                }
            }
        } else {
            callRecordingManager.stopCallRecording();
        }
    }

    /**
     * Refreshes button 6, then the timer, then the displayed time immediately so the UI need not
     * wait for the first tick.
     */
    @Override
    public void onCallRecordingStateChanged(AsusCallRecordingManager.CallRecordingState callRecordingState) {
        updateButtonState(6);
        updateRecordingTimer();
        updateRecordingTimeUi();
    }

    /**
     * Sends -1 when the call is recording-blocked or the state is neither START nor WAIT_TO_STOP;
     * otherwise sends the manager's elapsed time.
     */
    public void updateRecordingTimeUi() {
        AsusCallRecordingManager callRecordingManager =
                AsusCallRecordingManager.getInstance();
        AsusCallRecordingManager.CallRecordingState state = callRecordingManager.getCallRecordingState();
        if ((currentCall != null && currentCall.isRecordingBlocked())
                || !(state == AsusCallRecordingManager.CallRecordingState.START ||
                state == AsusCallRecordingManager.CallRecordingState.WAIT_TO_STOP)) {
            getUi().setRecordingTime(-1);
        } else {
            getUi().setRecordingTime(callRecordingManager.getElapsedTime());
        }
    }


    @Override
    public void onFullScreenChanged(boolean isFullScreen) {
    }

    @Override
    public void onMuteStateChanged(boolean isMuted) {
        getUi().setButtonChecked(
                1,
                isMuted);
    }

    /**
     * Primary is resolved before secondary because the secondary lookup takes the primary as
     * input.
     */
    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState,
            CallList callList) {
        currentCall = callList.getPrimaryCallForState(newState);
        secondaryCall = callList.getSecondaryCall(newState, currentCall);
        inCallState = newState;

        updateRecordingTimer();
        // The visible refresh is posted rather than run inline, so several state changes can
        // collapse into one updateCallUi.
        mUiHandler.sendEmptyMessage(MSG_UPDATE_CALL_UI);

        // Recording that is enabled starts as soon as the primary call is active, without another
        // click.
        if (currentCall != null && currentCall.isActive()
                && AsusCallRecordingManager.getInstance().isCallRecordingEnabled()) {
            AsusCallRecordingManager.getInstance().startCallRecording(currentCall);
        }
    }

    @Override
    public void onCanAddCallChanged(boolean canAddCall) {
        updateButtonState(4);
    }

    /**
     * Without an in-call activity nothing is sent; a locked keyguard routes through
     * endCallDismissCallback.
     */
    public void addCallClicked() {
        final InCallActivity inCallActivity = InCallPresenter
                .getInstance().getInCallActivity();
        if (inCallActivity != null) {
            final android.app.KeyguardManager km =
                    inCallActivity.getSystemService(android.app.KeyguardManager.class);
            if (km != null && km.isKeyguardLocked()) {
                inCallActivity.requestKeyguardUnlock(endCallDismissCallback);
            } else {
                TelecomAdapter.getInstance().sendAddCallIntent();
            }
        }
    }

    /**
     * Toggles the manager; the checked state comes back through onAutoRedialStateChanged.
     */
    public void cancelAutoRedial() {
        AsusAutoRedialManager.getInstance().toggle();
    }

    @Override
    public void onAudioRouteChanged(int newRoute, int muted) {
        updateButtonState(0);
    }

    /**
     * Order matters: uiStateManager must be set and inCallState seeded by the synthetic
     * onCallStateChanged before updateCallUi runs, since that method dereferences inCallState.
     */
    @Override
    public void onStart() {
        this.onScreenSizeChanged();
        AudioModeProvider.getInstance().addListener(this);
        InCallPresenter inCallPresenter = InCallPresenter.getInstance();
        uiStateManager = inCallPresenter.getUiStateManager();
        inCallPresenter.addInCallStateListener(this);
        inCallPresenter.addCanAddCallListener(this);
        inCallPresenter.addInCallEventListener(this);
        inCallPresenter.addInCallUiListener(this);
        onCallStateChanged(
                InCallPresenter.InCallState.NO_CALLS,
                inCallPresenter.getInCallState(),
                CallList.getInstance());
        AsusCallRecordingManager.getInstance().addListener(this);
        AsusAutoRedialManager.getInstance().addListener(this);
        updateCallUi();
        dismissRecordingDialog();
    }

    /**
     * Removing all handler messages keeps a queued refresh from touching the UI after stop.
     */
    @Override
    public void onStop() {
        InCallPresenter.getInstance().removeInCallStateListener(this);
        AudioModeProvider.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeCanAddCallListener(this);
        InCallPresenter.getInstance().removeInCallEventListener(this);
        InCallPresenter.getInstance().removeInCallUiListener(this);
        AsusCallRecordingManager.getInstance().removeListener(this);
        AsusAutoRedialManager.getInstance().removeListener(this);
        mUiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSupportedBluetoothDevicesChanged(Collection<BluetoothDevice> bluetoothDevices) {
        updateButtonState(0);
    }

    @Override
    public void onAutoRedialStateChanged(boolean enabled) {
        getUi().setButtonChecked(9, enabled);
    }

    /**
     * Only acts when recording is enabled; the button mirrors the permission, and the click path
     * then starts or stops recording.
     */
    @Override
    public void onPermissionStateChanged(boolean hasPermission) {
        Log.debug(this, "hasCallRecordingPermission = " + hasPermission);
        if (AsusCallRecordingManager.getInstance().isCallRecordingEnabled()) {
            getUi().setButtonChecked(6, hasPermission);
            // Passes false as the permission flag. A grant then takes the startCallRecording branch,
            // and a denial stops recording.
            callRecordingClicked(hasPermission, false);
        }
    }

    /**
     * Reads layout resources and compares them with the current fields; indicator or grid changes
     * set needsSizeUpdate, allowAdditionalButtons is always overwritten, and a refresh is posted
     * even when nothing changed.
     */
    @Override
    public void onScreenSizeChanged() {
        final Resources res = getContext().getResources();
        final boolean newAllowMinorButtons =
                res.getBoolean(R.bool.callbutton_allow_minor_buttons);
        final boolean newShowIndicators = res.getBoolean(R.bool.callbutton_show_indicators);
        boolean newAllowAdditionalButtons = res.getBoolean(R.bool.callbutton_allow_additional_buttons);
        final int newButtonRows = res.getInteger(R.integer.callbutton_show_button_rows);
        final int newButtonColumns = res.getInteger(R.integer.callbutton_show_button_columns);

        boolean needsToUpdateButtonList = allowMinorButtons != newAllowMinorButtons;
        boolean needsToUpdateButtonStates = showIndicators != newShowIndicators;
        // Rows or columns changing each count; for example 2x3 becoming 2x4 marks a resize.
        boolean needsToUpdateSize = buttonRows != newButtonRows;
        needsToUpdateSize = needsToUpdateSize || buttonColumns != newButtonColumns;
        allowAdditionalButtons = newAllowAdditionalButtons;

        if (needsToUpdateButtonStates || needsToUpdateSize) {
            Log.verbose(this, "onUiSizeChanged showIndicators:" +
                               showIndicators + " -> " + newShowIndicators);
            Log.verbose(this, "onUiSizeChanged buttonRows:" +
                               buttonRows + " -> " + newButtonRows);
            Log.verbose(this, "onUiSizeChanged buttonColumns:" +
                               buttonColumns + " -> " + newButtonColumns);
            showIndicators = newShowIndicators;
            buttonRows = newButtonRows;
            buttonColumns = newButtonColumns;
            needsSizeUpdate = true;
        }
        if (needsToUpdateButtonList) {
            Log.verbose(this, "onUiSizeChanged allowMinorButtons:" +
                               allowMinorButtons + " -> " + newAllowMinorButtons);
            allowMinorButtons = newAllowMinorButtons;
        }
        mUiHandler.sendEmptyMessage(MSG_UPDATE_CALL_UI);
    }

    @Override
    public void onInCallEvent(boolean isFullScreenLandscape, boolean isCallManageConference) {
        getUi().onInCallEventChanged(isFullScreenLandscape, isCallManageConference);
    }

    /**
     * Upgrade is delegated to the call's video tech; a null call only logs.
     */
    public void changeToVideoClicked2() {
        if (currentCall == null) {
            Log.debug(this, "changeToVideoClicked(): mCall is null, return");
            return;
        }
        currentCall.getVideoTech().upgradeToVideo(getContext());
    }

    /**
     * Created in the constructor; it carries only MSG_UPDATE_CALL_UI.
     */
    private Handler mUiHandler;

    /**
     * Static so it does not capture the outer instance implicitly; the presenter is passed in and
     * held explicitly.
     */
    private static class CallButtonHandler extends Handler {
        private AsusCallButtonPresenter presenter;

        CallButtonHandler(AsusCallButtonPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the refresh code is handled; any other message is ignored.
            switch (msg.what) {
                case MSG_UPDATE_CALL_UI:
                    presenter.updateCallUi();
                    break;
            }
        }

    }

    private void initHandler() {
        mUiHandler = new CallButtonHandler(this);
    }

}
