/*
 * Forwards each lifecycle callback to InCallPresenter and to the list of InCallActivityComponent
 * helpers, and turns the state of CallList into fragment transactions. onInCallStateChanged picks
 * one SCREEN_ value, showScreen adds or removes the tagged fragments and shows or dismisses the
 * two dialog fragments, and the components then hear onCallStarted, onCallEnded and onUpdateUi.
 * Fragments are always looked up again by tag rather than kept in fields, so the fragment manager
 * is the record of what is shown. The activity tracks dialpad visibility itself, and a finish
 * request waits while any finish lock is held.
 */
package com.teltario.asusincallui;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.teltario.asusincallui.component.BackgroundManager;
import com.teltario.asusincallui.component.CallRecordingConfirmDialog;
import com.teltario.asusincallui.component.ErrorDialog;
import com.teltario.asusincallui.component.InCallActivityComponent;
import com.teltario.asusincallui.component.OrientationManager;
import com.teltario.asusincallui.component.SelectAudioUi;
import com.teltario.asusincallui.component.ToastManager;
import com.teltario.asusincallui.component.UiFlagManager;
import com.teltario.asusincallui.externalstate.ContactsThemeState;
import com.teltario.asusincallui.externalstate.ThemeState;
import com.teltario.asusincallui.translation.AsusTranslationFragment;
import com.teltario.asusincallui.translation.AsusTranslationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The in-call screen. It shows one screen for the state of the calls: the answer screen for a
 * ringing call, the call card with the call buttons for dialing, active and held calls, the video
 * call screen for a video call, and the dialpad over them; the account chooser and the
 * video-upgrade request show as dialogs. InCallPresenter drives it through onInCallStateChanged.
 */
public class InCallActivity extends AppCompatActivity implements FragmentDisplayManager {

    /**
     * Compared with currentScreen; the activity starts at SCREEN_NONE, so the first state with
     * calls always reaches showScreen.
     */
    public static final int SCREEN_NONE = 0;
    public static final int SCREEN_ANSWER = 1;
    public static final int SCREEN_IN_CALL = 2;
    public static final int SCREEN_VIDEO_CALL = 3;
    public static final int SCREEN_SELECT_ACCOUNT = 4;
    public static final int SCREEN_VIDEO_UPGRADE_REQUEST = 5;

    /**
     * Each fragment is found again through its tag on every update, including fragments the
     * fragment manager restores after the activity is recreated.
     */
    private static final String TAG_ANSWER = "tag_answer_fragment";
    private static final String TAG_CALL_CARD = "tag_call_card_fragment";
    private static final String TAG_CALL_BUTTON = "tag_call_button_fragment";
    private static final String TAG_VIDEO_CALL = "tag_video_call_fragment";
    private static final String TAG_DIALPAD = "tag_dialpad_fragment";
    private static final String TAG_SELECT_ACCOUNT = "tag_select_account_fragment";
    private static final String TAG_VIDEO_UPGRADE_REQUEST = "tag_video_upgrade_request_fragment";
    private static final String TAG_TRANSLATION = "tag_translation_fragment";

    private final List<InCallActivityComponent> components = new ArrayList<>();
    /**
     * A set, so adding the same lock twice counts once and a single removal releases it.
     */
    private final Set<Object> finishLocks = new HashSet<>();
    private ThemeState themeState;
    /**
     * Changed only in showScreen.
     */
    private int currentScreen = SCREEN_NONE;
    private boolean uiReady;
    private boolean inForeground;
    private boolean activityVisible;
    private boolean dialpadVisible;
    /**
     * Set when finishing is asked for while locks are held; removeFinishLock then finishes once
     * the last lock goes.
     */
    private boolean finishPending;
    /** Easy mode shows its own call card, call buttons and dialpad; read once per activity. */
    private boolean ezMode;
    private android.app.AlertDialog postCharWaitDialog;

