/*
 * Keeps a dialpad UI in step with the call that is outgoing or active. It shows that call's DTMF
 * digits, sends key presses to it as tones and hides the dialpad when the call chosen for display
 * changes. onStart registers this presenter for in-call state changes and seeds both tracked
 * calls, onCallStateChanged refreshes them, and onStop unregisters. processDtmfKey and
 * stopRemoteTone act only on currentCall, so they do nothing until onStart or a state change has
 * set it. Valid key presses may also record the call's number through IvrDbHelper.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.os.UserManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.teltario.asusincallui.ivr.IvrDbHelper;

/**
* Presenter for Dialpad.
*/
public class AsusDialpadPresenter extends BasePresenter<AsusDialpadPresenter.DialpadUi> implements
        InCallPresenter.InCallStateListener {
    /**
     * Read in maybeSaveAsIvrNumber for the auto-display dialpad setting.
     */
    private InCallPreferences preferences;

    /**
     * Interface for a class that implements the Dialpad UI.
     */
    public interface DialpadUi extends Ui {
        /**
         * Sets the dtmf text display.
         */
        void setDtmfDigits(String digits);

        /**
         * Shows a single dtmf digit.
         */
        void displayDtmfDigit(char digit);
    }

    /**
     * The outgoing-or-active call from the last update; the target of DTMF digits and tones, null
     * when there is none.
     */
    private Call currentCall;
    /**
     * Chosen by state: the outgoing call in OUTGOING, the active or background call in INCALL,
     * otherwise null; any change of it hides the dialpad.
     */
    private Call displayCall;

    public AsusDialpadPresenter(Context context, DialpadUi dialpadUi) {
        super(context, dialpadUi);
        this.preferences = new InCallPreferences(context);
    }

    /**
     * Does nothing when no in-call activity exists; otherwise asks for an animated hide.
     */
    private void hideDialpadInActivity() {
        InCallActivity inCallActivity = InCallPresenter.getInstance().getInCallActivity();
        if (inCallActivity != null) {
            inCallActivity.setDialpadVisible(/* visible */false, /* animate  */true);
        }
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState,
            CallList callList) {
        String dtmfDigits;

        final Call call = callList.getOutgoingOrActive();
        // Compared by identity with the previous call, so digits reach the UI only when a
        // different call, or none, becomes current; with no call the display is cleared to "".
        if (call != currentCall) {
            if (call != null) {
                dtmfDigits = call.getDtmfDigits();
            } else {
                dtmfDigits = "";
            }

            Log.verbose(this, "onStateChange: dtmfDigits == " + dtmfDigits);
            getUi().setDtmfDigits(dtmfDigits);
        }

        // Any state other than OUTGOING or INCALL leaves this null, so leaving those states while
        // a display call is set also hides the dialpad.
        Call nextDisplayCall = null;
        if (newState == InCallPresenter.InCallState.OUTGOING) {
            nextDisplayCall = callList.getOutgoingCall();
        } else if (newState == InCallPresenter.InCallState.INCALL) {
            nextDisplayCall = callList.getActiveOrBackgroundCall();
        }

        // For example, a state change that keeps the same call object leaves the dialpad alone,
        // while a change to a different call object hides it once.
        if (displayCall != nextDisplayCall) {
            displayCall = nextDisplayCall;
            hideDialpadInActivity();
        }

        // Stored only after the comparison above, so the next update compares against this call.
        currentCall = call;
        Log.debug(this, "AsusDialpadPresenter mCall = " + currentCall);

    }

    /**
     * Handles the event where the AsusDialpadPresenter is started or made active
     */
    @Override
    public void onStart() {
        // Matched by the removal in onStop.
        InCallPresenter.getInstance().addInCallStateListener(this);
        currentCall = CallList.getInstance().getOutgoingOrActive();

        final String dtmfDigits;
        Log.verbose(this, "onUiReady: mCall == " + currentCall);

        if (currentCall != null) {
            dtmfDigits = currentCall.getDtmfDigits();
        } else {
            dtmfDigits = "";
        }

        Log.verbose(this, "onUiReady: dtmfDigits == " + dtmfDigits);

        getUi().setDtmfDigits(dtmfDigits);

        // Falls back to the first call in the list when nothing is outgoing or active, so the
        // first state change hides the dialpad only if its display call differs from this one.
        displayCall = currentCall;
        if (displayCall == null) {
            displayCall = CallList.getInstance().getFirstCall();
        }
    }

    @Override
    public void onStop() {
        InCallPresenter.getInstance().removeInCallStateListener(this);
    }

    /**
     * The guards run in order: the user must be unlocked, auto-display must be on and the number
     * must be non-empty. The contact id comes from the cache, or 0 when there is no entry. It runs
     * on every valid key press, so repeats depend on the insert-if-not-exist call.
     */
    private void maybeSaveAsIvrNumber(Context context, Call call) {
        if (!context.getSystemService(UserManager.class).isUserUnlocked()) {
            Log.warning(this, "maybeSaveAsIvrNumber: Device is not user unlocked. Skip");
            return;
        }
        if (!preferences.isAutoDisplayDialpad()) {
            Log.verbose(this, "maybeSaveAsIvrNumber: isAutoDisplayDialpadEnabled=false. Skip");
            return;
        }
        String number = call.getNumber();
        if (TextUtils.isEmpty(number)) {
            Log.verbose(this, "maybeSaveAsIvrNumber: number is empty. Skip");
            return;
        }
        String callId = call.getCallId();
        ContactInfoCache contactInfoCache = ContactInfoCache.getInstance(context);
        ContactInfoCache.ContactCacheEntry entry = contactInfoCache.getInfo(callId);
        long contactIdOrZero = (entry != null) ? entry.contactId : 0;
        Log.verbose(this, "maybeSaveAsIvrNumber: "
                + "callId=" + callId
                + ", number=" + Log.redact(number)
                + ", contactIdOrZero=" + contactIdOrZero);
        IvrDbHelper.getInstance(context).asyncInsertNumberIfNotExist(number, contactIdOrZero);
    }

    public final void processDtmfKey(Context context, char dtmfKey) {
        Log.debug(this, "Processing dtmf key " + dtmfKey);
        // if it is a valid key, then update the display and send the dtmf tone.
        if (PhoneNumberUtils.is12Key(dtmfKey) && currentCall != null) {
            // The order is: echo the digit in the UI, append it to the call's digits, maybe save
            // the IVR number, then play the tone.
            Log.debug(this, "updating display and sending dtmf tone for '" + dtmfKey + "'");

            getUi().displayDtmfDigit(dtmfKey);

            currentCall.appendDtmfDigit(dtmfKey);
            maybeSaveAsIvrNumber(context, currentCall);
            currentCall.playDtmfTone(dtmfKey);
        } else {
            Log.debug(this, "ignoring dtmf request for '" + dtmfKey + "'");
        }
    }

    public void stopRemoteTone() {
        // Does nothing when there is no current call.
        if (currentCall != null) {
            Log.debug(this, "stopping remote tone");
            currentCall.stopDtmfTone();
        }
    }
}
