/*
 * Drives the in-call translation chat screen. It listens to audio route changes, in-call state
 * changes, contact lookups, UI events and the translation manager, and turns each of them into
 * calls on the ChatUi. onStart registers all five listener roles and fetches the manager from
 * InCallPresenter, so every public method that uses mAsusTranslationManager needs onStart to have
 * run first; onStop unregisters them. Several callbacks post their UI work through the in-call
 * activity's runOnUiThread and drop it when no activity exists. mPrimaryCall and mCallActive
 * decide whether the elapsed-time timer runs, and mCanTranslate decides whether audio flag 0 is
 * shown.
 */
package com.teltario.asusincallui.translation;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.telecom.CallAudioState;

import com.teltario.asusincallui.AudioModeProvider;
import com.teltario.asusincallui.BasePresenter;
import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.CallTimer;
import com.teltario.asusincallui.ContactInfoCache;
import com.teltario.asusincallui.InCallActivity;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.Ui;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class AsusTranslationPresenter extends BasePresenter<AsusTranslationPresenter.ChatUi>
        implements AudioModeProvider.AudioModeListener, InCallPresenter.InCallStateListener,
        ContactInfoCache.ContactInfoCacheCallback, AsusTranslationManager.Listener,
        InCallPresenter.InCallUiListener {

    private static final String TAG = "AsusTranslationPresenter";
    /**
     * Contact data for mPrimaryCall. It is null until the cache has an entry or a lookup
     * completes, and while it is null getDisplayName yields null.
     */
    private ContactInfoCache.ContactCacheEntry mContactCacheEntry = null;
    /**
     * The call whose name and elapsed time are shown. It is replaced by setActiveCallState and
     * onCallStateChanged, and onCallStateChanged compares it by reference.
     */
    private Call mPrimaryCall;
    private AsusTranslationManager mAsusTranslationManager;
    /**
     * Calls onTimerTick while running. Only updateTimerState starts or stops it.
     */
    private final CallTimer mElapsedTimer;
    /**
     * Set only by setActiveCallState. The timer runs only while this is true.
     */
    private boolean mCallActive = false;
    /**
     * Recomputed by refreshCallState. While it is false, updateAudioState hides flag 0 whatever
     * routes are supported.
     */
    private boolean mCanTranslate = false;

    /**
     * Takes the primary call from CallList's active call rather than from the in-call state, so it
     * can differ from the call onCallStateChanged picked. The timer is then started or stopped to
     * match.
     */
    public void setActiveCallState(boolean isCallActive) {
        mPrimaryCall = CallList.getInstance().getActiveCall();
        mCallActive = isCallActive;
        updateTimerState();
    }

    /**
     * Each tick shows the time for mPrimaryCall; updateTimerState only starts the timer while that
     * call is non-null.
     */
    private void onTimerTick() {
        updateElapsedTime(mPrimaryCall);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isMultiWindow) {
        Log.debugTagged(TAG, "onUiMultiWindowChanged(): isMultiWindow = " + isMultiWindow);
        getUi().setMultiWindow(isMultiWindow);
    }

    @Override
    public void onLocaleChanged(Locale locale) {
        Log.debugTagged(TAG, "onResetCandidateText(): locale = " + locale);
        getUi().setCandidateLocale(locale);
    }

    @Override
    public void onSpeakIndexChanged(int speakingIndex) {
        // Posted to the UI thread. If no in-call activity exists, the index is dropped rather than
        // queued.
        final Activity activity = InCallPresenter.getInstance().getInCallActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> updateSpeakIndex(speakingIndex));
        }
    }

    private void updateSpeakIndex(int speakingIndex) {
        getUi().setSpeakIndex(speakingIndex);
    }

    @Override
    public void onMessageAdded2(TranslationMessage newMessage) {
        Log.debugTagged(TAG, "onMessageAdded(): ");
        // Same rule as onSpeakIndexChanged: the new message is appended on the UI thread, and it
        // is lost when no activity is shown.
        final Activity activity = InCallPresenter.getInstance().getInCallActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> addMessageToUi(newMessage));
        }
    }

    /**
     * Implements {@link ContactInfoCache.ContactInfoCacheCallback}.
     */
    @Override
    public void onContactInfoComplete(String callId, ContactInfoCache.ContactCacheEntry entry) {
        if (mPrimaryCall == null || !mPrimaryCall.getCallId().equals(callId)) {
            // Ignore any call which isn't the primary call being showed.
            return;
        }
        // The entry is stored before posting so that the posted refreshDisplayName reads it. A
        // later call change can overwrite the entry before the runnable runs.
        mContactCacheEntry = entry;
        final Activity activity = InCallPresenter.getInstance().getInCallActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> refreshDisplayName());
        }
    }

    @Override
    public void onAudioRouteChanged(int newRoute, int supportedModeMask) {
        Log.info(this, "onAudioMode(): mode = " + newRoute + ", supported = " + supportedModeMask);
        // Every audio callback recomputes the whole audio display and flag 0 from
        // AudioModeProvider, rather than applying only the reported change.
        updateAudioState();
    }

    @Override
    public void onActiveBluetoothDeviceChanged(BluetoothDevice bluetoothDevice) {
        updateAudioState();
    }

    /**
     * Implements {@link AudioModeProvider.AudioModeListener}.
     */
    @Override
    public void onSupportedBluetoothDevicesChanged(Collection<BluetoothDevice> supportedBluetoothDevices) {
        updateAudioState();
    }

    /**
     * Implements {@link InCallPresenter.InCallStateListener}.
     */
    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState,
            CallList callList) {
        // May be null. A null call clears the cached contact entry below.
        Call call = callList.getPrimaryCallForState(newState);

        // Update the primary call when a new call comes in or when we lose the primary call.
        if (mPrimaryCall != call) {
            final String oldCallId = (mPrimaryCall != null) ? mPrimaryCall.getCallId() : null;
            final String newCallId = (call != null) ? call.getCallId() : null;
            Log.verbose(this, "onStateChange(): Primary call: "  + oldCallId + " -> " + newCallId);
            mPrimaryCall = call;
            if (call != null) {
                // A cached entry is used at once. On a miss, requestContactInfo is asked to look it up, and
                // the name is filled in when onContactInfoComplete reports this call's id.
                ContactInfoCache contactInfoCache = ContactInfoCache.getInstance(getContext());
                mContactCacheEntry = contactInfoCache.getInfo(newCallId);
                if (mContactCacheEntry == null) {
                    ContactInfoCache.getInstance(getContext()).requestContactInfo(call);
                }
                final Activity activity = InCallPresenter.getInstance().getInCallActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> refreshDisplayNameForCall());
                }
            } else {
                mContactCacheEntry = null;
            }
        }
        // Runs whether or not the primary call changed, so translation eligibility, audio flags
        // and the timer follow every state change.
        refreshCallState();
        updateTimerState();
    }

    private void refreshDisplayNameForCall() {
        getUi().setDisplayName(getDisplayName());
    }
 
    @Override
    public void onTranslationStateChanged(boolean result) {
        Log.debugTagged(TAG, "onNotifySdkState(): reult = " + result);
        // The one result sets the visibility of flags 1, 2 and 3. Each flag is set in its own
        // posted runnable, in that order, and none of them runs when no activity exists.
        final Activity activity = InCallPresenter.getInstance().getInCallActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> applySdkFlag1(result));
            activity.runOnUiThread(() -> applySdkFlag2(result));
            activity.runOnUiThread(() -> applySdkFlag3(result));
        }
    }

    @Override
    public void onToPlayChanged(boolean isToPlay) {
        Log.debugTagged(TAG, "onEnabledToPlay(): state = " + isToPlay);
        // Unlike the other manager callbacks here, this calls the UI directly without
        // runOnUiThread.
        getUi().setFlagEnabled(2, isToPlay);
    }

    @Override
    public void onMessagesUpdated(List<TranslationMessage> messages, int currentSpeakIndex) {
        // Changes the list it is given: it may append an advisory and clear one message's
        // animation flag, then hands that same list to the UI. An empty list is passed through
        // unchanged.
        Log.debugTagged(TAG, "onRestoreMessage(): currentSpeakIndex = " + currentSpeakIndex);
        if (!messages.isEmpty()) {
            // Append the history advisory unless the list already ends with it or with a default message.
            TranslationMessage lastMessage = messages.get(messages.size() - 1);
            if (!lastMessage.isHistoryAdvisory && !lastMessage.isDefault) {
                TranslationMessage historyAdvisoryMessage = TranslationMessage.createHistoryAdvisoryMessage(getContext());
                // createHistoryAdvisoryMessage returns null only for a null context, and in that
                // case nothing is appended.
                if (historyAdvisoryMessage != null) {
                    messages.add(historyAdvisoryMessage);
                }
            }
            // The message being spoken does not replay its animation.
            if (currentSpeakIndex > -1) {
                // Any value above -1 is used as an index into the list, which may now include the
                // appended advisory. For example, with three messages and index 2, the third
                // message gets isShowAnim false.
                TranslationMessage currentMessage = messages.get(currentSpeakIndex);
                if (currentMessage != null) {
                    currentMessage.isShowAnim = false;
                }
            }
        }
        getUi().setMessages(messages);
    }

    @Override
    public void onStart() {
        Log.debugTagged(TAG, "onUiReady():");
        // The manager is registered last: it is fetched, listened to, and only then is
        // setUpUserState2 called. So any callback it raises from there already reaches this
        // presenter.
        AudioModeProvider.getInstance().addListener(this);
        InCallPresenter.getInstance().addInCallStateListener(this);
        ContactInfoCache.getInstance(getContext()).addContactInfoListener(this);
        InCallPresenter.getInstance().addInCallUiListener(this);
        mAsusTranslationManager = InCallPresenter.getInstance().getTranslationManager();
        mAsusTranslationManager.addListener(this);
        mAsusTranslationManager.setUpUserState2();
    }

    @Override
    public void onStop() {
        Log.debugTagged(TAG, "onUiUnready(): ");
        // Unregisters the same five roles. The manager reference is kept, so methods such as
        // sendTranslationText still reach it after stop.
        AudioModeProvider.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeInCallStateListener(this);
        ContactInfoCache.getInstance(getContext()).removeContactInfoListener(this);
        InCallPresenter.getInstance().removeInCallUiListener(this);
        mAsusTranslationManager.removeListener(this);
    }

    /**
     * Refreshes the call, audio and display name state of the UI.
     */
    public void refreshStateOnShow() {
        // The timer is not touched here; it only follows setActiveCallState and
        // onCallStateChanged.
        refreshCallState();
    }

    public AsusTranslationPresenter(Context context, ChatUi ui) {
        super(context, ui);
        // The tick callback is bound once for the presenter's lifetime; tick scheduling is left to
        // CallTimer.
        mElapsedTimer = new CallTimer(this::onTimerTick);
    }

    private void updateAudioState() {
        final AudioModeProvider audioModeProvider = AudioModeProvider.getInstance();
        final boolean isBluetoothSupported = audioModeProvider.isRouteSupported(CallAudioState.ROUTE_BLUETOOTH);
        // The route can be switched when both the speaker and the earpiece or wired headset are supported.
        final boolean canSwitchAudioRoute =
                audioModeProvider.isRouteSupported(CallAudioState.ROUTE_SPEAKER)
                        && audioModeProvider.isRouteSupported(CallAudioState.ROUTE_WIRED_OR_EARPIECE);
        // While Bluetooth is a supported route, the speaker is never reported as on, even if the
        // speaker route is active.
        final boolean isSpeakerOn = !isBluetoothSupported
                && audioModeProvider.isRouteActive(CallAudioState.ROUTE_SPEAKER);
        // Example: speaker and earpiece supported, no Bluetooth, speaker active, mCanTranslate
        // true gives canSwitchAudioRoute true, so flag 0 is visible and enabled. Adding Bluetooth
        // support keeps flag 0 visible but not enabled.
        final boolean isEnabled = mCanTranslate && (canSwitchAudioRoute || isBluetoothSupported);
        getUi().updateAudioDisplay(audioModeProvider.getAudioRoute(),
                audioModeProvider.getSupportedRouteMask(),
                isBluetoothSupported,
                audioModeProvider.getActiveBluetoothDevice(),
                audioModeProvider.getSupportedBluetoothDevices());
        getUi().setFlagVisible(0, isEnabled);
        getUi().setFlagEnabled(0, isSpeakerOn);
    }

    /**
     * Updates the elapsed time of the call shown in the UI.
     *
     * @param call The active call.
     */
    private void updateElapsedTime(Call call) {
        // -1 means no usable time. It is sent when the call has no positive connect time or is not
        // active. Example: connected at 1,000,000 ms and now 1,065,000 ms gives 65,000. A negative
        // result is logged but still sent.
        long duration = -1L;
        if ((call.getConnectTimeMillis2() > 0) && call.isActive()) {
            final long currentTimeMillis = System.currentTimeMillis();
            final long connectTimeMillis = call.getConnectTimeMillis2();
            duration = currentTimeMillis - connectTimeMillis;
            if (duration < 0L) {
                Log.warning(TAG, "updateElapsedTime: Error, call=" + call.getCallId()
                        + ", duration=" + duration
                        + ", currentTimeMillis=" + currentTimeMillis
                        + ", connectTimeMillis=" + connectTimeMillis);
            }
        }
        getUi().setElapsedTime(call.getCallId(), duration);
    }

    public void sendTranslationText(String text) {
        mAsusTranslationManager.inputTextDirectly2(text);
    }

    private void refreshCallState() {
        InCallPresenter.InCallState state = InCallPresenter.getInstance().getInCallState();
        Call call = CallList.getInstance().getPrimaryCallForState(state);
        // Translation needs an active, non-incoming state and a primary call that is neither
        // disconnecting nor disconnected. This must be set before updateAudioState, which reads
        // it.
        mCanTranslate = state.isActiveCall() && !state.isIncoming() && call != null && !call.isDisconnecting() && !call.isDisconnected();
        updateAudioState();
        // With no primary call, the stored contact entry and the shown name are left as they were.
        if (call != null) {
            ContactInfoCache contactInfoCache = ContactInfoCache.getInstance(getContext());
            mContactCacheEntry = contactInfoCache.getInfo(call.getCallId());
            if (mContactCacheEntry ==  null) {
                ContactInfoCache.getInstance(getContext()).requestContactInfo(call);
            }
            // On a cache miss this shows null now; the name arrives later through
            // onContactInfoComplete.
            getUi().setDisplayName(getDisplayName());
        }
    }

    private String getDisplayName() {
        String displayName = null;
        // Prefers the contact name and falls back to the number. Returns null when there is no
        // entry.
        if (mContactCacheEntry != null) {
            displayName = (mContactCacheEntry.name != null) ? mContactCacheEntry.name : mContactCacheEntry.number;
        }
        return displayName;
    }

    private void refreshDisplayName() {
        getUi().setDisplayName(getDisplayName());
    }

    private void updateTimerState() {
        // All three must hold: setActiveCallState reported the call active, a primary call exists,
        // and that call itself reports active.
        final boolean shouldBeRunning = mCallActive && mPrimaryCall != null && mPrimaryCall.isActive();
        if (shouldBeRunning) {
            mElapsedTimer.startTimer(1000L);
        } else {
            mElapsedTimer.stopTimer();
        }
    }

    private void addMessageToUi(TranslationMessage newMessage) {
        getUi().addMessage(newMessage);
    }

    private void applySdkFlag1(boolean isSdkReady) {
        getUi().setFlagVisible(1, isSdkReady);
    }

    private void applySdkFlag2(boolean isSdkActive) {
        getUi().setFlagVisible(2, isSdkActive);
    }

    private void applySdkFlag3(boolean isSdkActive) {
        getUi().setFlagVisible(3, isSdkActive);
    }

    public void setTranslationEnabled(boolean enabled) {
        mAsusTranslationManager.enableToPlay2(enabled);
    }

    public void setAudioMode(int mode) {
        AudioModeProvider.getInstance().setAudioRoute(mode);
    }

    /**
     * Switches the translation to the manager's current language pair.
     */
    public void startTranslation() {
        mAsusTranslationManager.switchLanguage2(mAsusTranslationManager.getFromLang(), mAsusTranslationManager.getToLang(), true);
    }

    /**
     * Stops sdk translation.
     */
    public void stopTranslation() {
        mAsusTranslationManager.stop2();
    }

    public void setActivityDisplay(boolean isNavBarVisisble) {
        // Does nothing when no in-call activity is shown.
        InCallActivity incallActivity = InCallPresenter.getInstance().getInCallActivity();
        if (incallActivity != null) {
            incallActivity.updateNavigationBarColor2(isNavBarVisisble);
        }
    }

    /**
     * Every method has an empty default, so a UI implements only what it shows and the rest are
     * no-ops. Flag methods take an index: this presenter sets visibility on 0 to 3 and the enabled
     * state on 0 and 2.
     */
    public interface ChatUi extends Ui {
        default void addMessage(TranslationMessage message) {}
        default void updateAudioDisplay(int newRoute,int route,
                boolean showAudioMode, BluetoothDevice bluetoothDevice,
                Collection<BluetoothDevice> connectedBluetoothDevices) {}
        default void setFlagVisible(int flag, boolean isEnabled) {}
        default void setFlagEnabled(int flag, boolean isEnabled) {}
        default void setElapsedTime(String callId, long duration) {}
        default void setDisplayName(String displayName) {}
        default void setCandidateLocale(Locale locale) {}
        default void setSpeakIndex(int speakingIndex) {}
        default void setMultiWindow(boolean isMultiWindow) {}
        default void setMessages(List<TranslationMessage> messages) {}
    }
}
