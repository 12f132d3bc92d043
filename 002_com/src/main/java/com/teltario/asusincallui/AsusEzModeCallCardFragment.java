/*
 * Fills the simplified call card screen from presenter callbacks: caller name and number, photo,
 * call state label and badge, elapsed time, and lookup results such as location, community report
 * counts and a searching status. The fragment returns itself as the presenter's UI and, in
 * onActivityCreated, hands the presenter the first call from CallList. Drawables last applied are
 * cached in fields so repeated updates with the same objects do nothing. A looping pulse animation
 * is driven by the swapAnimating flag, and accessibility announcements are posted on a main-looper
 * handler that onCreate must create before scheduleAccessibilityEvent is called.
 */
package com.teltario.asusincallui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.phone.common.animation.AnimUtils;
import com.teltario.asusincallui.callguard.CallGuardManager;

import java.util.List;

public class AsusEzModeCallCardFragment extends BaseFragment<AsusCallCardPresenter, AsusCallCardPresenter.CallCardUi> implements AsusCallCardPresenter.CallCardUi {
  private TextView callStateLabel;
  private TextView callBadge;
  private TextView elapsedTimeView;
  private TextView subtitleView;
  private TextView primaryName;
  private TextView primaryNumber;
  private ImageView photoView;
  /**
   * Fade animation loaded in onViewCreated and started on the state label only for states 6, 9, 13
   * and 14.
   */
  private Animation callStateAnimation;
  private View pulseViewA;
  private View pulseViewB;
  private View pulseViewC;
  /**
   * Built on the first showSwapAnimation call and reused afterwards, so the listener is attached
   * only once.
   */
  private AnimatorSet swapAnimator = null;
  /**
   * Read by the animator's end listener to decide whether to restart the loop; hideSwapAnimation
   * clears it before cancelling.
   */
  boolean swapAnimating = false;
  /**
   * Last photo applied, compared by reference so that passing the same object again skips the
   * reload and fade.
   */
  private Drawable photoDrawable;
  /**
   * Last pulse background applied; the same drawable object is shared by all three pulse views.
   */
  private Drawable backgroundDrawable;

  private ViewGroup callGuardLocationContainer;
  private TextView callGuardLocationView;
  private TextView callGuardStatusView;
  private ViewGroup communityReportView;
  private TextView blockCountView;
  private TextView tagCountView;
  private TextView reportSeparatorView;
  private ImageView blockIconView;
  private ImageView tagIconView;

  private Handler mHandler;

  @Override
  public AsusCallCardPresenter.CallCardUi getUi() {
    return this;
  }

  @Override
  public Presenter<AsusCallCardPresenter.CallCardUi> createPresenter() {
    return new AsusCallCardPresenter();
  }