    public ThemeState getThemeState() {
        return themeState;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both are set before super.onCreate, so they already hold values when fragments are
        // restored there.
        themeState = new ContactsThemeState(this);
        ezMode = AsusInCallUIUtils.isEzMode(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incall_screen);
        // The list order is the order in which every callback below reaches the components.
        components.add(new BackgroundManager(this, false));
        components.add(new OrientationManager(this));
        components.add(new ToastManager(this));
        components.add(new UiFlagManager(this));
        components.add(new SelectAudioUi(this));
        components.add(new CallRecordingConfirmDialog(this, themeState));
        components.add(new ErrorDialog(this, themeState));
        // The components take their listeners in onStopUi and release them in onBackPressed,
        // so those two run once, at creation and at destruction.
        for (InCallActivityComponent component : components) {
            component.onStopUi();
        }
        // True from here until the start of onDestroy.
        uiReady = true;
        // The presenter knows this activity before handleIntent asks it to update the UI.
        InCallPresenter.getInstance().registerActivity(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, so getIntent returns it and not the one that started the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        InCallPresenter.getInstance().updateUi();
        // The dialpad extra opens the dialpad without animation, after the UI has been updated for
        // the current calls.
        if (intent != null && intent.getBooleanExtra("InCallActivity.show_dialpad", false)) {
            showDialpad(true, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // activityVisible is true between onStart and onStop; inForeground is true between
        // onResume and onPause.
        activityVisible = true;
        InCallPresenter.getInstance().onActivityStarted2(this);
        for (InCallActivityComponent component : components) {
            component.onStartUi();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        InCallPresenter.getInstance().onUiShowing2(this, true);
        for (InCallActivityComponent component : components) {
            component.onResumeUi();
        }
    }

    @Override
    protected void onPause() {
        // The mirror of onResume: the components pause before the presenter hears that the UI is
        // hidden, while onResume tells the presenter first.
        inForeground = false;
        for (InCallActivityComponent component : components) {
            component.onPauseUi();
        }
        InCallPresenter.getInstance().onUiShowing2(this, false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        activityVisible = false;
        InCallPresenter.getInstance().updateIsChangingConfigurations();
        InCallPresenter.getInstance().onActivityStopped2(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        uiReady = false;
        // A post-dial dialog still showing is dismissed so that it does not outlive the activity.
        if (postCharWaitDialog != null && postCharWaitDialog.isShowing()) {
            postCharWaitDialog.dismiss();
        }
        for (InCallActivityComponent component : components) {
            component.onBackPressed();
            component.onDestroyUi();
        }
        InCallPresenter.getInstance().unregisterActivity(this);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        for (InCallActivityComponent component : components) {
            component.onFocusChanged(hasFocus);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        InCallPresenter.getInstance().updateMultiWindowMode(isInMultiWindowMode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        InCallPresenter.getInstance().notifySystemConfigurationChanged();
    }

    @Override
    public void onBackPressed() {
        // Back with the dialpad shown hides the dialpad with animation instead of leaving the
        // screen.
        if (dialpadVisible) {
            showDialpad(false, true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            // Falls back to the default key handling when the presenter does not consume the call
            // key.
            return InCallPresenter.getInstance().handleCallKey() || super.onKeyDown(keyCode, event);
        }
        // No view holds focus, so the hardware digit keys reach the shown dialpad from here.
        Fragment dialpad = shownDialpad();
        // Each branch runs only for its own dialpad type, and the default handling gets the key
        // when no dialpad consumed it.
        return dialpad instanceof AsusDialpadFragment && ((AsusDialpadFragment) dialpad).notifyDtmfKeyDown(event)
                || dialpad instanceof EzModeDialpadFragment && ((EzModeDialpadFragment) dialpad).onDialerKeyDown(event)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Fragment dialpad = shownDialpad();
        return dialpad instanceof AsusDialpadFragment && ((AsusDialpadFragment) dialpad).notifyDtmfKeyUp(event)
                || dialpad instanceof EzModeDialpadFragment && ((EzModeDialpadFragment) dialpad).onDialerKeyUp(event)
                || super.onKeyUp(keyCode, event);
    }

    private Fragment shownDialpad() {
        // Null while the dialpad is hidden, even when its fragment still exists.
        return dialpadVisible ? getSupportFragmentManager().findFragmentByTag(TAG_DIALPAD) : null;
    }

    public boolean isUiReady() {
        return uiReady;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Shows the screen that the state of the calls asks for.
     */
    public void onInCallStateChanged(InCallPresenter.InCallState state) {
        CallList callList = CallList.getInstance();
        Call incomingCall = callList.getIncomingCall();
        Call accountCall = callList.getWaitingForAccountCall();
        Call upgradeCall = callList.getVideoUpgradeRequestCall();
        // A held call stands in when nothing is dialing or active, so a call that is only held
        // still shows the in-call screen.
        Call primaryCall = callList.getOutgoingOrActive();
        if (primaryCall == null) {
            primaryCall = callList.getBackgroundCall();
        }
        int screen;
        // The first match wins: a call ringing during an active video call gives SCREEN_ANSWER,
        // not SCREEN_VIDEO_CALL.
        if (incomingCall != null) {
            screen = SCREEN_ANSWER;
        } else if (accountCall != null) {
            screen = SCREEN_SELECT_ACCOUNT;
        } else if (upgradeCall != null) {
            screen = SCREEN_VIDEO_UPGRADE_REQUEST;
        } else if (primaryCall != null && primaryCall.isVideoCall()) {
            screen = SCREEN_VIDEO_CALL;
        } else if (primaryCall != null || state == InCallPresenter.InCallState.OFFLINE) {
            screen = SCREEN_IN_CALL;
        } else {
            screen = SCREEN_NONE;
        }
        // Fragments change only when the screen changes, but the translation fragment and the
        // component updates below run on every state change.
        if (screen != currentScreen) {
            showScreen(screen);
        }
        // Live translation covers the call while it runs.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The translation fragment is removed as soon as the screen leaves SCREEN_IN_CALL or the
        // started flag clears.
        showOrRemove(manager, transaction, TAG_TRANSLATION, screen == SCREEN_IN_CALL
                && AsusTranslationManager.sTranslationStarted, R.id.incall_main_container,
                AsusTranslationFragment.class);
        // Committed now so the fragments exist before the components update; state loss is allowed
        // because this can run after the state has been saved.
        transaction.commitNowAllowingStateLoss();
        for (InCallActivityComponent component : components) {
            component.onUpdateUi();
        }
    }

    private void showScreen(int screen) {
        // The old screen decides below whether the components hear that the call ended.
        int oldScreen = currentScreen;
        currentScreen = screen;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        showOrRemove(manager, transaction, TAG_ANSWER, screen == SCREEN_ANSWER,
                R.id.incall_main_container, AsusAnswerFragment.class);
        showOrRemove(manager, transaction, TAG_VIDEO_CALL, screen == SCREEN_VIDEO_CALL,
                R.id.incall_main_container, AsusVideoCallFragment.class);
        // The account chooser and the upgrade request are dialogs, so the call card and buttons
        // stay under them.
        boolean inCall = screen == SCREEN_IN_CALL || screen == SCREEN_SELECT_ACCOUNT
                || screen == SCREEN_VIDEO_UPGRADE_REQUEST;
        // The call card shows the caller under the answer screen too.
        showOrRemove(manager, transaction, TAG_CALL_CARD, inCall || screen == SCREEN_ANSWER,
                R.id.incall_card_container,
                ezMode ? EzModeCallCardFragment.class : AsusCallCardFragment.class);
        showOrRemove(manager, transaction, TAG_CALL_BUTTON, inCall, R.id.incall_button_container,
                ezMode ? EzModeCallButtonFragment.class : AsusCallButtonFragment.class);
        // Leaving for the answer screen or for no screen removes the dialpad and resets its flag;
        // showCallCard(true) undoes the hiding of the easy-mode card. Other screens keep the
        // dialpad as it was.
        if (screen == SCREEN_ANSWER || screen == SCREEN_NONE) {
            showOrRemove(manager, transaction, TAG_DIALPAD, false, R.id.incall_dialpad_container,
                    AsusDialpadFragment.class);
            dialpadVisible = false;
            showCallCard(true);
        }
        transaction.commitNowAllowingStateLoss();
        // DialogFragment.show commits its own transaction, so the dialogs are handled after the
        // main commit.
        showDialog(manager, TAG_SELECT_ACCOUNT, screen == SCREEN_SELECT_ACCOUNT,
                AsusSelectPhoneAccountDialogFragment.class);
        showDialog(manager, TAG_VIDEO_UPGRADE_REQUEST, screen == SCREEN_VIDEO_UPGRADE_REQUEST,
                AsusVideoCallUpgradeRequestFragment.class);

        // onCallStarted runs on every change to a non-empty screen, so ANSWER to IN_CALL calls it
        // again; onCallEnded runs only on a change from a screen to SCREEN_NONE.
        boolean wasInCall = oldScreen != SCREEN_NONE;
        boolean isInCall = screen != SCREEN_NONE;
        for (InCallActivityComponent component : components) {
            if (isInCall) {
                component.onCallStarted();
            } else if (wasInCall) {
                component.onCallEnded();
            }
        }
    }

    private static void showOrRemove(FragmentManager manager, FragmentTransaction transaction,
            String tag, boolean show, int containerId, Class<? extends Fragment> fragmentClass) {
        Fragment fragment = manager.findFragmentByTag(tag);
        // Showing a fragment that already exists, or removing one that is absent, does nothing, so
        // repeated updates add no duplicates.
        if (show && fragment == null) {
            transaction.add(containerId, fragmentClass, null, tag);
        } else if (!show && fragment != null) {
            transaction.remove(fragment);
        }
    }

    private static void showDialog(FragmentManager manager, String tag, boolean show,
            Class<? extends DialogFragment> dialogClass) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (show && fragment == null) {
            try {
                // The dialog class needs a public no-argument constructor; a reflection failure
                // becomes an IllegalStateException.
                dialogClass.newInstance().show(manager, tag);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else if (!show && fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    @Override
    public void showFragment2(Fragment fragment) {
        Log.verbose(this, "showFragment: " + fragment);
    }

    public AsusCallButtonFragment getCallButtonUi() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CALL_BUTTON);
        // Null when no fragment with the tag is an AsusCallButtonFragment, for example before
        // showScreen has added one.
        return fragment instanceof AsusCallButtonFragment ? (AsusCallButtonFragment) fragment : null;
    }

    public boolean isDialpadVisible() {
        return dialpadVisible;
    }

    /**
     * Shows or hides the dialpad over the call card. Animated hiding slides the dialpad out first;
     * the dialpad then reports itself hidden through setInCallPresenterDisplay.
     */
    public void showDialpad(boolean show, boolean animate) {
        FragmentManager manager = getSupportFragmentManager();
        if (ezMode) {
            // The easy-mode dialpad has no animation and covers the call card while shown.
            Fragment ezDialpad = manager.findFragmentByTag(TAG_DIALPAD);
            FragmentTransaction transaction = manager.beginTransaction();
            // The first show adds the easy-mode dialpad, and later calls only show or hide it, so
            // the same fragment instance is reused. Hiding when none exists commits an empty
            // transaction and only updates the flags.
            if (ezDialpad == null && show) {
                transaction.add(R.id.incall_dialpad_container, EzModeDialpadFragment.class, null, TAG_DIALPAD);
            } else if (ezDialpad != null) {
                transaction = show ? transaction.show(ezDialpad) : transaction.hide(ezDialpad);
            }
            transaction.commitNowAllowingStateLoss();
            dialpadVisible = show;
            // The call card is hidden while the dialpad is shown and shown again when it hides.
            showCallCard(!show);
            return;
        }
        AsusDialpadFragment dialpad = (AsusDialpadFragment) manager.findFragmentByTag(TAG_DIALPAD);
        if (show) {
            // Only an existing dialpad is animated in; a newly added one appears without an
            // animation call.
            if (animate && dialpad != null) {
                dialpad.animateDialpad(true);
            }
            if (dialpad == null) {
                manager.beginTransaction().add(R.id.incall_dialpad_container,
                        AsusDialpadFragment.class, null, TAG_DIALPAD).commitNowAllowingStateLoss();
            } else {
                manager.beginTransaction().show(dialpad).commitNowAllowingStateLoss();
            }
            dialpadVisible = true;
        } else if (dialpad != null) {
            // After an animated hide, dialpadVisible stays true until the dialpad reports back, so
            // back and key events still reach it until then. Hiding with no dialpad changes
            // nothing.
            if (animate) {
                dialpad.animateDialpad(false);
            } else {
                manager.beginTransaction().hide(dialpad).commitNowAllowingStateLoss();
                dialpadVisible = false;
            }
        }
    }

    /** The easy-mode call card passes the call time on to the easy-mode dialpad. */
    public void updateDialpadTimer(String time) {
        Fragment dialpad = getSupportFragmentManager().findFragmentByTag(TAG_DIALPAD);
        if (dialpad instanceof EzModeDialpadFragment) {
            ((EzModeDialpadFragment) dialpad).updateDialpadTimer(time);
        }
    }

    public void showCallCard(boolean show) {
        Fragment callCard = getSupportFragmentManager().findFragmentByTag(TAG_CALL_CARD);
        // Only the easy-mode call card responds; with any other card this does nothing.
        if (callCard instanceof EzModeCallCardFragment) {
            ((EzModeCallCardFragment) callCard).showCallCard(show);
        }
    }

    /** The answer screen here is AsusAnswerFragment, which has no glow pad. */
    public GlowPadWrapper getGlowpadWrapper() {
        return null;
    }

    public void setDialpadVisible(boolean visible, boolean animate) {
        showDialpad(visible, animate);
    }

    /**
     * The dialpad reports here whether it is shown.
     */
    public void setInCallPresenterDisplay(boolean shown, boolean animated) {
        // The flag follows the dialpad's own report, which covers the end of an animated hide that
        // showDialpad left pending.
        dialpadVisible = shown;
        InCallPresenter.getInstance().notifyInCallEvent(shown, animated);
    }

    public void showAudioRouteSelector() {
        for (InCallActivityComponent component : components) {
            // Components are found by type; with no matching component nothing happens.
            if (component instanceof SelectAudioUi) {
                ((SelectAudioUi) component).showSelectAudio();
            }
        }
    }

    public void showAudioSelection() {
        showAudioRouteSelector();
    }

    public void showToast(String message) {
        for (InCallActivityComponent component : components) {
            if (component instanceof ToastManager) {
                ((ToastManager) component).showToast(message);
            }
        }
    }

    public void setAllowOrientationChange(boolean allowOrientationChange) {
        for (InCallActivityComponent component : components) {
            if (component instanceof OrientationManager) {
                ((OrientationManager) component).updateOrientation(allowOrientationChange);
            }
        }
    }

    public void setSystemUiVisible(boolean visible) {
        View decorView = getWindow().getDecorView();
        // The three flags hide the navigation bar and status bar, with sticky immersive swipes.
        // Showing clears only those bits and hiding sets them, so other bits in the current
        // visibility are kept.
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        int visibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(visible ? visibility & ~flags : visibility | flags);
    }

    public void updateNavigationBarColor2(boolean navBarVisible) {
        // Uses the theme background while the navigation bar shows and transparent otherwise.
        getWindow().setNavigationBarColor(navBarVisible ? themeState.getBackgroundColor()
                : android.graphics.Color.TRANSPARENT);
    }

    public void requestKeyguardUnlock(KeyguardManager.KeyguardDismissCallback callback) {
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        if (keyguardManager != null) {
            keyguardManager.requestDismissKeyguard(this, callback);
        }
    }

    public void dismissKeyguardIfInsecure() {
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        // Only a locked keyguard with no secure lock is dismissed; a secure keyguard is left in
        // place.
        if (keyguardManager != null && keyguardManager.isKeyguardLocked()
                && !keyguardManager.isKeyguardSecure()) {
            keyguardManager.requestDismissKeyguard(this, null);
        }
    }

    /**
     * Asks whether to send the tones that wait after a dialed number's wait character.
     */
    public void showPostCharWaitDialog(String callId, String chars) {
        // Each way out answers exactly once: OK continues the dialing with true, and the cancel
        // button or a cancel by back sends false. The field keeps the newest dialog so onDestroy
        // can dismiss it.
        postCharWaitDialog = new android.app.AlertDialog.Builder(this)
                .setMessage(chars)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> TelecomAdapter.getInstance().postDialContinue(callId, true))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> TelecomAdapter.getInstance().postDialContinue(callId, false))
                .setOnCancelListener(
                        dialog -> TelecomAdapter.getInstance().postDialContinue(callId, false))
                .show();
    }

    /**
     * Finishing waits while a lock is held, such as an error dialog on the screen; removing the
     * last lock finishes a pending request.
     */
    public void finishAfterAnimation2() {
        // With no locks held, finishing happens at once.
        if (finishLocks.isEmpty()) {
            finish();
        } else {
            finishPending = true;
        }
    }

    public void addFinishLock(Object lock) {
        finishLocks.add(lock);
    }

    public void removeFinishLock(Object lock) {
        // Finishes only when this removal empties the set and a finish is waiting; removing a lock
        // that is not held returns false and does nothing.
        if (finishLocks.remove(lock) && finishLocks.isEmpty() && finishPending) {
            finishPending = false;
            InCallPresenter.getInstance().onDismissDialog();
            finish();
        }
    }
}
