package com.teltario.asusincallui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.teltario.asusincallui.call.State;
import com.teltario.asusincallui.callguard.CallGuardManager;

/**
 * Presenter of the easy-mode call card AsusEzModeCallCardFragment. It shows the call on screen:
 * name, number and photo from the contact lookup, the call state, the direction icon and elapsed
 * time, the caller's location, the pulse while the call rings and the caller-ID search status.
 */
public class AsusEzModeCallCardPresenter extends BasePresenter<AsusEzModeCallCardPresenter.CallCardUi>
        implements InCallPresenter.InCallStateListener, ContactInfoCache.ContactInfoCacheCallback,
        CallGuardManager.CallGuardInfoUpdateListener {

    public interface CallCardUi extends Ui {
        void setPrimaryImage(Drawable image);
        void setPrimaryCall(String name, String number, boolean nameIsNumber, Drawable photoDrawable,
                boolean callPendingOrComplete, Drawable backgroundDrawable, int numberType);
        void setPrimaryCallState(int state);
        void setCallState(int callState);
        void setCallIndicator(int callIndIcon);
        void updateRecordingTime(long duration);
        void setCallGuardLocation2(boolean is_show, String location);
        void setCommunityReport2(boolean is_show, String blockCount, int blockCountColor,
                String tagCount, int tagCountColor);
        void setSecondaryCall(boolean hasCall, String name, boolean nameIsNumber,
                Drawable photoDrawable, Drawable background);
        void setSecondaryPhoto(Drawable drawable);
        void updatePrimaryElapsedTime(long duration);
        void hidePrimaryElapsedTime();
        void hideSecondaryCall();
        void hideCallGuard();
        void updateSecondaryElapsedTime(long duration);
        void hideSecondaryElapsedTime();
        void showSearchingStatus2(boolean show);
        void setCallSubtitle(String text, boolean isTts);
        void playSwapAnimation2();
        void showSwapAnimation();
        void hideRecordingTime2();
        void hideSwapAnimation();
        void setCardAlpha(float alpha);
        void setCallCardOptions(boolean showOptionsMenu, boolean showMuteMenuItem,
                boolean showEndCallMenuItem);
        void scheduleAccessibilityEvent();
        void populateAccessibilityEvent(AccessibilityEvent event);
    }

    private final CallTimer callTimer = new CallTimer(this::updatePrimaryElapsedTime);
    private Call primaryCall;

    public AsusEzModeCallCardPresenter(Context context, CallCardUi ui) {
        super(context, ui);
    }

    @Override
    public void onStart() {
        final InCallPresenter inCallPresenter = InCallPresenter.getInstance();
        inCallPresenter.addInCallStateListener(this);
        ContactInfoCache.getInstance(getContext()).addContactInfoListener(this);
        final CallGuardManager callGuardManager = inCallPresenter.getCallGuardManager();
        if (callGuardManager != null) {
            callGuardManager.addCallGuardInfoUpdateListener(this);
        }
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
        callTimer.stopTimer();
        getUi().hideSwapAnimation();
    }

    /**
     * Shows the given call, before the state listener has named one.
     */
    public void init(Context context, Call call) {
        if (call != null && call != primaryCall) {
            primaryCall = call;
            ContactInfoCache.getInstance(context).requestContactInfo(call);
            updatePrimaryDisplayInfo();
        }
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState, CallList callList) {
        final Call call = callList.getPrimaryCallForState(newState);
        if (call != primaryCall) {
            primaryCall = call;
            if (call != null) {
                ContactInfoCache.getInstance(getContext()).requestContactInfo(call);
                getUi().scheduleAccessibilityEvent();
            }
        }
        if (primaryCall == null) {
            callTimer.stopTimer();
            getUi().hidePrimaryElapsedTime();
            getUi().hideSwapAnimation();
            return;
        }

        updatePrimaryDisplayInfo();
        getUi().setCallState(primaryCall.getState().ordinal());
        // 2 puts the incoming icon by the call time, 1 the outgoing one.
        getUi().setCallIndicator(primaryCall.wasIncomingCall() ? 2 : 1);
        if (newState == InCallPresenter.InCallState.INCOMING) {
            getUi().showSwapAnimation();
        } else {
            getUi().hideSwapAnimation();
        }
        if (primaryCall.isActiveOrOnHold()) {
            callTimer.startTimer(1000L);
        } else {
            callTimer.stopTimer();
            getUi().hidePrimaryElapsedTime();
        }
    }

    private void updatePrimaryElapsedTime() {
        if (primaryCall == null) {
            return;
        }
        final long connectTimeMillis = primaryCall.getConnectTimeMillis2();
        if (connectTimeMillis > 0) {
            getUi().updatePrimaryElapsedTime(System.currentTimeMillis() - connectTimeMillis);
        }
    }

    /**
     * Without a contact name the name line is left empty and the number is shown as the name.
     */
    private void updatePrimaryDisplayInfo() {
        final ContactInfoCache.ContactCacheEntry entry =
                ContactInfoCache.getInstance(getContext()).getInfo(primaryCall.getCallId());
        final boolean hasName = entry != null && entry.showName && !TextUtils.isEmpty(entry.name);
        final String number = entry != null && !TextUtils.isEmpty(entry.number)
                ? entry.number : primaryCall.getNumber();
        final State state = primaryCall.getState();
        getUi().setPrimaryCall(hasName ? entry.name : null, number, !hasName,
                entry != null ? entry.photoDrawable : null,
                state == State.DISCONNECTING || state == State.DISCONNECTED, null, 0);
        getUi().setCallGuardLocation2(true, entry != null ? entry.location : null);
    }

    private boolean isPrimaryCall(String callId) {
        return primaryCall != null && primaryCall.getCallId().equals(callId);
    }

    @Override
    public void onContactInfoComplete(String callId, ContactInfoCache.ContactCacheEntry entry) {
        if (isPrimaryCall(callId)) {
            updatePrimaryDisplayInfo();
        }
    }

    @Override
    public void onImageLoadComplete(String callId, ContactInfoCache.ContactCacheEntry entry) {
        if (isPrimaryCall(callId)) {
            getUi().setPrimaryImage(entry.photoDrawable);
        }
    }

    @Override
    public void onInfoUpdated() {
        if (primaryCall != null) {
            updatePrimaryDisplayInfo();
        }
    }

    @Override
    public void onSearchingStatusChanged(boolean isSearching) {
        getUi().showSearchingStatus2(isSearching);
    }
}