  /**
   * onActivityCreated runs after onViewCreated, so every view field is already bound when the
   * presenter is initialised with the current first call.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Activity activity = getActivity();
    Call call = CallList.getInstance().getFirstCall();
    getPresenter().init(activity, call);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Bound to the main looper so the delayed accessibility runnable touches views on the UI
    // thread; scheduleAccessibilityEvent depends on this field being set.
    mHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Trace.beginSection("AsusCallCardFragment onCreate");
    View rootView = inflater.inflate(R.layout.asus_ezmode_cc_layout, container, false);
    Trace.endSection();
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    callStateAnimation = AnimationUtils.loadAnimation(view.getContext(),
        R.anim.asus_ezmode_cc_call_state_change_fade);

    view.findViewById(R.id.primary_call_info_container);

    primaryName = (TextView) view.findViewById(R.id.asus_call_card_name);
    primaryNumber = (TextView) view.findViewById(R.id.asus_call_info_number);

    // Primary Call Info
    view.findViewById(2131493014);
    pulseViewA = view.findViewById(R.id.asus_call_card_pulse_a);
    pulseViewB = view.findViewById(R.id.asus_call_card_pulse_b);
    pulseViewC = view.findViewById(R.id.asus_call_card_pulse_c);
    photoView = (ImageView) view.findViewById(R.id.asus_call_card_image);
    // Clipping to the outline makes the photo follow the shape of the view's background outline.
    photoView.setClipToOutline(true);

    callStateLabel = (TextView) view.findViewById(R.id.asus_call_card_call_state_label);
    callBadge = (TextView) view.findViewById(R.id.asus_call_card_call_state_badge);
    elapsedTimeView = (TextView) view.findViewById(R.id.callTime);
    subtitleView = (TextView) view.findViewById(R.id.asus_call_card_subtitle);
    // Selected text views are what allow marquee scrolling of long subtitles and numbers.
    subtitleView.setSelected(true);
    primaryNumber.setElegantTextHeight(false);
    primaryNumber.setSelected(true);

    callStateLabel.setElegantTextHeight(false);

    // Init CallGuard query status
    callGuardStatusView = (TextView) view.findViewById(R.id.asus_callcard_status_query);
    // The status view starts visible only when a CallGuard query is already running; if there is
    // no manager it stays hidden.
    if (callGuardStatusView != null) {
      callGuardStatusView.setText(getResources().getString(R.string.callguard_ui_status_query));
      CallGuardManager callGuardManager = InCallPresenter.getInstance().getCallGuardManager();
      boolean is_query_callguard = false;
      if (callGuardManager != null) {
        is_query_callguard = callGuardManager.isQuerying();
      }
      callGuardStatusView.setVisibility(is_query_callguard ? View.VISIBLE : View.GONE);
    }

    // Init community report container and its subviews
    communityReportView = (ViewGroup) view.findViewById(R.id.asus_callcard_report_container);
    blockCountView = (TextView) view.findViewById(R.id.asus_callcard_report_block_count);
    tagCountView = (TextView) view.findViewById(R.id.asus_callcard_report_tag_count);
    blockIconView = (ImageView) view.findViewById(R.id.asus_callcard_report_block_icon);
    tagIconView = (ImageView) view.findViewById(R.id.asus_callcard_report_tag_icon);
    reportSeparatorView = (TextView) view.findViewById(R.id.asus_callcard_report_separator);

    // Init call location container and its subviews
    callGuardLocationContainer = (ViewGroup) view.findViewById(R.id.asus_callcard_call_location_container);
    callGuardLocationView = (TextView) view.findViewById(R.id.asus_callcard_call_location_view);
  }

  /**
   * Lets the view append its own text, then adds a null entry when the view added nothing, so each
   * non-null view always adds at least one slot to the event text. For example, an event holding 2
   * entries whose view adds none ends with 3.
   */
  private static void populateEventFromView(AccessibilityEvent event, View view) {
    if (view != null) {
      List<CharSequence> eventText = event.getText();
      int numberOfElements = eventText.size();
      view.dispatchPopulateAccessibilityEvent(event);
      if (numberOfElements == eventText.size()) {
        eventText.add(null);
      }
    }
  }

