/*
 * Keeps one call, primaryCall, as the call on screen and pushes its display to the CallCardUi.
 * Three sources drive it: in-call state changes, contact lookups for a call id, and caller-ID
 * updates from the CallGuardManager. The registrations made in onStart must be undone in onStop.
 * Each state change picks the primary call, asks for its contact info when the call changed,
 * redraws the card and sets the ripple and the elapsed-time line. Contact and image callbacks
 * redraw only when their call id matches primaryCall.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.telecom.DisconnectCause;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.accessibility.AccessibilityEvent;

import com.teltario.asusincallui.call.State;
import com.teltario.asusincallui.callguard.CallGuardManager;
import com.teltario.asusincallui.util.PhoneNumberHelper;
import com.teltario.asusincallui.widget.callguard.AsusInCallUITouchPalInfo;
import com.teltario.asusincallui.widget.sns.SnsInfoCache;

/**
 * Presenter of the easy-mode call card (EzModeCallCardFragment). It shows the call on screen:
 * name, number and photo from the contact lookup, the elapsed time while the call is connected,
 * the hanging-up text, the ripple around the photo while the call rings, and the caller-ID search
 * status.
 */
public class CallCardPresenter extends BasePresenter<CallCardPresenter.CallCardUi>
        implements InCallPresenter.InCallStateListener, ContactInfoCache.ContactInfoCacheCallback,
        CallGuardManager.CallGuardInfoUpdateListener {

    public interface CallCardUi extends Ui {
        void setVisible(boolean on);
        void setCallCardVisible(boolean visible);
        boolean getPrivateContacts();
        void setPrimary(String number, String name, boolean nameIsNumber, String label,
                Drawable photo, boolean isConference, boolean canManageConference,
                boolean isSipCall, boolean isSecondaryCallExist, boolean isIncoming,
                int minBirthday, boolean isCallGuardSupport,
                AsusInCallUITouchPalInfo primaryTouchpalInfo, boolean isIncomeCall);
        void setSecondary(boolean show, String name, boolean nameIsNumber, String label,
                String providerLabel, Drawable providerIcon, boolean isConference,
                boolean canManageConference, Drawable photo, boolean isCallGuardSupport,
                AsusInCallUITouchPalInfo secondaryTouchpalInfo, boolean isIncomeCall);
        void setCallState(int state, int videoState, int sessionModificationState,
                DisconnectCause disconnectCause, String connectionLabel,
                Drawable connectionIcon, String gatewayNumber);
        void setPrimaryCallElapsedTime(boolean show, String duration);
        void setPrimaryName(String name, boolean nameIsNumber);
        void setPrimaryImage(Drawable imageDrawable);
        void setPrimaryPhoneNumber(String phoneNumber);
        void setPrimaryLabel(String label);
        void setCallbackNumber(String number, boolean isEmergencyCalls);
        void setPhotoVisible(boolean isVisible);
        void setProgressSpinnerVisible(boolean visible);
        void showManageConferenceCallButton(boolean visible);
        void setSecondaryCallElapsedTime(boolean show, String duration);
        void resetTouchPalPrimary(String displayName);
        void setTouchpalstate(InCallPresenter.InCallState state);
        InCallPresenter.InCallState getTouchpalstate();
        void setTouchPalPrimaryInternal(AsusInCallUITouchPalInfo touchPalInfo, String displayname);
        void setTouchPalPrimaryPhoto(AsusInCallUITouchPalInfo touchPalInfo);
        void startRippleAnimation();
        void stopRippleAnimation();
        void initRippleAnimation();
        void releaseAnimAtion();
        void showConferenceList(boolean show, boolean isSecondaryCallExist);
        void updatePrimaryCallDisplay(boolean isPrimaryConference, boolean isSecondaryCallVisible,
                boolean isIncoming);
        void showDualSimInfo(boolean showPrimary, boolean showSecondary);
        void showCallRecordingTime(boolean show);
        void updateCallRecoridngTime(String time, int callState, boolean isConference);
        void showTimeLine(int callState, boolean isConfCall);
        void showPrimaryBirthdayCake(int minBirthday);
        void stopSwapAnimation(boolean isConference);
        boolean isSwapAnimationStarted();
        boolean startSwapAnimation();
        boolean isCallRecordingTimeVisible();
        void setPrimaryCityId(EcidClient ecidClient);
        void setSecondaryCityId(EcidClient ecidClient);
        void initSecondaryCallView();
        void dispatchPopulateAccessibilityEvent(AccessibilityEvent event);
        void onDialpadVisiblityChange(boolean isShown);
        float getSpaceBesideCallCard();
        void animateForNewOutgoingCall(Point touchPoint);
        void showCallCard(boolean show);
        void restoreSocialNetworkPosition(int margin, int marginBottom);
        void setSocialNetworkPosition(boolean isConference, InCallPresenter.InCallState state,
                int marginBottom, int margin);
        void showPrimaryCallSocialNetworkInfo(InCallPresenter.InCallState state,
                SnsInfoCache.SnsCacheEntry entry);
        void enableEndCallText();
        void showSearchingStatus(boolean show);
    }

    /**
     * Each tick calls updatePrimaryCallElapsedTime; onCallStateChanged starts it with a one-second
     * period and stops it when no call is active or held.
     */
    private final CallTimer callTimer = new CallTimer(this::updatePrimaryCallElapsedTime);
    /**
     * Updated on every state change; updatePrimaryDisplayInfo passes it to CallList to find out
     * whether a second call exists.
     */
    private InCallPresenter.InCallState inCallState = InCallPresenter.InCallState.NO_CALLS;
    private Call primaryCall;
    /**
     * rippleInitialized records that initRippleAnimation has run. rippling records that the ripple
     * is running, so that start and stop reach the UI once per change.
     */
    private boolean rippleInitialized;
    private boolean rippling;

    public CallCardPresenter(Context context, CallCardUi ui) {
        super(context, ui);
    }

    @Override
    public void onStart() {
        final InCallPresenter inCallPresenter = InCallPresenter.getInstance();
        // Listeners are registered before the replay below, so a change that arrives during the
        // replay is not lost.
        inCallPresenter.addInCallStateListener(this);
        ContactInfoCache.getInstance(getContext()).addContactInfoListener(this);
        final CallGuardManager callGuardManager = inCallPresenter.getCallGuardManager();
        // A device without call guard has no manager. setPrimary then receives false for
        // call-guard support, and onInfoUpdated and onSearchingStatusChanged are never called.
        if (callGuardManager != null) {
            callGuardManager.addCallGuardInfoUpdateListener(this);
        }
        // NO_CALLS as the old state replays the current state, so the card is drawn even if no
        // change event follows.
        onCallStateChanged(InCallPresenter.InCallState.NO_CALLS, inCallPresenter.getInCallState(),
                CallList.getInstance());
    }

    @Override
    public void onStop() {
        final InCallPresenter inCallPresenter = InCallPresenter.getInstance();
        inCallPresenter.removeInCallStateListener(this);
        ContactInfoCache.getInstance(getContext()).removeContactInfoListener(this);
        final CallGuardManager callGuardManager = inCallPresenter.getCallGuardManager();
        if (callGuardManager != null) {
            callGuardManager.removeCallGuardInfoUpdateListener(this);
        }
        // Stops the ticks so that no elapsed-time updates reach the UI after stop.
        callTimer.stopTimer();
        // The ripple is released only if it was built, and both flags are reset, so the next
        // ringing call builds it again.
        if (rippleInitialized) {
            getUi().releaseAnimAtion();
            rippleInitialized = false;
            rippling = false;
        }
    }

    /**
     * Shows the given call, before the state listener has named one.
     */
    public void init(Context context, Call call) {
        // A null call keeps the current one. The same call again is ignored, so its contact lookup
        // is not requested twice.
        if (call != null && call != primaryCall) {
            primaryCall = call;
            ContactInfoCache.getInstance(context).requestContactInfo(call);
            updatePrimaryDisplayInfo();
        }
    }

    public Call getPrimaryCall() {
        return primaryCall;
    }

    /**
     * Stops the elapsed-time updates, so that a text put in their place stays.
     */
    public void disableCallTimer() {
        callTimer.stopTimer();
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        // Stored first because updatePrimaryDisplayInfo reads it when it looks for a secondary
        // call.
        inCallState = newState;
        getUi().setTouchpalstate(newState);

        final Call call = callList.getPrimaryCallForState(newState);
        // Contact info is requested only when the primary call changes. The card is still redrawn
        // on every state change, because the same call can become a conference or change whether
        // it is incoming.
        if (call != primaryCall) {
            primaryCall = call;
            if (call != null) {
                ContactInfoCache.getInstance(getContext()).requestContactInfo(call);
            }
        }
        if (primaryCall != null) {
            updatePrimaryDisplayInfo();
        }

        // The ripple runs only while the state is INCOMING; any other state stops it.
        updateRipple(newState == InCallPresenter.InCallState.INCOMING);

        // Order matters. A hanging-up call shows the end-call text. An active or held call gets
        // the one-second timer. Any other case, such as a ringing, dialing or absent call, stops
        // the timer and hides the time.
        if (primaryCall != null && primaryCall.getState() == State.DISCONNECTING) {
            getUi().enableEndCallText();
        } else if (primaryCall != null && primaryCall.isActiveOrOnHold()) {
            callTimer.startTimer(1000L);
        } else {
            callTimer.stopTimer();
            getUi().setPrimaryCallElapsedTime(false, null);
        }
    }

    /**
     * The ripple set is built once, the first time the call rings, and released in onStop.
     */
    private void updateRipple(boolean ringing) {
        // Trace: the first INCOMING builds and starts the ripple. A second INCOMING does nothing.
        // INCALL stops it. A later INCOMING starts it again without building it.
        if (ringing && !rippling) {
            if (!rippleInitialized) {
                getUi().initRippleAnimation();
                rippleInitialized = true;
            }
            getUi().startRippleAnimation();
            rippling = true;
        } else if (!ringing && rippling) {
            getUi().stopRippleAnimation();
            rippling = false;
        }
    }

    private void updatePrimaryCallElapsedTime() {
        if (primaryCall == null) {
            return;
        }
        // A connect time of zero or less means the call has not connected yet, so the shown time
        // is left unchanged.
        final long connectTimeMillis = primaryCall.getConnectTimeMillis2();
        if (connectTimeMillis > 0) {
            final long duration = System.currentTimeMillis() - connectTimeMillis;
            // Example: a call connected 83 500 ms ago gives 83 seconds, which is formatted as
            // "01:23".
            getUi().setPrimaryCallElapsedTime(true, DateUtils.formatElapsedTime(duration / 1000));
        }
    }

    /**
     * Without a contact name the number takes the name line and the number line stays empty.
     * Caller-ID results reach the card through the contact entry, so no touch-pal info is given.
     */
    private void updatePrimaryDisplayInfo() {
        final ContactInfoCache.ContactCacheEntry entry =
                ContactInfoCache.getInstance(getContext()).getInfo(primaryCall.getCallId());
        final String name;
        final String number;
        final boolean nameIsNumber;
        // Example: an entry with showName true and name "Ann" shows "Ann" with the entry's number.
        // If showName is false or the name is empty, the number is used as the name.
        if (entry != null && entry.showName && !TextUtils.isEmpty(entry.name)) {
            name = entry.name;
            number = entry.number;
            nameIsNumber = false;
        } else {
            // Without an entry, or with an entry that has no number, the call's own number is
            // shown.
            name = entry != null && !TextUtils.isEmpty(entry.number)
                    ? entry.number : primaryCall.getNumber();
            number = null;
            nameIsNumber = true;
        }
        // Passes the current state and excludes the primary call, so only another active or held
        // call counts.
        final boolean isSecondaryCallExist =
                CallList.getInstance().getSecondaryCall(inCallState, primaryCall) != null;
        // Label and photo are null and minBirthday is 0 when no entry exists yet. The later
        // onContactInfoComplete fills them in.
        getUi().setPrimary(number, name, nameIsNumber,
                entry != null ? entry.label : null,
                entry != null ? entry.photoDrawable : null,
                primaryCall.isConference(), primaryCall.canManageConference(),
                PhoneNumberHelper.isSipNumber(primaryCall.getNumber()), isSecondaryCallExist,
                primaryCall.isIncoming(), entry != null ? entry.minBirthday : 0,
                InCallPresenter.getInstance().getCallGuardManager() != null, null,
                primaryCall.wasIncomingCall());
    }

    private boolean isPrimaryCall(String callId) {
        // With no primary call, every callback is dropped, so callbacks for calls that are not
        // shown never touch the card.
        return primaryCall != null && primaryCall.getCallId().equals(callId);
    }

    @Override
    public void onContactInfoComplete(String callId, ContactInfoCache.ContactCacheEntry entry) {
        // Contact info can arrive for any call with a pending lookup; only the one on screen
        // redraws.
        if (isPrimaryCall(callId)) {
            updatePrimaryDisplayInfo();
        }
    }

    @Override
    public void onImageLoadComplete(String callId, ContactInfoCache.ContactCacheEntry entry) {
        if (isPrimaryCall(callId)) {
            // Only the photo is replaced; the rest of the card stays as drawn.
            getUi().setPrimaryImage(entry.photoDrawable);
        }
    }

    @Override
    public void onInfoUpdated() {
        // Without a primary call there is nothing to redraw, and updatePrimaryDisplayInfo would
        // dereference null.
        if (primaryCall != null) {
            updatePrimaryDisplayInfo();
        }
    }

    @Override
    public void onSearchingStatusChanged(boolean isSearching) {
        // Passed on whatever the primary call is, since the search status does not depend on a
        // call id.
        getUi().showSearchingStatus(isSearching);
    }
}
