/*
 * Shows the in-call dialpad and turns button touches, D-pad or Enter on a button, accessibility
 * clicks and hardware key events into DTMF tones through AsusDialpadPresenter. It also echoes the
 * entered digits in a text field. onCreateView inflates the layout, attaches DTMFKeyListener to
 * the digit field and wires the twelve buttons; onDestroyView drops those view references, and
 * several callbacks check for null because they may run while the views are gone. Key-down and
 * touch-down paths call processDtmfKey and the matching up paths call stopRemoteTone; an
 * accessibility click does both, with the stop delayed by 50 ms. animateDialpad records the
 * requested direction in animationState, onVisibilityChanged2 plays the slide-in and resets it,
 * and the slide-out's end listener hides the fragment and tells InCallActivity.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.method.DialerKeyListener;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The fragment itself is the touch, key, hover and click listener of every dialpad button.
 */
public class AsusDialpadFragment
        extends BaseFragment<AsusDialpadPresenter, AsusDialpadPresenter.DialpadUi>
        implements AsusDialpadPresenter.DialpadUi, View.OnTouchListener,
        View.OnKeyListener, View.OnHoverListener, View.OnClickListener {

    // The view containing UI elements directly related to dialpad.
    // Contained in animationGroup.
    private EditText digitField;
    /**
     * Holds the twelve buttons whose IDs appear in keyCharMap.
     */
    private View dialpadView;
    /**
     * Spacer whose height tracks the bottom system window inset.
     */
    private View bottomInset;

    // The view containing all dialpad UI elements.
    private View animationGroup;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    /**
     * Maps button view IDs to their DTMF characters. onClick, onKey and onTouch ignore views that
     * are not in it.
     */
    private static final SparseArray<Character> keyCharMap;
    static {
        keyCharMap = new SparseArray<Character>();
        keyCharMap.put(R.id.one, '1');
        keyCharMap.put(R.id.two, '2');
        keyCharMap.put(R.id.three, '3');
        keyCharMap.put(R.id.four, '4');
        keyCharMap.put(R.id.five, '5');
        keyCharMap.put(R.id.six, '6');
        keyCharMap.put(R.id.seven, '7');
        keyCharMap.put(R.id.eight, '8');
        keyCharMap.put(R.id.nine, '9');
        keyCharMap.put(R.id.zero, '0');
        keyCharMap.put(R.id.pound, '#');
        keyCharMap.put(R.id.star, '*');
    }

    // "Constants" for numeric button layouts below.

    private final int[] buttonIds = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};

    /**
     * Parallel to buttonIds by index, so index 0 (zero) gets "+", index 10 (star) gets "," and
     * index 11 (pound) gets ";". For the digits, the index equals the digit value, which
     * configureDialpadButtons relies on.
     */
    private final String[] buttonLetters = {"+", " ", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", ",", ";"};

    private void configureDialpadButtons() {
        Resources res = getResources();

        // Use English digits for all languages except Persian, also known as Farsi.
        Locale locale = res.getConfiguration().locale;
        String lang = locale.getLanguage();
        NumberFormat formatter = NumberFormat.getInstance(
                "fa".equals(lang) ? locale : Locale.ENGLISH);

        // Sets each button's digit and letter labels, its content description and the four
        // listeners.
        for (int i = 0; i < buttonIds.length; ++i) {
            int id = buttonIds[i];
            final String number;

            if (id == R.id.pound) {
                number = res.getString(R.string.dialpad_pound_number);
            } else if (id == R.id.star) {
                number = res.getString(R.string.dialpad_star_number);
            } else {
                // For indexes 0 to 9, the index is the digit. For example, i = 7 is R.id.seven and
                // formats as "7", or as the Persian digit under a Persian locale.
                number = formatter.format(i);
            }

            View viewToClick = dialpadView.findViewById(buttonIds[i]);
            viewToClick.setOnTouchListener(this);
            viewToClick.setOnKeyListener(this);
            viewToClick.setOnHoverListener(this);
            viewToClick.setOnClickListener(this);
            // The content description is the number, so accessibility services read the digit
            // rather than the letters.
            viewToClick.setContentDescription(number);

            TextView textView = (TextView) viewToClick.findViewById(R.id.asus_dialpad_number);
            textView.setText(number);
            textView = (TextView) viewToClick.findViewById(R.id.asus_dialpad_letter);
            textView.setText(buttonLetters[i]);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.beginTrace(this, "onCreateView");

        View parent = inflater.inflate(R.layout.asus_dialpad_fragment, container, false);
        // Container for most of the dialpad UI elements.
        animationGroup = parent.findViewById(R.id.asus_dialpad_fragment_anim_group);
        // Container for the dialpad buttons.
        dialpadView = parent.findViewById(R.id.asus_dialpad_fragment_dialpad);
        digitField = (EditText) parent.findViewById(R.id.asus_dialpad_fragment_dtmf_digit_field);
        // Without a digit field, the buttons get no listeners or labels, and dtmfListener stays
        // null, so notifyDtmfKeyDown and notifyDtmfKeyUp return false.
        if (digitField != null) {
            dtmfListener = new DTMFKeyListener();
            digitField.setKeyListener(dtmfListener);
            digitField.setLongClickable(false);
            configureDialpadButtons();
        }

        bottomInset = parent.findViewById(R.id.bottomInset);

        Log.endTrace();
        return parent;
    }

    @Override
    public void onDestroyView() {
        // After this, dtmfListener is null, so hardware key notifications return false until the
        // view is created again.
        super.onDestroyView();

        animationGroup = null;
        dtmfListener = null;
        dialpadView = null;
        digitField = null;
        bottomInset = null;
    }

    @Override
    public void setDtmfDigits(String digits) {
        // Replaces the whole text with a TTS phone-number span and moves the cursor to the end
        // before resizing.
        digitField.setText(PhoneNumberUtils.createTtsSpannable(digits));
        digitField.setSelection(digitField.length());
        updateDigitFieldTextSize();
    }

    private void updateDigitFieldTextSize() {
        int len = digitField.length();
        // Lengths 0 to 10 use the normal size, 11 or 12 the small size, and 13 or more the
        // extra-small size. For example, 11 digits give the small size.
        int res = len > 12 ? R.dimen.asus_dialpad_dialer_field_text_size_extra_small
                : len > 10 ? R.dimen.asus_dialpad_dialer_field_text_size_small
                : R.dimen.asus_dialpad_dialer_field_text_size;
        digitField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(res));
    }

    @Override
    public void displayDtmfDigit(char digit) {
        // Appends one digit while the view exists and does nothing after onDestroyView.
        final EditText field = digitField;
        if (field != null) {
            field.getText().append(digit);
            updateDigitFieldTextSize();
        }
    }

    @Override
    protected void onSystemWindowInsetChanged(Rect insets) {
        super.onSystemWindowInsetChanged(insets);
        if (bottomInset != null) {
            ViewGroup.LayoutParams layoutParams = bottomInset.getLayoutParams();
            // The spacer height is set to the inset in pixels, so the dialpad content stays above
            // the bottom system bar.
            layoutParams.height = insets.bottom;
            bottomInset.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onVisibilityChanged2(boolean visible) {
        // A pending animation takes this branch: showing starts the slide-in and reports the
        // display with its second argument true, while hiding only resets the state because the
        // slide-out end listener reports it. Without a pending animation, the new visibility is
        // reported directly with false.
        if (animationState != 0) {
            if (visible) {
                if (animationGroup != null) {
                    animationGroup.startAnimation(getSlideInAnimation());
                    dialpadShown = true;
                    if (getActivity() instanceof InCallActivity) {
                        InCallActivity activity = (InCallActivity) getActivity();
                        activity.setInCallPresenterDisplay(true, true);
                    }
                }
            }
            animationState = 0;
        } else if (getActivity() instanceof InCallActivity) {
            dialpadShown = visible;
            InCallActivity activity = (InCallActivity) getActivity();
            activity.setInCallPresenterDisplay(visible, false);
        }
    }

    @Override
    public AsusDialpadPresenter createPresenter() {
        return new AsusDialpadPresenter(getActivity(), this);
    }

    /**
     * Acts only while accessibility is enabled and the view is not pressed, for example a
     * performClick from onHover. Ordinary touches play through onTouch instead. The tone is
     * stopped 50 ms later on the main thread.
     */
    @Override
    public void onClick(View view) {
        Log.verbose(this, "onClick: v == " + view);
        AccessibilityManager accessilibityManager =
                (AccessibilityManager)view.getContext()
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!accessilibityManager.isEnabled()) {
            return;
        }
        final int viewId = view.getId();
        if (!view.isPressed() && keyCharMap.get(viewId) != null) {
            Context context = getContext();
            getPresenter().processDtmfKey(context, keyCharMap.get(viewId));
            mainHandler.postDelayed(getPresenter()::stopRemoteTone, 50);
        }
    }

    /**
     * With touch exploration, hover-enter makes the button unclickable. Hover-exit strictly inside
     * the padded bounds performs the click and then restores clickability. Example: for a 100×100
     * view with 10 px padding, an exit at (50, 50) clicks, while one at (10, 50) does not, because
     * the bounds are exclusive.
     */
    @Override
    public boolean onHover(View view, MotionEvent event) {
        Log.verbose(this, "onHover: v == " + view);
        AccessibilityManager accessilibityManager =
                (AccessibilityManager)view.getContext()
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessilibityManager.isEnabled() && accessilibityManager.isTouchExplorationEnabled()) {
            // when touch exploration is turned on.
            int left = view.getPaddingLeft();
            int right  = (view.getWidth() - view.getPaddingRight());
            int top = view.getPaddingTop();
            int bottom = (view.getHeight() - view.getPaddingBottom());

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    view.setClickable(false);
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if ((x > left) && (x < right) && (y > top) && (y < bottom)) {
                        view.performClick();
                    }
                    view.setClickable(true);
                    break;
            }
        }
        return false; // Always fall through to allow the View class to complete normal processing of the event.
    }

    /**
     * Created in onCreateView only when the digit field exists, and cleared in onDestroyView.
     */
    private DTMFKeyListener dtmfListener;


    /**
     * Key listener that plays DTMF tones for dialpad keys.
     */

    private class DTMFKeyListener extends DialerKeyListener {

        /**
         * Uses the key's number character, but when Shift or Alt is held, or the key has no
         * number, it matches the key against the accepted characters with the current meta state.
         * It returns 0 when nothing matches.
         */
        private char getEventChar (KeyEvent event) {
            // Find the key character.
            int meta = event.getMetaState();
            char ch = event.getNumber();
            if (((meta & (KeyEvent.META_SHIFT_ON | KeyEvent.META_ALT_ON)) != 0) || ch == 0) {
                char match = event.getMatch(getAcceptedChars(), meta);
                if (match != 0) {
                    ch = match;
                }
            }
            return ch;
        }

        /**
         * The twelve DTMF characters. They are both the characters the base listener accepts and
         * the set checked with ok() before a tone is played or stopped.
         */
        public final char[] acceptedChars = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            '#', '*'
        };

        /**
         * Plays only on the first press (repeat count 0) of an accepted character and consumes it.
         * Repeats, unknown keys and rejected characters return false, so the caller can handle
         * them elsewhere.
         */
        public boolean onDtmfKeyDown(KeyEvent event) {
            char ch = getEventChar (event);
            Log.debug(this, "DTMFKeyListener.onKeyDown: event '" + ch + "'");

            if (event.getRepeatCount() == 0 && ch != 0) {
                if (ok(getAcceptedChars(), ch)) {
                    Log.debug(this, "DTMFKeyListener reading '" + ch + "' from input.");
                    final Context context = getContext();
                    getPresenter().processDtmfKey(context, ch);
                    return true;
                }
                else {
                    Log.debug(this, "DTMFKeyListener rejecting '" + ch + "' from input.");
                }
            }
            return false;
        }

        /**
         * Returning false leaves the digit field untouched when delete is pressed.
         */
        @Override
        public boolean backspace(View view, Editable content, int keyCode, KeyEvent event) {
             return false;
        }

        /** Special function for stop the tone play in digital mode */
        public boolean onDtmfKeyUp (KeyEvent event) {
            // A null event counts as handled without stopping any tone.
            if (event == null) {
                return true;
            }
            char ch = getEventChar (event);

            Log.debug(this, "DTMFKeyListener.onKeyUp: event '" + ch + "'");

            // Stops the tone for any accepted character, whatever its repeat count.
            if (ok(getAcceptedChars(), ch)) {
                Log.debug(this, "Stopping the tone for '" + ch + "'");
                getPresenter().stopRemoteTone();
                return true;
            }
            return false;
        }

        @Override
        protected char[] getAcceptedChars() { return acceptedChars; }

        /**
         * Path for keys typed into the digit field. The base listener must handle the key first,
         * and only on its first press; once it has, the key counts as consumed even if the
         * character is then rejected for DTMF.
         */
        @Override
        public boolean onKeyDown(View view, Editable content,
                                 int keyCode, KeyEvent event) {
            char ch = (char)lookup(event, content);

            if (event.getRepeatCount() == 0 && super.onKeyDown(view, content, keyCode, event)) {
                if (ok(getAcceptedChars(), ch)) {
                    Log.debug(this, "DTMFKeyListener reading '" + ch + "' from input.");
                    final Context context = getContext();
                    getPresenter().processDtmfKey(context, ch);
                }
                else {
                    Log.debug(this, "DTMFKeyListener rejecting '" + ch + "' from input.");
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) {
            // The base listener sees the key-up before the tone is stopped.
            super.onKeyUp(view, content, keyCode, event);

            char ch = (char)lookup(event, content);

            if (ok(getAcceptedChars(), ch)) {
                Log.debug(this, "Stopping the tone for '" + ch + "'");
                getPresenter().stopRemoteTone();
                return true;
            }
            return false;
        }
    }

    /**
     * Only D-pad center or Enter on a mapped button produces tones: a first key-down plays and a
     * key-up stops. Returning false lets the view still process the key normally.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        Log.debug(this, "onKey:  keyCode " + keyCode + ", view " + view);
        if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            int viewId = view.getId();
            if(keyCharMap.get(viewId) != null) {
                switch(event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        if (event.getRepeatCount() == 0) {
                            final Context context = getContext();
                            getPresenter().processDtmfKey(context, keyCharMap.get(viewId));
                        }
                    break;
                    case KeyEvent.ACTION_UP:
                        getPresenter().stopRemoteTone();
                    break;
                    default:
                    break;
                }
            }
        }
        return false;
    }

    /**
     * A primary pointer going down plays the tone and going up or cancelling stops it. Secondary
     * pointer events are ignored. Returning false keeps the button's normal press and click
     * handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Log.debug(this, "onTouch");
        int viewId = view.getId();
        if(keyCharMap.get(viewId) != null) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    final Context context = getContext();
                    getPresenter().processDtmfKey(context, keyCharMap.get(viewId));
                break;
                case MotionEvent.ACTION_POINTER_DOWN:
                break;
                case MotionEvent.ACTION_POINTER_UP:
                break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    getPresenter().stopRemoteTone();
                break;
                default:
                break;
            }
        }
        return false;
    }

    public boolean isDialpadShown() {
        return dialpadShown;
    }

    /**
     * Returns false while no listener exists, before onCreateView or after onDestroyView.
     */
    public boolean notifyDtmfKeyDown(final KeyEvent event) {
        Log.debug(this, "Notifying dtmf key down.");
        return dtmfListener != null && dtmfListener.onDtmfKeyDown(event);
    }

    public boolean notifyDtmfKeyUp(final KeyEvent event) {
        Log.debug(this, "Notifying dtmf key up.");
        return dtmfListener != null && dtmfListener.onDtmfKeyUp(event);
    }

    /**
     * Showing only records state 2; the slide-in starts when onVisibilityChanged2(true) follows,
     * so the caller must make the fragment visible afterwards. Hiding clears dialpadShown at once
     * and starts the slide-out if the views exist.
     */
    public void animateDialpad(final boolean showDialpad) {
        animationState = showDialpad ? 2 : 1;
        if (!showDialpad) {
            dialpadShown = false;
            if (animationGroup != null) {
                animationGroup.startAnimation(getSlideOutAnimation());
            }
        }
    }

    /**
     * Loaded once and reused, with a linear-out-slow-in interpolator.
     */
    private Animation getSlideInAnimation() {
        if (slideInAnimation == null) {
            slideInAnimation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.dialpad_slide_in_bottom);
            slideInAnimation.setInterpolator(getContext(),
                    android.R.interpolator.linear_out_slow_in);
        }
        return slideInAnimation;
    }

    private Animation getSlideOutAnimation() {
        if (slideOutAnimation == null) {
            slideOutAnimation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.dialpad_slide_out_bottom);
            slideOutAnimation.setInterpolator(getContext(),
                    android.R.interpolator.fast_out_linear_in);
            // Attached once when the animation is first loaded. When the slide-out ends, the
            // fragment is hidden with commitAllowingStateLoss, which does not throw if state has
            // already been saved, and InCallActivity is told the dialpad is gone.
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getFragmentManager().beginTransaction().hide(AsusDialpadFragment.this).commitAllowingStateLoss();
                    if (getActivity() instanceof InCallActivity) {
                        InCallActivity activity = (InCallActivity) getActivity();
                        activity.setInCallPresenterDisplay(false, true);
                    }
                }
            });
        }
        return slideOutAnimation;
    }

    /**
     * Static and bound to the main looper, so all instances share it. It delays stopRemoteTone
     * after an accessibility click.
     */
    private static final Handler mainHandler
            = new Handler(Looper.getMainLooper());
    // 0: idle, 1: hiding, 2: showing.
    private int animationState = 0;

    /**
     * Set true when the slide-in starts or when the fragment becomes visible without a pending
     * animation. Set false by animateDialpad(false) or when the fragment becomes hidden without
     * one.
     */
    private boolean dialpadShown = false;
}