  /**
   * A null drawable falls back to the default contact photo. The fade-in runs only when the view
   * had no image before; later swaps appear at once.
   */
  private static void setPhotoDrawable(ImageView view, Drawable drawable) {
    if (drawable == null) {
      ContactInfoCache cache = ContactInfoCache.getInstance(view.getContext());
      drawable = cache.getDefaultContactPhotoDrawable();
    }

    if (view.getDrawable() == null) {
      view.setImageDrawable(drawable);
      AnimUtils.fadeIn(view, -1);
    } else {
      view.setImageDrawable(drawable);
      // Don't fade in; just make view visible
      view.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void setPrimaryImage(Drawable image) {
    // Null images are ignored here, unlike setPrimaryCall, which lets null through so the default
    // photo is shown.
    if (image != null && this.photoDrawable != image) {
      this.photoDrawable = image;
      setPhotoDrawable(photoView, this.photoDrawable);
    }
  }

  @Override
  public void setPrimaryCall(
      String name,
      String number,
      boolean nameIsNumber,
      Drawable photoDrawable,
      boolean callPendingOrComplete,
      Drawable backgroundDrawable,
      int numberType) {
    Log.d(this, "Setting primary call");

    // When nameIsNumber is true, the number is wrapped as a TTS spannable and forced left-to-right
    // so digits are read and laid out correctly in RTL locales.
    if (TextUtils.isEmpty(number)) {
      primaryNumber.setText(null);
    } else {
      primaryNumber.setText(
          nameIsNumber ? PhoneNumberUtils.createTtsSpannable(number) : number);
      primaryNumber.setTextDirection(nameIsNumber ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_INHERIT);
    }

    if (TextUtils.isEmpty(name)) {
      primaryName.setText(null);
      primaryName.setVisibility(View.GONE);
    } else {
      primaryName.setText(PhoneNumberUtils.createTtsSpannable(name));
      primaryName.setVisibility(View.VISIBLE);
      primaryName.setTextDirection(nameIsNumber ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_INHERIT);
    }

    // The badge shows a single closing-text string whenever the call is pending or complete,
    // regardless of which of the two it is.
    if (callPendingOrComplete) {
      final Context context = getView().getContext();
      final String callPendingOrCompleteLabel = context.getString(
          R.string.asus_ezmode_cc_call_scenario_call_closing_text);
      callBadge.setVisibility(View.VISIBLE);
      callBadge.setText(callPendingOrCompleteLabel);
    } else {
      callBadge.setVisibility(View.GONE);
    }

    // Reference comparison means a null photo after a non-null one still triggers
    // setPhotoDrawable, which then shows the default photo.
    if (this.photoDrawable != photoDrawable) {
      this.photoDrawable = photoDrawable;
      setPhotoDrawable(photoView, this.photoDrawable);
    }

    // A null background is replaced by the default pulse drawable before the comparison below, so
    // repeated null calls compare equal after the first one.
    if (backgroundDrawable == null) {
      final Context context = getView().getContext();
      if (context != null) {
        backgroundDrawable = context.getResources().getDrawable(
            R.drawable.asus_ezmode_cc_pulse);
      }
    }

    if (this.backgroundDrawable != backgroundDrawable) {
      this.backgroundDrawable = backgroundDrawable;
      pulseViewA.setBackground(this.backgroundDrawable);
      pulseViewB.setBackground(this.backgroundDrawable);
      pulseViewC.setBackground(this.backgroundDrawable);
    }

  }

  @Override
  public void setPrimaryCallState(int state) {
  }

  @Override
  public void setCallState(int callState) {
    Log.v(this, "getCallStateLabelFromState: state == " + callState);
    CharSequence callStateLabel = null;

    final Context context = getView().getContext();
    // Only states 6, 13 and 14 (incoming text) and 9 (a second string) produce a label. Every
    // other listed state, and any unknown state, leaves the label null, so the view is hidden
    // below.
    switch (callState) {
      case 2:
        break;
      case 3:
      case 4:
      case 5:
      case 7:
      case 8:
      case 10:
      case 11:
        break;
      case 6:
      case 13:
      case 14:
        callStateLabel = context.getString(
            R.string.asus_ezmode_cc_call_scenario_incoming_label);
        break;
      case 9:
        callStateLabel = context.getString(2131362212);
        break;
      default:
        Log.i(this, "updateCallStateWidgets: unexpected call: " + callState);
    }

    final CallStateLabel label = new CallStateLabel(this, callStateLabel);
    Log.v(this, "setCallState " + label.getText());

    // When the text is unchanged, a running fade is kept for the animated states and cleared for
    // the rest. For example, a second setCallState(6) leaves the fade running, while a repeated
    // state 2 clears it.
    if (TextUtils.equals(label.getText(), this.callStateLabel.getText())) {
      switch (callState) {
        case 6:
        case 9:
        case 13:
        case 14:
          break;
        default:
          this.callStateLabel.clearAnimation();
          break;
      }
    } else {
      final CharSequence labelText = label.getText();
      Log.v(this, "changeCallStateLabel : label = " + labelText);
      if (!TextUtils.isEmpty(labelText)) {
        this.callStateLabel.setText(labelText);
        this.callStateLabel.setAlpha(1);
        this.callStateLabel.setVisibility(View.VISIBLE);
      } else {
        // Any running animation is cancelled before hiding, so that it cannot keep changing the
        // alpha of a label that is now empty.
        final Animation anim = this.callStateLabel.getAnimation();
        if (anim != null) {
          anim.cancel();
        }
        this.callStateLabel.setText(null);
        this.callStateLabel.setAlpha(0);
        this.callStateLabel.setVisibility(View.GONE);
      }
      // Animate the call state label for the states that show a label
      if (!TextUtils.isEmpty(label.getText())) {
        switch (callState) {
          case 6:
          case 9:
          case 13:
          case 14:
            this.callStateLabel.startAnimation(this.callStateAnimation);
            break;
          default:
            this.callStateLabel.clearAnimation();
            break;
        }
      } else {
        this.callStateLabel.clearAnimation();
      }
    }

  }

  @Override
  public void setCallIndicator(int callIndIcon) {
    // Code 1 puts the outgoing icon and code 2 the incoming icon at the start edge of the elapsed
    // time text; any other value removes the icon.
    switch (callIndIcon) {
      case 1:
        elapsedTimeView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.asus_ezmode_cc_call_scenario_call_outgoing, 0, 0, 0);
        break;
      case 2:
        elapsedTimeView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.asus_ezmode_cc_call_scenario_call_incoming, 0, 0, 0);
        break;
      default:
        elapsedTimeView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        break;
    }
  }

