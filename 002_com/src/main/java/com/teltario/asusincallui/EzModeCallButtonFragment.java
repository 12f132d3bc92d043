/*
 * Shows a reduced in-call button panel with three controls: a dialpad toggle, an audio-route
 * button and an end-call button. The fragment is both the CallButtonPresenter's UI and the click
 * listener for those buttons; clicks go through onClick to the presenter, and the presenter calls
 * back into methods such as setAudio, setSupportedAudio and displayDialpad. Many of the UI
 * callbacks only log, because this panel has no hold, mute, video, merge or overflow controls. The
 * audio button either toggles the speaker or opens a route popup, and the fields mAudioModePopup
 * and mAudioModePopupVisible let a route change rebuild a popup that is already open. The views
 * are bound in onCreateView, so updateAudioButtons must not run before it; the first refresh
 * happens in onActivityCreated.
 */
package com.teltario.asusincallui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telecom.AudioState;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.teltario.asusincallui.widget.CheckableLinearLayout;

/**
 * Acts as the presenter's UI target and as the OnClickListener registered on all three buttons, so
 * one onClick handles them by view id.
 */
public class EzModeCallButtonFragment
        extends BaseFragment<CallButtonPresenter, CallButtonPresenter.CallButtonUi>
        implements CallButtonPresenter.CallButtonUi, View.OnClickListener {

    private static final String TAG = "EzModeCallButtonFragment";

    /**
     * Alpha values used to show or hide single layers of the audio button's LayerDrawable, so the
     * icon changes without swapping drawables: 255 draws a layer fully and 0 hides it.
     */
    private static final int ALPHA_OPAQUE = 255;
    private static final int ALPHA_TRANSPARENT = 0;

    private CheckableLinearLayout mDialpadButton;
    private CheckableLinearLayout mAudioButton;
    private ImageView mAudioButtonImage;
    private TextView mAudioButtonText;
    private CheckableLinearLayout mEndCallButton;
    private PopupMenu mAudioModePopup;
    private View mRootView;
    /**
     * True from the moment the popup is shown until its dismiss listener runs;
     * refreshAudioModePopup rebuilds the popup only when this is true and mAudioModePopup is
     * non-null.
     */
    private boolean mAudioModePopupVisible;

    /**
     * Analytics events sent on clicks. The label given for the first two events is overwritten
     * with an audio-route string right before each upload, so the label reflects the route chosen
     * by that click.
     */
    private GoogleAnalyticsString mGAEZModeOnAudioButtonClicked =
            new GoogleAnalyticsString("EZModeCallButton", "onAudioButtonClicked", "by audio setting string", null);
    private GoogleAnalyticsString mGAEZModeOnMenuItemClick =
            new GoogleAnalyticsString("EZModeCallButton", "onMenuItemClick", "by audio setting string", null);
    private GoogleAnalyticsString mGAEZModeShowDialpadClicked =
            new GoogleAnalyticsString("EZModeCallButton", "showDialpadClicked", "true", null);
    private GoogleAnalyticsString mGAEZModeEndCallClicked =
            new GoogleAnalyticsString("EZModeCallButton", "endCallClicked", "", null);

    @Override
    public CallButtonPresenter createPresenter() {
        Log.debugTagged(TAG, "createPresenter()");
        // getContext() is overridden below to return the host activity, so the presenter receives
        // the activity, or null if it is created before the fragment is attached.
        return new CallButtonPresenter(getContext(), this);
    }

    CallButtonPresenter.CallButtonUi getUi() {
        Log.debugTagged(TAG, "getUi()");
        // The fragment itself implements CallButtonUi, so it is its own UI object.
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.debugTagged(TAG, "onCreateView()");

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.ez_mode_call_button, container, false);

        mDialpadButton = (CheckableLinearLayout) mRootView.findViewById(
                R.id.ez_mode_call_button_dialpad);
        mDialpadButton.setOnClickListener(this);

        mAudioButton = (CheckableLinearLayout) mRootView.findViewById(
                R.id.ez_mode_call_button_audio);
        mAudioButton.setOnClickListener(this);
        mAudioButtonImage = (ImageView) mRootView.findViewById(
                R.id.ez_mode_call_button_audio_image);
        mAudioButtonText = (TextView) mRootView.findViewById(
                R.id.ez_mode_call_button_audio_text);

        mEndCallButton = (CheckableLinearLayout) mRootView.findViewById(
                R.id.ez_mode_call_button_end_call);
        mEndCallButton.setOnClickListener(this);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.debugTagged(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the button views already exist. The supported-route mask
        // from the presenter is only logged by updateAudioButtons, which reads the actual route
        // state from AudioModeProvider.
        updateAudioButtons(getPresenter().getSupportedAudio());
    }

    @Override
    public void onResume() {
        Log.debugTagged(TAG, "onResume()");
        super.onResume();

        // Asks the presenter to push the mute state again when the fragment returns to the
        // foreground.
        getPresenter().refreshMuteState();
    }

    @Override
    public void onClick(View v) {
        Log.debugTagged(TAG, "onClick()");

        final Context context = v.getContext();
        // Every click, whatever the button, first restarts the in-call timeout and reports user
        // activity before it is dispatched by id.
        AsusInCallUIUtils.startInCallTimeout(context);
        AsusInCallUIUtils.pokeUserActivity();

        switch (v.getId()) {
            case R.id.ez_mode_call_button_dialpad:
            {
                Log.debugTagged(TAG, "onClick(), v.getId == R.id.ez_mode_call_button_dialpad");
                // The dialpad button's checked state mirrors whether the dialpad is shown
                // (displayDialpad sets it), so inverting it gives the requested state: checked
                // means shown, so a click asks to hide it.
                final boolean shouldShowDialpad = ! mDialpadButton.isChecked();
                Log.debugTagged(TAG, "onClick(), v.getId == R.id.ez_mode_call_button_dialpad, shouldShowDialpad == " + shouldShowDialpad);
                if (shouldShowDialpad) {
                    // Only the request to show the dialpad is reported; hiding it sends no
                    // analytics event.
                    GoogleAnalyticsTracker.getInstance(context).uploadGoogleEventToInCallUIReport(mGAEZModeShowDialpadClicked);
                }
                getPresenter().showDialpadClicked(shouldShowDialpad);
                break;
            }
            case R.id.ez_mode_call_button_audio:
                Log.debugTagged(TAG, "onClick(), v.getId == R.id.ez_mode_call_button_audio");
                // Blocks further taps for 300 ms so that a quick double tap cannot toggle the
                // speaker twice or open two popups.
                setAudioButtonUnclickableForAWhile(300);
                onAudioButtonClicked(context);
                break;
            case R.id.ez_mode_call_button_end_call:
                Log.debugTagged(TAG, "onClick(), v.getId == R.id.ez_mode_call_button_end_call");
                GoogleAnalyticsTracker.getInstance(context).uploadGoogleEventToInCallUIReport(mGAEZModeEndCallClicked);
                getPresenter().endCallClicked();
                break;
            default:
                Log.debugTagged(TAG, "onClick(), unexpected view, v = " + v);
                break;
        }
    }

    /**
     * Derives the audio button's enabled and checked state, icon layers and label from three
     * cases. If Bluetooth is supported, the button opens a menu: it is enabled, never checked, and
     * its icon shows the active route with priority Bluetooth, wired headset, speaker, then
     * handset. If only the speaker is supported, it is a toggle that is checked while the speaker
     * is active. Otherwise it is disabled and still shows the speaker.
     */
    private void updateAudioButtons(int supportedModes) {
        Log.debugTagged(TAG, "updateAudioButtons(), supportedModes == " + supportedModes);

        boolean audioButtonEnabled = false;
        boolean audioButtonChecked = false;
        boolean showMoreIndicator = false;
        boolean showBluetoothIcon = false;
        boolean showWiredHeadsetIcon = false;
        boolean showSpeakerIcon = false;
        boolean showHandsetIcon = false;

        AudioModeProvider audioModeProvider = AudioModeProvider.getInstance();
        final boolean isBluetoothSupported = audioModeProvider.isRouteSupported(AudioState.ROUTE_BLUETOOTH);
        final boolean isSpeakerSupported = audioModeProvider.isRouteSupported(AudioState.ROUTE_SPEAKER);
        Log.debugTagged(TAG, "updateAudioButtons(), isBluetoothSupported == " + isBluetoothSupported + ", isSpeakerSupported == " + isSpeakerSupported);
        // Example: with Bluetooth supported and a wired headset active but no Bluetooth route
        // active, the second branch sets showWiredHeadsetIcon, so the headset layer is drawn and
        // the label reads as headset.
        if (isBluetoothSupported) {
            audioButtonEnabled = true;
            audioButtonChecked =false;
            showMoreIndicator = true;
            if (audioModeProvider.isRouteActive(AudioState.ROUTE_BLUETOOTH)) {
                Log.debugTagged(TAG, "updateAudioButtons(), audioModeProvider.isBluetoothMode()");
                showBluetoothIcon = true;
            } else if (audioModeProvider.isRouteActive(AudioState.ROUTE_WIRED_HEADSET)) {
                Log.debugTagged(TAG, "updateAudioButtons(), audioModeProvider.isWiredHeadsetMode()");
                showWiredHeadsetIcon = true;
            } else if (audioModeProvider.isRouteActive(AudioState.ROUTE_SPEAKER)) {
                Log.debugTagged(TAG, "updateAudioButtons(), audioModeProvider.isSpeakerMode()");
                showSpeakerIcon = true;
            } else {
                showHandsetIcon = true;
            }
        } else if (isSpeakerSupported) {
            audioButtonEnabled = true;
            audioButtonChecked = AudioModeProvider.getInstance().isRouteActive(AudioState.ROUTE_SPEAKER);
            showSpeakerIcon = true;
        } else {
            audioButtonEnabled = false;
            showSpeakerIcon = true; // show speaker icon even when audio button is disabled
        }

        Log.debugTagged(TAG, "updateAudioButtons(), audioButtonEnabled == " + audioButtonEnabled);
        Log.debugTagged(TAG, "updateAudioButtons(), showMoreIndicator == " + showMoreIndicator);
        Log.debugTagged(TAG, "updateAudioButtons(), audioButtonChecked == " + audioButtonChecked);
        Log.debugTagged(TAG, "updateAudioButtons(), showBluetoothIcon == " + showBluetoothIcon);
        Log.debugTagged(TAG, "updateAudioButtons(), showWiredHeadsetIcon == " + showWiredHeadsetIcon);
        Log.debugTagged(TAG, "updateAudioButtons(), showSpeakerIcon == " + showSpeakerIcon);
        Log.debugTagged(TAG, "updateAudioButtons(), showHandsetIcon == " + showHandsetIcon);

        mAudioButton.setEnabled(audioButtonEnabled);
        mAudioButton.setChecked(audioButtonChecked);

        // Icon layers are adjusted only when the image holds a LayerDrawable; otherwise the icon
        // is left as it is and only the text below is updated.
        Drawable drawable = mAudioButtonImage.getDrawable();
        if (drawable instanceof LayerDrawable) {
            Log.debugTagged(TAG, "updateAudioButtons(), drawable instanceof LayerDrawable");
            LayerDrawable layerDrawable = (LayerDrawable)drawable;
            // In menu mode exactly one of the four route layers is made opaque, and the speaker
            // route is drawn with the speaker-arrow layer, so the plain speaker layer is hidden.
            if (showMoreIndicator) {
                layerDrawable.findDrawableByLayerId(R.id.ez_mode_call_button_audio_image_bluetooth)
                        .setAlpha(showBluetoothIcon ? ALPHA_OPAQUE : ALPHA_TRANSPARENT);

                layerDrawable.findDrawableByLayerId(R.id.ez_mode_call_button_audio_image_wired_headset)
                        .setAlpha(showWiredHeadsetIcon ? ALPHA_OPAQUE : ALPHA_TRANSPARENT);

                layerDrawable.findDrawableByLayerId(R.id.ez_mode_call_button_audio_image_speaker_arrow)
                        .setAlpha(showSpeakerIcon ? ALPHA_OPAQUE : ALPHA_TRANSPARENT);

                layerDrawable.findDrawableByLayerId(R.id.ez_mode_call_button_audio_image_handset)
                        .setAlpha(showHandsetIcon ? ALPHA_OPAQUE : ALPHA_TRANSPARENT);

                layerDrawable.findDrawableByLayerId(R.id.ez_mode_call_button_audio_image_speaker)
                        .setAlpha(ALPHA_TRANSPARENT);
            } else {
                layerDrawable.findDrawableByLayerId(R.id.ez_mode_call_button_audio_image_bluetooth)
                        .setAlpha(ALPHA_TRANSPARENT);
                layerDrawable.findDrawableByLayerId(R.id.ez_mode_call_button_audio_image_wired_headset)
                        .setAlpha(ALPHA_TRANSPARENT);
                layerDrawable.findDrawableByLayerId(R.id.ez_mode_call_button_audio_image_speaker_arrow)
                        .setAlpha(ALPHA_TRANSPARENT);
                layerDrawable.findDrawableByLayerId(R.id.ez_mode_call_button_audio_image_handset)
                        .setAlpha(ALPHA_TRANSPARENT);
                layerDrawable.findDrawableByLayerId(R.id.ez_mode_call_button_audio_image_speaker)
                        .setAlpha(ALPHA_OPAQUE);
            }
        }

        // The label follows the same priority as the icon. In speaker-only and unsupported modes
        // showSpeakerIcon is always true, so the label reads as speaker there.
        if (showBluetoothIcon) {
            mAudioButtonText.setText(R.string.audio_mode_bluetooth);
        } else if (showWiredHeadsetIcon) {
            mAudioButtonText.setText(R.string.audio_menu_headset);
        } else if (showSpeakerIcon) {
            mAudioButtonText.setText(R.string.audio_mode_speaker);
        } else if (showHandsetIcon) {
            mAudioButtonText.setText(R.string.audio_menu_earphone);
        } else { // unexpected situation
            Log.debugTagged(TAG, "updateAudioButtons(), unexpected states");
            mAudioButtonText.setText(R.string.audio_mode_speaker);
        }
    }

    /**
     * Disables clicks on the audio button and re-enables them after the given number of
     * milliseconds. Nothing happens if the button is not bound yet.
     */
    private void setAudioButtonUnclickableForAWhile(int millisecond) {
        Log.debugTagged(TAG, "setAudioButtonUnclickableForAWhile()");
        if (mAudioButton != null) {
            mAudioButton.setClickable(false);
            // The interval equals the total duration, so the timer exists only for its onFinish
            // callback; onTick has nothing to do.
            new CountDownTimer(millisecond, millisecond) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // ignore
                }

                @Override
                public void onFinish() {
                    Log.debugTagged(TAG, "setAudioButtonUnclickableForAWhile(), CountDownTimer.onFinish()");
                    // Checks the button again because the callback runs later, after the
                    // fragment's views may have changed.
                    if (mAudioButton != null) {
                        mAudioButton.setClickable(true);
                    }
                }
            }.start();
        }
    }

    /**
     * With Bluetooth supported, a click opens the route popup and the route is picked there.
     * Otherwise it toggles the speaker, and the analytics label records the route being switched
     * to, not the current one.
     */
    private void onAudioButtonClicked(Context context) {
        Log.debugTagged(TAG, "onAudioButtonClicked()");
        if (AudioModeProvider.getInstance().isRouteSupported(AudioState.ROUTE_BLUETOOTH)) {
            Log.debugTagged(TAG, "onAudioButtonClicked(), AudioModeProvider.getInstance().isBluetoothSupported()");
            showAudioModePopup(context);
        } else {
            Log.debugTagged(TAG, "onAudioButtonClicked(), !AudioModeProvider.getInstance().isBluetoothSupported()");
            // Example: speaker active, so the label becomes the wired-or-earpiece route string;
            // with the speaker off, it becomes the speaker route string.
            if (AudioModeProvider.getInstance().isRouteActive(AudioState.ROUTE_SPEAKER)) { // current mode is speaker, so next mode should be earpiece
                Log.debugTagged(TAG, "onAudioButtonClicked(), AudioModeProvider.getInstance().isSpeakerMode()");
                mGAEZModeOnAudioButtonClicked.Label = AudioState.audioRouteToString(AudioState.ROUTE_WIRED_OR_EARPIECE);
            } else {
                Log.debugTagged(TAG, "onAudioButtonClicked(), !AudioModeProvider.getInstance().isSpeakerMode()");
                mGAEZModeOnAudioButtonClicked.Label = AudioState.audioRouteToString(AudioState.ROUTE_SPEAKER);
            }
            // The analytics event is uploaded before the toggle is requested, using the route
            // decided above.
            GoogleAnalyticsTracker.getInstance(context).uploadGoogleEventToInCallUIReport(mGAEZModeOnAudioButtonClicked);
            getPresenter().toggleSpeakerphone();
        }
    }

    /**
     * Builds a new themed PopupMenu anchored to the audio button each time it is called, with the
     * enabled and visible items set from the routes supported at that moment. With a null context
     * nothing is shown and the visible flag stays unchanged.
     */
    private void showAudioModePopup(Context context) {
        Log.debugTagged(TAG, "showAudioModePopup(), context == " + context);
        if (context != null) {
            ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context,
                    R.style.InCallPopupMenuStyle);
            mAudioModePopup = new PopupMenu(contextWrapper, mAudioButton);
            mAudioModePopup.getMenuInflater().inflate(R.menu.incall_audio_mode_menu,
                    mAudioModePopup.getMenu());
            mAudioModePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Log.debugTagged(TAG, "mAudioModePopup, onMenuItemClick()");
                    // Any menu item that the switch does not recognise falls back to this
                    // wired-or-earpiece route.
                    int mode = AudioState.ROUTE_WIRED_OR_EARPIECE;

                    switch (item.getItemId()) {
                        case R.id.audio_mode_speaker:
                            Log.debugTagged(TAG, "mAudioModePopup, onMenuItemClick(), R.id.audio_mode_speaker");
                            mode = AudioState.ROUTE_SPEAKER;
                            break;
                        case R.id.audio_mode_earpiece:
                        // Earpiece and wired headset share one route value, and only one of these
                        // two items is visible at a time (see below).
                        case R.id.audio_mode_wired_headset:
                            Log.debugTagged(TAG, "mAudioModePopup, onMenuItemClick(), R.id.audio_mode_earpiece or R.id.audio_mode_wired_headset");
                            mode = AudioState.ROUTE_WIRED_OR_EARPIECE;
                            break;
                        case R.id.audio_mode_bluetooth:
                            Log.debugTagged(TAG, "mAudioModePopup, onMenuItemClick(), R.id.audio_mode_bluetooth");
                            mode = AudioState.ROUTE_BLUETOOTH;
                            break;
                        default:
                            Log.debugTagged(TAG, "mAudioModePopup, onMenuItemClick(), unexpected item, item.getTitle() == " + item.getTitle());
                            break;
                    }

                    mGAEZModeOnMenuItemClick.Label = AudioState.audioRouteToString(mode);
                    GoogleAnalyticsTracker.getInstance(context).uploadGoogleEventToInCallUIReport(mGAEZModeOnMenuItemClick);
                    // The chosen route goes both into the analytics label and to the presenter, so
                    // the event records exactly the requested route.
                    getPresenter().setAudioMode(mode);
                    // Returning true marks the menu click as handled.
                    return true;
                }
            });
            // The dismiss listener clears the visible flag whether the popup closes by user
            // action, by item selection or by the explicit dismiss() in refreshAudioModePopup.
            mAudioModePopup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    Log.debugTagged(TAG, "mAudioModePopup, onDismiss()");
                    mAudioModePopupVisible = false;
                }
            });

            AudioModeProvider audioModeProvider = AudioModeProvider.getInstance();
            final boolean isSpeakerSupported = audioModeProvider.isRouteSupported(AudioState.ROUTE_SPEAKER);
            final boolean isWiredHeadsetSupported =  audioModeProvider.isRouteSupported(AudioState.ROUTE_WIRED_HEADSET);
            final boolean isBluetoothSupported = audioModeProvider.isRouteSupported(AudioState.ROUTE_BLUETOOTH);
            Log.debugTagged(TAG, "showAudioModePopup(), isSpeakerSupported == " + isSpeakerSupported
                    + ", isWiredHeadsetSupported == " + isWiredHeadsetSupported
                    + ", isBluetoothSupported == " + isBluetoothSupported);
            Menu menu = mAudioModePopup.getMenu();
            MenuItem speakerItem = menu.findItem(R.id.audio_mode_speaker);
            speakerItem.setEnabled(isSpeakerSupported);
            MenuItem earpieceItem = menu.findItem(R.id.audio_mode_earpiece);
            MenuItem wiredHeadsetItem = menu.findItem(R.id.audio_mode_wired_headset);
            // Earpiece and wired headset are mutually exclusive: while a wired headset route is
            // supported, only the headset item is shown and enabled, and otherwise only the
            // earpiece item.
            earpieceItem.setVisible(! isWiredHeadsetSupported);
            earpieceItem.setEnabled(! isWiredHeadsetSupported);
            wiredHeadsetItem.setVisible(isWiredHeadsetSupported);
            wiredHeadsetItem.setEnabled(isWiredHeadsetSupported);
            MenuItem bluetoothItem = menu.findItem(R.id.audio_mode_bluetooth);
            // Speaker and Bluetooth items stay visible but are disabled when their route is not
            // supported.
            bluetoothItem.setEnabled(isBluetoothSupported);

            mAudioModePopup.show();
            // Set after show() so that refreshAudioModePopup can find and rebuild the popup while
            // it is open.
            mAudioModePopupVisible = true;
        }
    }

    /**
     * This panel has no general enable, mute, hold, swap, video or overflow controls, so this and
     * similar callbacks below only log their arguments.
     */
    @Override
    public void setEnabled(boolean on) {
        Log.debugTagged(TAG, "setEnabled(), on == " + on);
    }

    @Override
    public void setMute(boolean on) {
        Log.debugTagged(TAG, "setMute(), on == " + on);
    }

    @Override
    public void enableMute(boolean enabled) {
        Log.debugTagged(TAG, "enableMute(), enabled == " + enabled);
    }

    @Override
    public void showAudioButton(boolean show) {
        Log.debugTagged(TAG, "showAudioButton(), show == " + show);
        // GONE also removes the button's layout space, unlike the INVISIBLE used in setVisible.
        mAudioButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showChangeToVoiceButton(boolean show) {
        Log.debugTagged(TAG, "showChangeToVoiceButton(), show == " + show);
    }

    @Override
    public void showDialpadButton(boolean show) {
        Log.debugTagged(TAG, "showDialpadButton(), show == " + show);
        mDialpadButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setHold(boolean on) {
        Log.debugTagged(TAG, "setHold(), on == " + on);
    }

    @Override
    public void showHoldButton(boolean show) {
        Log.debugTagged(TAG, "showHoldButton(), show == " + show);
    }

    @Override
    public void enableHold(boolean enabled) {
        Log.debugTagged(TAG, "enableHold(), enabled == " + enabled);
    }

    @Override
    public void showSwapButton(boolean show) {
        Log.debugTagged(TAG, "showSwapButton(), show == " + show);
    }

    @Override
    public void showChangeToVideoButton(boolean show) {
        Log.debugTagged(TAG, "showChangeToVideoButton(), show == " + show);
    }

    @Override
    public void showSwitchCameraButton(boolean show) {
        Log.debugTagged(TAG, "showChangeToVideoButton(), show == " + show);
    }

    @Override
    public void setSwitchCameraButton(boolean isBackFacingCamera) {
        Log.debugTagged(TAG, "setSwitchCameraButton(), isBackFacingCamera == " + isBackFacingCamera);
    }

    @Override
    public void showAddCallButton(boolean show) {
        Log.debugTagged(TAG, "showAddCallButton(), show == " + show);
    }

    @Override
    public void enableAddParticipant(boolean show) {
        Log.debugTagged(TAG, "enableAddParticipant(), show == " + show);
    }

    @Override
    public void showMergeButton(boolean show) {
        Log.debugTagged(TAG, "showMergeButton(), show == " + show);
    }

    @Override
    public void showPauseVideoButton(boolean show) {
        Log.debugTagged(TAG, "showPauseVideoButton(), show == " + show);
    }

    @Override
    public void setPauseVideoButton(boolean isPaused) {
        Log.debugTagged(TAG, "showPauseVideoButton(), isPaused == " + isPaused);
    }

    @Override
    public void showOverflowButton(boolean show) {
        Log.debugTagged(TAG, "showOverflowButton(), show == " + show);
    }

    /**
     * Keeps the dialpad button's checked state in sync with the requested dialpad state. When
     * hosted by InCallActivity it also shows the dialpad and hides the call card, or the reverse,
     * so the two are never shown together by this call.
     */
    @Override
    public void displayDialpad(boolean on, boolean animate) {
        Log.debugTagged(TAG, "displayDialpad(), on == " + on + ", animate == " + animate);
        mDialpadButton.setChecked(on /* checked */);
        Activity inCallActivity = getActivity();
        if (inCallActivity instanceof InCallActivity) {
            Log.debugTagged(TAG, "displayDialpad(), inCallActivity instanceof InCallActivity");
            ((InCallActivity) inCallActivity).showDialpad(on /* show */, animate /* animate */);
            ((InCallActivity) inCallActivity).showCallCard(!on);
        }
    }

    @Override
    public void displayModifyCallOptions() {
        Log.debugTagged(TAG, "displayModifyCallOptions()");
    }

    @Override
    public boolean isDialpadVisible() {
        Log.debugTagged(TAG, "isDialpadVisible()");
        // Returns false when the host is not an InCallActivity, including when getActivity()
        // returns null because the fragment is detached.
        Activity inCallActivity = getActivity();
        boolean isDialpadVisible = false;
        if (inCallActivity instanceof InCallActivity) {
            Log.debugTagged(TAG, "isDialpadVisible(), inCallActivity instanceof InCallActivity");
            isDialpadVisible = ((InCallActivity) inCallActivity).isDialpadVisible();
            Log.debugTagged(TAG, "isDialpadVisible(), isDialpadVisible == " + isDialpadVisible);
        }
        return isDialpadVisible;
    }

    @Override
    public void setAudio(int mode) {
        Log.debugTagged(TAG, "setAudio(), mode == " + mode);
        updateAudioButtons(getPresenter().getSupportedAudio());
        refreshAudioModePopup();
    }

    @Override
    public void setSupportedAudio(int mask) {
        Log.debugTagged(TAG, "setSupportedAudio(), mask == " + mask);
        Context context = getContext();
        // A change in supported routes restarts the in-call timeout and reports user activity in
        // the same way as a button click.
        AsusInCallUIUtils.startInCallTimeout(context);
        AsusInCallUIUtils.pokeUserActivity();
        updateAudioButtons(mask);
        refreshAudioModePopup();
    }

    /**
     * Menu items are not edited in place. The open popup is dismissed, which clears the visible
     * flag through its dismiss listener, and a new popup is built and shown, which sets the flag
     * again. A closed popup is left alone until the next click.
     */
    private void refreshAudioModePopup() {
        Log.debugTagged(TAG, "refreshAudioModePopup()");
        Log.debugTagged(TAG, "refreshAudioModePopup(), mAudioModePopup == " + mAudioModePopup);
        Log.debugTagged(TAG, "refreshAudioModePopup(), mAudioModePopupVisible == " + mAudioModePopupVisible);
        if (mAudioModePopup != null && mAudioModePopupVisible) {
            // Dismiss popup menu and recreate a new one
            mAudioModePopup.dismiss();

            Context context = getContext();
            // Uses the host activity as context; if the fragment is detached it is null, the new
            // popup is not shown and the flag stays false after the dismissal.
            showAudioModePopup(context);
        }
    }

    @Override
    public void configureOverflowMenu(boolean showMergeMenuOption, boolean showAddMenuOption,
                                      boolean showHoldMenuOption, boolean showSwapMenuOption) {
        Log.debugTagged(TAG, "configureOverflowMenu(), showMergeMenuOption == " + showMergeMenuOption + ", showAddMenuOption == " + showAddMenuOption + ", showHoldMenuOption == " + showHoldMenuOption + ", showSwapMenuOption == " + showSwapMenuOption);
    }

    @Override
    public Context getContext() {
        Log.debugTagged(TAG, "getContext()");
        // Returns the host activity, so this value is null whenever the fragment is not attached;
        // the presenter and the popup both use it.
        return getActivity();
    }

    @Override
    public void setEndCallButtonEnabled(boolean enabled, boolean animate) {
        Log.debugTagged(TAG, "getContext(), enabled == " + enabled + ", animate == " + animate);
        // Only the enabled state is applied; the animate flag is logged and otherwise unused.
        mEndCallButton.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        Log.debugTagged(TAG, "setVisible(), visible == " + visible);
        final View view = getView();
        if (view != null) {
            Log.debugTagged(TAG, "setVisible(), view != null");
            // INVISIBLE hides the whole panel but keeps its layout space, so the surrounding
            // layout does not shift.
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void updateCallRecordingState(boolean on) {
        Log.debugTagged(TAG, "updateCallRecordingState(), on == " + on);
    }

    @Override
    public void setCallRecordingEnabled(boolean enabled) {
        Log.debugTagged(TAG, "setCallRecordingEnabled(), enabled == " + enabled);
    }

    @Override
    public void updateAddNoteButtonVisibility() {
        Log.debugTagged(TAG, "updateAddNoteButtonVisibility()");
    }

    @Override
    public void showECT(boolean show) {
        Log.debugTagged(TAG, "showECT(), show == " + show);
    }

    @Override
    public void enableECT(boolean enable) {
        Log.debugTagged(TAG, "enableECT(), enable == " + enable);
    }

    @Override
    public void showDialpadChecked(boolean checked) {
        Log.debugTagged(TAG, "showDialpadChecked(), checked == " + checked);
        // Forwards the requested state to the presenter in the same way as a dialpad click, but
        // without the analytics event and without restarting the in-call timeout.
        getPresenter().showDialpadClicked(checked);
    }

    @Override
    public boolean isNeedToSaveDialpadState() {
        Log.debugTagged(TAG, "isNeedToSaveDialpadState()");
        // Always true: the dialpad state is to be saved regardless of the current call state.
        return true;
    }
}
