/*
 * Drives the incoming-call answer screen. It tracks one incoming call taken from the call list and
 * pushes reject-message, fingerprint-lock, instructional-text, center-button and video-answer
 * state to the AnswerUi whenever that call, its lock, the keyguard or the screen size changes.
 * onStart registers with the InCallPresenter singleton and adopts the current incoming call.
 * onStop unregisters and clears the call through setIncomingCall(null), which also detaches the
 * call and keyguard listeners. User actions such as answer, decline and reject-with-text are
 * forwarded to the IncomingCallController.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import com.teltario.asusincallui.externalstate.KeyguardState;
import com.teltario.asusincallui.videotech.utils.VideoUtils;

import java.util.List;

public class AsusAnswerPresenter extends BasePresenter<AsusAnswerPresenter.AnswerUi>
        implements Call.CallEventListener, InCallPresenter.InCallStateListener,
        InCallPresenter.InCallUiListener, InCallPresenter.IncomingCallEventListener, InCallPresenter.FingerprintEventListener,
        KeyguardState.Listener {

    interface AnswerUi extends Ui {

        void setRejectMessages(boolean allow, boolean enabled, List<String> messages);
        void setCenterButtonEnabled(boolean enabled);
        void showInstructionalText(String text, boolean showInCallElements);
        void updateFingerprintUi(boolean locked, int inCallUiState, boolean allowVideo);
        void setVideoAnswerAllowed(boolean allowed);
        void refreshCallState();
        void resetUi();
        void showAnswerScreen();
    }

    /**
     * The call whose events reach this presenter, or null when no incoming call is tracked; the
     * update helpers check for null before reading it.
     */
    private Call call = null;
    /**
     * Set by onFingerprintFailed so the fingerprint tip switches to its "tried" text, and reset to
     * false every time the tracked call is replaced.
     */
    private boolean fingerprintTried = false;
    private KeyguardState keyguardState;

    public AsusAnswerPresenter(Context context, AnswerUi ui) {
        super(context, ui);
        // Each presenter owns its own KeyguardState, but listens to it only while a call is
        // tracked.
        keyguardState = new KeyguardState(context);
    }

    private void updateRejectMessages() {
        if (call == null) {
            return;
        }

        List<String> messages = call.getCannedTextResponses();
        boolean allowCenterButton = getContext().getResources().getBoolean(R.bool.answer_allow_center_button);
        boolean canRespondViaText = call.canRespondViaText();
        // A null list means no canned responses, which alone keeps the SMS option hidden; an empty
        // non-null list still counts as having messages.
        boolean hasMessages = messages != null;

        Log.verbose(AsusAnswerPresenter.this, "setRejectMessages: canRespondViaText == " + canRespondViaText);
        Log.verbose(AsusAnswerPresenter.this, "setRejectMessages: hasTextMessages == " + hasMessages);

        // The SMS option is shown only when user storage is unlocked, the call accepts text
        // replies, a message list exists and the resource flag allows it.
        boolean showSmsButton = getContext().getSystemService(UserManager.class).isUserUnlocked() && canRespondViaText && hasMessages && allowCenterButton;

        Log.verbose(AsusAnswerPresenter.this, "setRejectMessages: withSms == " + showSmsButton);

        // On a locked device the option stays visible but disabled; for example, with every check
        // above true and the keyguard locked, the UI gets allow=true and enabled=false.
        boolean enableSmsButton = showSmsButton && !keyguardState.isDeviceLocked();

        getUi().setRejectMessages(showSmsButton, enableSmsButton, messages);

    }

    private void updateFingerprintState(){
        boolean isCallLocked = call != null && call.hasLock(Call.CallLock.FINGERPRINT);
        // The controller's default audio route is what the UI receives as its inCallUiState
        // argument.
        int inCallState = InCallPresenter.getInstance().getIncomingCallController().getDefaultAudioRoute();
        boolean allowVideoDialog = call != null && call.isVideoCall();

        getUi().updateFingerprintUi(isCallLocked, inCallState, allowVideoDialog);
    }

    private void sendCloseSystemDialogs() {
        // Close system dialogs which might be open
        getContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private void updateCenterButton() {
        boolean allowCenterButton = getContext().getResources().getBoolean(R.bool.answer_allow_center_button);
        boolean isVideoCall = call != null && call.isVideoCall();
        // The center button is enabled only for a video call, and only when the resource flag
        // allows it.
        getUi().setCenterButtonEnabled(allowCenterButton && isVideoCall);
    }

    private void setIncomingCall(Call call) {
        // The comparison is by reference, so handing back the same call object re-registers
        // nothing, keeps fingerprintTried and skips the UI refresh.
        if (this.call == call) {
            return;
        }

        // The keyguard listener is attached only while a call is tracked, so keyguard changes
        // refresh reject messages only when there is a call to show them for.
        if (call != null) {
            keyguardState.addListener(this);
        } else {
            keyguardState.removeListener(this);
        }

        Log.verbose(AsusAnswerPresenter.this, "setIncomingCall call: " + (this.call != null ? this.call.getCallId() : null) + " -> " + (call != null ? call.getCallId() : null));

        this.fingerprintTried = false;

        // The old call is detached before it is replaced, so its later events no longer reach this
        // presenter.
        if (this.call != null) {
            this.call.removeCallEventListener(this);
        }
        this.call = call;
        if (this.call != null) {
            this.call.addCallEventListener(this);

            // These run after fingerprintTried was cleared above, so a new fingerprint-locked call
            // always starts with the initial tip text.
            updateFingerprintState();
            updateInstructionalText();
            updateRejectMessages();
            updateCenterButton();

            getUi().setVideoAnswerAllowed(call != null && call.isVideoCall() && !VideoUtils.isVideoAnswerDisabled(getContext()));
        }
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        Log.verbose(AsusAnswerPresenter.this, "onStateChange(): " + newState);
        // The primary call for the new state may be null, which clears the tracked call and its
        // listeners.
        Call call = callList.getPrimaryCallForState(newState);
        setIncomingCall(call);
    }

    /**
     * A text id of 0 means no text. On a fingerprint-locked call the tip switches after
     * onFingerprintFailed, and in-call elements show only once the call has started.
     */
    private void updateInstructionalText() {

        boolean allowInstructionalText = getContext().getResources().getBoolean(R.bool.answer_allow_instructional_text);

        // With the resource flag off, the id stays 0, so the UI receives null text and no in-call
        // elements.
        int instructionalTextId = 0;
        boolean showInCallElements = false;

        if (allowInstructionalText) {

            if (call != null && call.hasLock(Call.CallLock.FINGERPRINT)) {
                instructionalTextId = R.string.fingerprint_unlock_tip_init;
                if (fingerprintTried) {
                    instructionalTextId = R.string.fingerprint_unlock_tip_tried;
                }
                if (call != null && call.hasStarted()) {
                    showInCallElements = true;
                }
            } else {
                int incomingCallState = InCallPresenter.getInstance().getIncomingCallController().getDefaultAudioRoute();
                // A default audio route of exactly 8 selects the hands-free tip; any other value
                // shows the plain unlock tip.
                if (incomingCallState == 8) {
                    instructionalTextId = R.string.answer_call_tip_hands_free;
                } else {
                    instructionalTextId = R.string.unlock_tip;
                }
            }
        }

        // The id 0 is mapped to null instead of being passed to getString.
        String instructionalString = instructionalTextId == 0 ? null : getContext().getString(instructionalTextId);
        getUi().showInstructionalText(instructionalString, showInCallElements);
    }


    public void answerCall(int incomingCallAction, IncomingCallController.ActionSource actionSource) {
        InCallPresenter.getInstance().getIncomingCallController().answerIncomingCall(incomingCallAction, actionSource, false);
    }

    public void answerCallAfterUnlock() {
        // Answers with the video state the controller has stored, and tags the action source as
        // UNLOCK.
        int pendingAction = InCallPresenter.getInstance().getIncomingCallController().getAnswerVideoState();
        InCallPresenter.getInstance().getIncomingCallController().answerIncomingCall(pendingAction, IncomingCallController.ActionSource.UNLOCK, false);
    }

    @Override
    public void onFingerprintFailed() {
        // Only the tip is refreshed here; the lock state itself changes through onLockChanged.
        fingerprintTried = true;
        updateInstructionalText();
    }

    public void closeSystemDialogsIfNeeded(boolean closeDialogs) {
        if(closeDialogs){
            sendCloseSystemDialogs();
        }
    }

    @Override
    public void onFingerprintIgnore() {
        InCallActivity inCallActivity = InCallPresenter.getInstance().getInCallActivity();
        // The answer screen is brought back only when the in-call activity exists and is visible.
        if (inCallActivity != null  && inCallActivity.isActivityVisible()) {
            getUi().showAnswerScreen();
        }
    }

    public void declineCallBySwipe() {
        InCallPresenter.getInstance().getIncomingCallController().declineCall(IncomingCallController.ActionSource.SWIPE);
    }

    public void rejectCallWithMessage(String message) {
        Log.verbose(AsusAnswerPresenter.this, "rejectCallWithMessage");
        InCallPresenter.getInstance().getIncomingCallController().rejectWithMessage(message);
    }

    public void rejectCallWithNewMessage() {
        Log.verbose(AsusAnswerPresenter.this, "rejectCallWithNewMessage");
        // Passes null in place of a canned text to the controller's reject path.
        InCallPresenter.getInstance().getIncomingCallController().rejectWithMessage(null);
    }

    @Override
    public void onIncomingCallEvent() {
        // Incoming-call events arriving while no call is tracked are ignored.
        if(call != null){
            updateInstructionalText();
            updateFingerprintState();
        }

    }

    @Override
    public void onCallVideoTechChanged(Call call) {
        // Video-tech changes of calls other than the tracked one are ignored.
        if(this.call == call) {
            updateRejectMessages();
        }
    }

    @Override
    public void onLockChanged(Call call) {
        // A lock change refreshes the UI only for the tracked call and only while it is still
        // incoming.
        if(this.call == call && this.call.isIncoming()){
            updateFingerprintState();
            updateInstructionalText();
            getUi().refreshCallState();
        }
    }

    @Override
    public void onScreenSizeChanged() {
        // All size-dependent state is recomputed before resetUi runs.
        updateRejectMessages();
        updateCenterButton();
        updateInstructionalText();
        getUi().resetUi();
    }

    @Override
    public void onKeyguardStateChanged() {
        // The keyguard affects only whether the SMS option is enabled, so only reject messages are
        // refreshed.
        updateRejectMessages();
    }

    @Override
    public void onStart() {
        InCallPresenter.getInstance().addInCallStateListener(this);
        InCallPresenter.getInstance().addInCallUiListener(this);
        InCallPresenter.getInstance().addIncomingCallEventListener(this);
        InCallPresenter.getInstance().addFingerprintEventListener(this);
        // The listeners are registered before the current incoming call is adopted, so state
        // changes delivered after registration are not missed.
        setIncomingCall(CallList.getInstance().getIncomingCall());
    }


    @Override
    public void onStop() {
        InCallPresenter.getInstance().removeInCallStateListener(this);
        InCallPresenter.getInstance().removeInCallUiListener(this);
        InCallPresenter.getInstance().removeIncomingCallEventListener(this);
        InCallPresenter.getInstance().removeFingerprintEventListener(this);
        // Passing null also removes the call event listener and the keyguard listener.
        setIncomingCall(null);
    }

    @Override
    public void onCallStarted(Call c) {
        // Once the tracked call has started, a fingerprint-locked call's tip may show its in-call
        // elements.
        if(call == c){
            updateInstructionalText();
        }
    }
}