  @Override
  public void updateRecordingTime(long duration) {
    Log.v(this, "updateRecordingTime()");
  }

  @Override
  public void setCallGuardLocation2(boolean is_show, String location) {
    Log.i("AsusCallCardFragment", "setCallGuardLocation(): visible = " + is_show + ", location = " + location);
    // An empty location hides the container even when is_show is true, and leaves the previous
    // text in the hidden view.
    if (!TextUtils.isEmpty(location)) {
      callGuardLocationView.setText(location);
      callGuardLocationContainer.setVisibility(is_show ? View.VISIBLE : View.GONE);
    } else {
      callGuardLocationContainer.setVisibility(View.GONE);
      Log.i("AsusCallCardFragment", "setCallGuardLocation(): Hide CallGuard location since location text is null");
    }
  }

  @Override
  public void setCommunityReport2(boolean is_show, String blockCount, int blockCountColor, String tagCount, int tagCountColor) {
    Log.i("AsusCallCardFragment", "setCommunityReport(): visible = " + is_show
            + ", blockCountText = " + blockCount + ", blockCountTextColor = " + blockCountColor
            + ", tagCountText = " + tagCount + ", tagCountTextColor = " + tagCountColor);
    // The container is hidden whenever both counts are empty, whatever is_show says. Otherwise it
    // follows is_show, while each count and icon pair is shown or hidden by its own text.
    boolean isReportEmpty = TextUtils.isEmpty(blockCount) && TextUtils.isEmpty(tagCount);
    if (isReportEmpty) {
      // If both block and tag count text is null, hide community report container.
      communityReportView.setVisibility(View.GONE);
      Log.i("AsusCallCardFragment", "setCommunityReport(): Hide community report since both block and tag count text is null");
    } else {
      communityReportView.setVisibility(is_show ? View.VISIBLE : View.GONE);
    }

    // Show/hide block count content based on block count text
    if (blockCountView != null
        && !TextUtils.isEmpty(blockCount)) {
      blockCountView.setText(blockCount);
      blockCountView.setTextColor(blockCountColor);
      blockCountView.setVisibility(View.VISIBLE);
      blockIconView.setVisibility(View.VISIBLE);
    } else {
      blockCountView.setVisibility(View.GONE);
      blockIconView.setVisibility(View.GONE);
    }

    // Show/hide tag count content based on tag count text
    if (tagCountView != null
        && !TextUtils.isEmpty(tagCount)) {
      tagCountView.setText(tagCount);
      tagCountView.setTextColor(tagCountColor);
      tagCountView.setVisibility(View.VISIBLE);
      tagIconView.setVisibility(View.VISIBLE);
    } else {
      tagCountView.setVisibility(View.GONE);
      tagIconView.setVisibility(View.GONE);
    }

    // Show/hide slash separator based on whether block and tag count text is both not null
    if (reportSeparatorView != null) {
      // The slash appears only when both counts are visible. For example, blockCount "3" with an
      // empty tagCount shows the block pair alone, with no separator.
      boolean is_show_separator = blockCountView.getVisibility() == View.VISIBLE
          && tagCountView.getVisibility() == View.VISIBLE;
      reportSeparatorView.setText("/");
      reportSeparatorView.setVisibility(is_show_separator ? View.VISIBLE : View.GONE);
    }

  }

  @Override
  public void setSecondaryCall(
      boolean hasCall,
      String name,
      boolean nameIsNumber,
      Drawable photoDrawable,
      Drawable background) {
    Log.v(this, "setSecondary()");
  }

