package com.teltario.asusincallui;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.teltario.asusincallui.util.TelecomUtil;
import com.teltario.asusincallui.widget.AsusPinnedCircle;
import com.teltario.asusincallui.widget.AsusSlidingDrawer;
import com.teltario.asusincallui.widget.ShimmerTextView;
import com.teltario.asusincallui.widget.ThemeAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer screen for an incoming call. It is the presenter's AnswerUi, and it also receives swipe
 * results from the drag bar, open, close and scroll events from the reject-message drawer, the
 * ignore circle trigger and view clicks.
 */
public class AsusAnswerFragment extends BaseFragment<AsusAnswerPresenter, AsusAnswerPresenter.AnswerUi>
        implements AsusDragSelectWrapper.AnswerListener, AsusAnswerPresenter.AnswerUi,
        AsusSlidingDrawer.OnDrawerCloseListener, AsusSlidingDrawer.OnDrawerOpenListener,
        AsusSlidingDrawer.OnDrawerScrollListener, AsusPinnedCircle.Listener, View.OnClickListener {

    private ViewGroup incomingCallContainer;
    private AsusDragSelectWrapper answerBar;
    private ShimmerTextView instructionalText;
    private View rejectMessageContainer;
    private AsusSlidingDrawer rejectMessageDrawer;
    private View drawerHandle;
    private ListView contentMessagesList;
    private TextView newMessageButton;
    private View rejectMessageCancelButton;
    private View rejectMessageIcon;
    private View answerViaVoiceButton;
    private boolean voiceAnswerAvailable;
    private ImageView ignoreIncomingIcon;
    private AsusPinnedCircle ignoreIncomingCircle;
    private SlidingDrawerContentMessagesAdapter messagesAdapter;
    private final List<String> textResponses = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * When the ignore action meets a locked keyguard, getActivity() is finished only after the keyguard is
     * dismissed. getActivity() is checked again here because it can be null by the time the callback runs.
     */
    private final KeyguardManager.KeyguardDismissCallback keyguardDismissCallback
            = new KeyguardManager.KeyguardDismissCallback() {
        @Override
        public void onDismissSucceeded() {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    };


    /**
     * Static, so one instance of this class can dismiss a dialog that another instance showed.
     * refreshCallState dismisses it and sets it back to null.
     */
    private static AlertDialog fingerprintDialog = null;

    @Override
    public void onAnswer(int videoState) {
        getPresenter().answerCall(videoState, IncomingCallController.ActionSource.SWIPE);
        // After 1200 ms the bar is reset only if it is idle. resetAnswerBar checks for null
        // because onDestroyView may have cleared answerBar by then.
        handler.postDelayed(() -> resetAnswerBar(), 1200L);
    }

    @Override
    public void onDecline() {
        getPresenter().declineCallBySwipe();
        handler.postDelayed(() -> resetAnswerBar(), 1200L);
    }

    @Override
    public void onAnswerLocked() {
        Log.debug(this, "onUnlockRequested");

        // The answer waits for keyguard unlock and runs only on success. On cancel the bar is
        // reset so the user can swipe again.
        requestKeyguardUnlock(
                () -> answerCallAfterUnlock(),
                () -> resetAnswerBar()
        );
    }

    @Override
    public void onTriggered() {
        InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.IGNORE_INCOMING_CALL);
        // Nothing is finished when getActivity() is null. When locked, getActivity() is cast to InCallActivity, so
        // it must be one.
        if (getActivity() != null) {
            KeyguardManager kgm = getActivity().getSystemService(KeyguardManager.class);
            if (kgm != null && kgm.isKeyguardLocked()) {
                ((InCallActivity) getActivity()).requestKeyguardUnlock(keyguardDismissCallback);
            } else {
                getActivity().finish();
            }
        }
        // The vibrator is told in every case, even when getActivity() is null.
        InCallPresenter.getInstance().getVibratorTech().playPanelUpDownFeedback();
    }

    private void answerCallAfterUnlock() {
        getPresenter().answerCallAfterUnlock();
    }

    @Override
    public void setCenterButtonEnabled(boolean enabled) {
        // Kept so showAnswerControls can show the voice button again after showRejectMessages hid
        // it.
        voiceAnswerAvailable = enabled;

        if (answerViaVoiceButton != null) {
            answerViaVoiceButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showInstructionalText(String text, boolean showShimmer) {
        // Can be called while the view does not exist, either before onCreateView or after onDestroyView
        // cleared the field.
        if (instructionalText == null) {
            return;
        }
        instructionalText.setText(text);

        if (!showShimmer) {
            instructionalText.stopShimmer();
        } else {
            instructionalText.startShimmer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debugWithValue(this, "Creating view for answer fragment ", this);
        Log.debugWithValue(this, "Created from activity", getActivity());

        View view = inflater.inflate(R.layout.asus_answer_fragment, container, false);
        view.findViewById(R.id.invisibleBlock).setOnClickListener(this);

        incomingCallContainer = view.findViewById(R.id.answerIncomingCallContainer);

        answerBar = view.findViewById(R.id.answerBar);
        answerBar.setAnswerListener(this);

        rejectMessageContainer = view.findViewById(R.id.rejectMessageContainer);

        rejectMessageDrawer = view.findViewById(R.id.rejectMessageDrawer);
        rejectMessageDrawer.setOnDrawerOpenListener(this);
        rejectMessageDrawer.setOnDrawerCloseListener(this);
        rejectMessageDrawer.setOnDrawerScrollListener(this);

        rejectMessageIcon = view.findViewById(R.id.rejectMessageIcon);
        rejectMessageIcon.setOnClickListener(this);

        answerViaVoiceButton = view.findViewById(R.id.answerViaVoiceButton);
        answerViaVoiceButton.setOnClickListener(this);

        ignoreIncomingIcon = view.findViewById(R.id.ignoreIncomingIcon);

        ignoreIncomingCircle = view.findViewById(R.id.ignoreIncomingCircle);
        ignoreIncomingCircle.setListener(this);

        // This starting value is replaced by the bottom-margin value as soon as
        // onSystemWindowInsetChanged runs.
        ignoreIncomingCircle
                .setInitialY(getResources().getDimensionPixelOffset(R.dimen.asus_ignore_incoming_icon_drawable_size));

        instructionalText = view.findViewById(R.id.instructionalText);

        contentMessagesList = view.findViewById(R.id.asus_sliding_drawer_content_messages);
        contentMessagesList.setOnItemClickListener(new RespondViaSmsItemClickListener());
        // The adapter is built over the textResponses field, which updateTextResponses refills in
        // place. It is attached to the list only in onActivityCreated, after the theme colours are applied.
        messagesAdapter = new SlidingDrawerContentMessagesAdapter(getContext(), textResponses, getThemeState().isLightMode());
        drawerHandle = view.findViewById(R.id.asus_sliding_drawer_handle);
        newMessageButton = view.findViewById(R.id.asus_sliding_drawer_content_new_message);
        newMessageButton.setOnClickListener(this);
        rejectMessageCancelButton = view.findViewById(R.id.rejectMessageCancel);
        rejectMessageCancelButton.setOnClickListener(this);

        videoOffView = view.findViewById(R.id.videocall_video_off);

        // Must run after the lookups above, since resetUi reads answerBar and
        // ignoreIncomingCircle.
        resetUi();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Light theme uses dark list text and primary50, dark theme the reverse with primary70.
        // Both branches cast drawerHandle and the cancel view to TextView, so the layout must
        // declare them as text views.
        if (getThemeState().isLightMode()) {
            drawerHandle.setBackgroundResource(R.drawable.reject_msg_handle_background_light);
            newMessageButton.setBackgroundResource(R.drawable.asus_reject_msg_btn_background_light);
            newMessageButton.setTextColor(getContext().getColor(R.color.asus_reject_msg_list_text_color_dark));
            rejectMessageCancelButton.setBackgroundResource(R.drawable.asus_reject_msg_btn_background_light);
            ((TextView) drawerHandle).setTextColor(getContext().getColor(R.color.commonres_palette_dynamic_primary50));
            ((TextView) rejectMessageCancelButton).setTextColor(getContext().getColor(R.color.commonres_palette_dynamic_primary50));
        } else {
            drawerHandle.setBackgroundResource(R.drawable.reject_msg_handle_background_dark);
            newMessageButton.setBackgroundResource(R.drawable.asus_reject_msg_btn_background_dark);
            newMessageButton.setTextColor(getContext().getColor(R.color.asus_reject_msg_list_text_color_light));
            rejectMessageCancelButton.setBackgroundResource(R.drawable.asus_reject_msg_btn_background_dark);
            ((TextView) drawerHandle).setTextColor(getContext().getColor(R.color.commonres_palette_dynamic_primary70));
            ((TextView) rejectMessageCancelButton).setTextColor(getContext().getColor(R.color.commonres_palette_dynamic_primary70));
        }

        contentMessagesList.setAdapter(messagesAdapter);
    }

    @Override
    public void onDestroyView() {
        Log.debug(this, "onDestroyView");
        // The wave animation is stopped before the reference is dropped. Drawer and circle
        // listeners are detached so those views cannot call back into this fragment after this
        // point.
        if (answerBar != null) {
            answerBar.stopWaveAnimation();
            answerBar = null;
        }

        instructionalText = null;
        rejectMessageContainer = null;
        drawerHandle = null;
        contentMessagesList = null;
        newMessageButton = null;
        rejectMessageCancelButton = null;
        rejectMessageIcon = null;

        if (rejectMessageDrawer != null) {
            rejectMessageDrawer.setOnDrawerOpenListener(null);
            rejectMessageDrawer.setOnDrawerCloseListener(null);
            rejectMessageDrawer.setOnDrawerScrollListener(null);
            rejectMessageDrawer = null;
        }

        ignoreIncomingIcon = null;

        if (ignoreIncomingCircle != null) {
            ignoreIncomingCircle.setListener(null);
            ignoreIncomingCircle = null;
        }

        answerViaVoiceButton = null;
        incomingCallContainer = null;

        super.onDestroyView();
    }

    @Override
    protected void onVisibilityChanged2(boolean visible) {
        Log.debug(this, "onVisibilityChanged " + visible);

        // There are no null checks here, so this must only run while the views exist. Hiding also
        // dismisses the fingerprint dialog and closes the drawer.
        if (visible) {
            answerBar.startWaveAnimation();
        } else {
            refreshCallState();
            answerBar.stopWaveAnimation();
            rejectMessageDrawer.close();
        }
        getPresenter().closeSystemDialogsIfNeeded(visible);
    }

    @Override
    public void showRejectMessages() {
        // The ringer is silenced as soon as the reject-message drawer opens.
        TelecomUtil.silenceRinger2(getContext());

        // Semi-transparent black behind the reject message drawer
        incomingCallContainer.setBackgroundColor(0x99000000);
        rejectMessageDrawer.setVisibility(View.VISIBLE);
        rejectMessageIcon.setVisibility(View.GONE);
        answerViaVoiceButton.setVisibility(View.GONE);
        // Alpha 0 hides the bar and text but keeps their layout space, unlike GONE.
        answerBar.setAlpha(0f);
        instructionalText.setAlpha(0f);

        InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(AnalyticsTracker.Event.REJECT_MESSAGE_ON);
        ignoreIncomingCircle.setVisibility(View.GONE);

        InCallPresenter.getInstance().getVibratorTech().playPanelUpDown();
    }

    @Override
    public void onRejectMessagesHidden() {

    }

    @Override
    public void onDrawerScrollStarted() {

    }

    public void closeRejectMessageDrawer() {
        rejectMessageDrawer.close();
    }

    @Override
    public void showAnswerControls() {
        // Reverses showRejectMessages. The voice button comes back only if setCenterButtonEnabled
        // last allowed it.
        incomingCallContainer.setBackgroundColor(0);
        rejectMessageDrawer.setVisibility(View.GONE);
        rejectMessageIcon.setVisibility(View.VISIBLE);
        if (voiceAnswerAvailable) {
            answerViaVoiceButton.setVisibility(View.VISIBLE);
        }
        answerBar.setAlpha(1f);
        instructionalText.setAlpha(1f);

        ignoreIncomingCircle.setVisibility(View.VISIBLE);

        InCallPresenter.getInstance().getVibratorTech().playPanelUpDown();
    }

    @Override
    public void setRejectMessages(boolean show, boolean allowNewMessage, List<String> textResponses) {
        Log.verbose(this, "showRespondViaTextUi, show == " + show
                + ", allowNewMessage = " + allowNewMessage
                + ", textResponses = " + textResponses);

        if (show) {
            // show prompt to user to choose text to use to respond via text
            if (getActivity() != null) {
                // The list is replaced on the UI thread. If getActivity() is null the list keeps its old
                // contents, but the visibility changes below still apply.
                getActivity().runOnUiThread(() -> updateTextResponses(textResponses)
                );
            }

            newMessageButton.setVisibility(allowNewMessage ? View.VISIBLE : View.GONE);
            rejectMessageContainer.setVisibility(View.VISIBLE);
            rejectMessageIcon.setVisibility(View.VISIBLE);
        } else {
            // dismiss text dialog.
            rejectMessageContainer.setVisibility(View.GONE);
            rejectMessageIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // New message rejects at once. The invisible block and Cancel close the drawer, but only
        // when it is open. The icon opens the drawer. The voice button answers with the
        // controller's current video state. Any other id is ignored.
        int id = v.getId();
        if (id == R.id.asus_sliding_drawer_content_new_message) {
            getPresenter().rejectCallWithNewMessage();
        } else {
            if (id == R.id.invisibleBlock) {
                if (!rejectMessageDrawer.isOpened()) {
                    return;
                }
            } else if (id == R.id.rejectMessageCancel) {
                if (!rejectMessageDrawer.isOpened()) {
                    return;
                }
            } else if (id == R.id.rejectMessageIcon) {
                if (!rejectMessageDrawer.isOpened()) {
                    rejectMessageDrawer.setVisibility(View.VISIBLE);
                    rejectMessageDrawer.animateOpen(true);
                }
                return;
            } else if (id == R.id.answerViaVoiceButton) {
                IncomingCallController incomingController =
                        InCallPresenter.getInstance().getIncomingCallController();
                getPresenter().answerCall(incomingController.getVoiceVideoState(),
                        IncomingCallController.ActionSource.BUTTON);
                return;
            } else {
                return;
            }
            // Reached only from the invisible block or Cancel while the drawer is open.
            rejectMessageDrawer.animateClose(true);
        }
    }

    @Override
    public AsusAnswerPresenter createPresenter() {
        return new AsusAnswerPresenter(getActivity(), this);
    }

    @Override
    public void refreshCallState() {
        if (fingerprintDialog != null) {
            if (fingerprintDialog.isShowing()) {
                fingerprintDialog.dismiss();
            }

            fingerprintDialog = null;
        }
    }

    public boolean isRejectMessageOpen() {
        return rejectMessageDrawer.isOpened();
    }

    @Override
    public void setSlideProgress(int value, int max) {
        // Example: value 30, max 120 gives alpha 0.25 for both the text and the bar.
        float progress = (float) value / (float) max;

        instructionalText.setAlpha(progress);
        answerBar.setAlpha(progress);
    }

    @Override
    public void resetUi() {
        // Called from onCreateView and through the presenter, so each view may already be null.
        if (answerBar != null) {
            answerBar.setPaddingRelative(
                    getResources().getDimensionPixelSize(R.dimen.asus_answer_drag_bar_padding_horizontal),
                    getResources().getDimensionPixelSize(R.dimen.asus_answer_drag_bar_padding_top),
                    getResources().getDimensionPixelSize(R.dimen.asus_answer_drag_bar_padding_horizontal),
                    getResources().getDimensionPixelSize(R.dimen.asus_answer_drag_bar_padding_bottom));

        }

        if (ignoreIncomingCircle != null) {
            ignoreIncomingCircle
                    .setLaunchRadius(getResources().getDimension(R.dimen.asus_ignore_incoming_circle_launch_radius));
            ignoreIncomingCircle
                    .setTriggerRadius(getResources().getDimension(R.dimen.asus_ignore_incoming_circle_trigger_radius));
            ignoreIncomingCircle
                    .setHintRadius(getResources().getDimension(R.dimen.asus_ignore_incoming_circle_hint_radius));
        }

        // In multi-window mode the ignore icon and circle are both hidden.
        updateMultiWindowVisibility();
    }

    @Override
    public void onPressStart() {
    }

    public class RespondViaSmsItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.debug(this, "RespondViaSmsItemClickListener.onItemClick(" + position + ")...");

            String message = (String) parent.getItemAtPosition(position);
            Log.verbose(this, "- message: '" + message + "'");
            getPresenter().rejectCallWithMessage(message);
        }
    }

    @Override
    protected void onSystemWindowInsetChanged(Rect insets) {
        super.onSystemWindowInsetChanged(insets);

        final ViewGroup.MarginLayoutParams rejectMessageLP =
                (ViewGroup.MarginLayoutParams) rejectMessageContainer.getLayoutParams();
        final ViewGroup.MarginLayoutParams iconLayoutParams =
                (ViewGroup.MarginLayoutParams) ignoreIncomingIcon.getLayoutParams();
        // The reject container and ignore icon are lifted above the bottom inset. Example: inset
        // 48 px and margin dimen 24 px give an icon margin of 72 and a circle initial Y of 72. The
        // circle's Y always matches the icon's bottom margin.
        if (insets.bottom > 0) {
            rejectMessageLP.setMargins(0, 0, 0, insets.bottom);
            iconLayoutParams.setMargins(0, 0, 0, insets.bottom + getResources()
                    .getDimensionPixelOffset(R.dimen.asus_ignore_incoming_icon_margin_bottom));
            ignoreIncomingCircle.setInitialY(insets.bottom + getResources().getDimensionPixelOffset(R.dimen.asus_ignore_incoming_icon_margin_bottom));
        } else {
            rejectMessageLP.setMargins(0, 0, 0, 0);
            iconLayoutParams.setMargins(0, 0, 0, getResources()
                    .getDimensionPixelOffset(R.dimen.asus_ignore_incoming_icon_margin_bottom));
            ignoreIncomingCircle.setInitialY(getResources().getDimensionPixelOffset(R.dimen.asus_ignore_incoming_icon_margin_bottom));
        }
        // Setting the params again makes the changed margins take effect.
        rejectMessageContainer.setLayoutParams(rejectMessageLP);
        ignoreIncomingIcon.setLayoutParams(iconLayoutParams);
    }

    @Override
    public void updateFingerprintUi(boolean secured, int routes, boolean isRinging) {
        // Ringing wins first (Video), then a secured device (AudioLocked). routes is compared by
        // equality, so any route other than exactly speaker or exactly Bluetooth falls to Audio.
        incomingCallContainer.setVisibility(View.VISIBLE);
        if (isRinging) {
            answerBar.setAnswerMode(AsusDragSelectWrapper.AnswerMode.Video);
        } else if (secured) {
            answerBar.setAnswerMode(AsusDragSelectWrapper.AnswerMode.AudioLocked);
        } else if (routes == CallAudioState.ROUTE_SPEAKER) {
            answerBar.setAnswerMode(AsusDragSelectWrapper.AnswerMode.AudioSpeaker);
        } else if (routes == CallAudioState.ROUTE_BLUETOOTH) {
            answerBar.setAnswerMode(AsusDragSelectWrapper.AnswerMode.AudioBluetooth);
        } else {
            answerBar.setAnswerMode(AsusDragSelectWrapper.AnswerMode.Audio);
        }
    }

    @Override
    public void showAnswerScreen() {
        Log.debug(this, "show fingerprint unlock disabled dialog!!");
        // At most one dialog is shown. It cannot be cancelled, so only OK closes it.
        if (fingerprintDialog == null || !fingerprintDialog.isShowing()) {
            fingerprintDialog = new ThemeAlertDialog.Builder(requireActivity(), getThemeState())
                    .setMessage(R.string.fingerprint_unlock_disabled_dialog_content)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onFingerprintDialogOk(dialog, which))
                    .show();
        }
    }

    private void onFingerprintDialogOk(DialogInterface dialog, int which) {
        // Unlock is requested with no callbacks. The dialog is dismissed and cleared right away,
        // without waiting for the outcome.
        requestKeyguardUnlock(null, null);
        refreshCallState();
    }

    private void updateTextResponses(List<String> textResponses) {
        // Does nothing before the adapter exists. An empty list clears the shown responses.
        if (messagesAdapter != null) {
            this.textResponses.clear();
            this.textResponses.addAll(textResponses);
            messagesAdapter.setMessages(this.textResponses);
            messagesAdapter.notifyDataSetChanged();
        }
    }

    private void resetAnswerBar() {
        if (answerBar != null) {
            answerBar.resetIfIdle();
        }
    }

    private void updateMultiWindowVisibility() {
        boolean isInMultiWindow = (getActivity() != null && getActivity().isInMultiWindowMode());
        if (ignoreIncomingIcon != null) {
            ignoreIncomingIcon.setVisibility(isInMultiWindow ? View.GONE : View.VISIBLE);
        }
        if (ignoreIncomingCircle != null) {
            ignoreIncomingCircle.setVisibility(isInMultiWindow ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setVideoAnswerAllowed(boolean allow) {
        if (videoOffView != null) {
            videoOffView.setVisibility(allow ? View.VISIBLE : View.GONE);
        }
    }
    private View videoOffView;

    /**
     * Both callbacks are optional. If no KeyguardManager is available, neither runs, so a locked
     * swipe leaves the bar as it is.
     */
    public void requestKeyguardUnlock(Runnable onSuccess, Runnable onCancel) {
        Log.debug(this, "requestKeyguardUnlock");
        final FragmentActivity activity = requireActivity();
        KeyguardManager km = activity.getSystemService(KeyguardManager.class);
        if (km == null) {
            Log.warning(this, "requestKeyguardUnlock: keyguardManager=null");
            return;
        }
        km.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissSucceeded() {
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onDismissCancelled() {
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        });
    }
}