  @Override
  public void setSecondaryPhoto(Drawable drawable) {
    Log.v(this, "setSecondaryImage");
  }

  @Override
  public void updatePrimaryElapsedTime(long duration) {
    if (elapsedTimeView.getVisibility() != View.VISIBLE) {
      elapsedTimeView.setVisibility(View.VISIBLE);
    }
    // The duration arrives in milliseconds and is converted to whole seconds for formatting; for
    // example, 65000 ms becomes 65 s and is shown as "01:05". The content description uses the
    // full millisecond value and is cleared when the spoken form is empty.
    final String elapsedTime = DateUtils.formatElapsedTime(duration / 1000);
    elapsedTimeView.setText(elapsedTime);
    final String elapsedTimeContentDescription = InCallDateUtils.formatDuration(
        getView().getContext(), duration);
    elapsedTimeView.setContentDescription(
        TextUtils.isEmpty(elapsedTimeContentDescription) ?
            null : elapsedTimeContentDescription);
  }

  @Override
  public void hidePrimaryElapsedTime() {
    elapsedTimeView.setVisibility(View.GONE);
  }

  @Override
  public void hideSecondaryCall() {
  }

  @Override
  public void hideCallGuard() {
  }

  @Override
  public void updateSecondaryElapsedTime(long duration) {
    Log.v(this, "updateSecondaryCallElapsedTime()");
  }

  @Override
  public void hideSecondaryElapsedTime() {
    Log.v(this, "hideSecondaryCallElapsedTime()");
  }

  @Override
  public void showSearchingStatus2(boolean show) {
    // Only a request to show is filtered: it needs an incoming call whose cached contact info is
    // missing or has contactId 0. A request to hide always goes through.
    if (show) {
      // Only show searching status for an incoming call that is not from a contact
      Call incomingCall;
      if (CallList.getInstance() != null) {
        incomingCall = CallList.getInstance().getIncomingCall();
      } else {
        incomingCall = null;
      }
      if (incomingCall == null) {
        Log.i("AsusCallCardFragment", "showSearchingStatus(): Do not show searching status since there is no incoming call or it is outgoing call");
        return;
      }
      ContactInfoCache cache = ContactInfoCache.getInstance(getContext());
      ContactInfoCache.ContactCacheEntry entry = cache.getInfo(incomingCall.getId());
      if (entry != null && entry.contactId != 0) {
        Log.i("AsusCallCardFragment", "showSearchingStatus(): No need to show searching status since this call is from contact!");
        return;
      }
    }
    Log.i("AsusCallCardFragment", "showSearchingStatus(): " + show);

    if (callGuardStatusView != null) {
      if (show) {
        callGuardStatusView.setVisibility(View.VISIBLE);
        // Populate CallGuard query status
        String queryStatus = getResources().getString(R.string.callguard_ui_status_query);
        callGuardStatusView.setText(queryStatus);
      } else {
        callGuardStatusView.setVisibility(View.GONE);
        callGuardStatusView.setText("");
      }
    } else {
      Log.i("AsusCallCardFragment", "showSearchingStatus(): Failed to show searching status since mCallGuardQueryStatus is null!");
    }
  }

  @Override
  public void setCallSubtitle(String text, boolean isTts) {
    if (subtitleView != null) {
      if (TextUtils.isEmpty(text)) {
        subtitleView.setVisibility(View.GONE);
      } else {
        // The number is formatted with PhoneNumberUtils and placed into one of two format strings,
        // depending on whether it came from TTS.
        final String formatText = getString(isTts? 
            R.string.asus_ezmode_tts_call_subtitle_text : R.string.asus_ezmode_call_subtitle_text
            , PhoneNumberUtils.formatNumber(text));
        subtitleView.setText(formatText);
        subtitleView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void playSwapAnimation2() {
    Log.v(this, "playSwapAnimation()");
  }

  @Override
  public void showSwapAnimation() {
    // Set up the swap animation
    if (swapAnimator == null) {
      final Context context = getContext();
      // Run both animations in parallel

      Animator scaleMoveA1 = AnimatorInflater.loadAnimator(
          context, R.animator.asus_ezmode_cc_pulse_ripple_show);
      scaleMoveA1.setTarget(pulseViewA);
      Animator scaleMoveB1 = AnimatorInflater.loadAnimator(
          context, R.animator.asus_ezmode_cc_pulse_ripple_hide);
      scaleMoveB1.setTarget(pulseViewB);

      swapAnimator = new AnimatorSet();
      swapAnimator.playTogether(scaleMoveA1, scaleMoveB1);
      swapAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          // Repeat the animation while it is still meant to be shown
          if (swapAnimating) {
            animation.setStartDelay(417);
            animation.start();
          }
        }
      });
    }

    // The guard keeps repeated calls from restarting an animation that is already looping.
    if (!swapAnimating) {
      swapAnimating = true;
      pulseViewA.setVisibility(View.VISIBLE);
      pulseViewB.setVisibility(View.VISIBLE);
      swapAnimator.start();
    }
  }

  @Override
  public void hideRecordingTime2() {
    Log.v(this, "hideRecordingTime()");
  }

  @Override
  public void hideSwapAnimation() {
    if (swapAnimator != null && swapAnimating) {
      // The flag must be cleared before cancel, because cancelling an Animator also calls
      // onAnimationEnd, and the listener would otherwise start the loop again.
      swapAnimating = false;
      pulseViewA.setVisibility(View.GONE);
      pulseViewB.setVisibility(View.GONE);
      swapAnimator.cancel();
    }
  }

  @Override
  public void setCardAlpha(float alpha) {
    // The location and report views always follow the card alpha; the caller name fades too only
    // on screens shorter than 616 dp.
    int screenHeightDp = getResources().getConfiguration().screenHeightDp;
    callGuardLocationContainer.setAlpha(alpha);
    communityReportView.setAlpha(alpha);
    if (screenHeightDp < 616) {
      primaryName.setAlpha(alpha);
    }

  }

  @Override
  public void setCallCardOptions(
      boolean showOptionsMenu, boolean showMuteMenuItem, boolean showEndCallMenuItem) {
  }

  /**
   * Class used to pass the current call state label text to the call card UI.
   */
  class CallStateLabel {
    /**
     * Only the text is stored; the fragment argument passed to the constructor is not kept.
     */
    private CharSequence labelText;

    public CallStateLabel(AsusEzModeCallCardFragment fragment, CharSequence labelText) {
      this.labelText = labelText;
    }

    public final CharSequence getText() {
      return labelText;
    }
  }

  /**
   * Schedules {@link android.view.accessibility.AccessibilityEvent} to be dispatched
   * after a delay.
   */
  @Override
  public void scheduleAccessibilityEvent() {
    // The runnable runs 500 ms later. It gives up if the view has been detached, or if
    // accessibility is off or unavailable, and otherwise asks the parent to send an announcement
    // event built from the current card text.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Do not send accesibility events if user has left this context
        final View view = getView();
        if (view == null || view.getParent() == null) return;

        final Context context = getContext();

        // Skip if accessibility is not enabled.
        final AccessibilityManager accessibilityManager =
            (AccessibilityManager) context.getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager == null || !accessibilityManager.isEnabled()) {
          return;
        }

        // Build an event: type = TYPE_ANNOUNCEMENT, description = primary call info.
        final AccessibilityEvent event = AccessibilityEvent.obtain(
            AccessibilityEvent.TYPE_ANNOUNCEMENT);

        populateAccessibilityEvent(event);
        view.getParent().requestSendAccessibilityEvent(view, event);

      }
    }, 500);
  }

  /**
   * Populate an {@link android.view.accessibility.AccessibilityEvent} with current InCallScreen
   * state.
   *
   * @param event The event.
   */
  @Override
  public void populateAccessibilityEvent(AccessibilityEvent event) {
    final int eventType = event.getEventType();

    // The same four views feed both event types, but the order differs. Announcements read the
    // badge before the name, and other events read the name before the badge.
    if (eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
      populateEventFromView(event, callStateLabel);
      populateEventFromView(event, primaryNumber);
      populateEventFromView(event, callBadge);
      populateEventFromView(event, primaryName);
    } else {
      populateEventFromView(event, callStateLabel);
      populateEventFromView(event, primaryNumber);
      populateEventFromView(event, primaryName);
      populateEventFromView(event, callBadge);
    }
  }
}
