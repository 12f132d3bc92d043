/*
 * Shows an in-call DTMF keypad and turns key presses into tones through AsusDialpadPresenter.
 * Finger touches, D-pad center, accessibility clicks and hovers, and hardware keys all lead to
 * processDtmfKey on press and to stopRemoteTone on release. displayDtmfDigit and setDtmfDigits are
 * the DialpadUi calls that write digits into the text field. A static map from keypad view ids to
 * characters is shared by every instance: it chooses which views get listeners and which digit
 * each one sends. The inner DtmfKeyListener limits the field to the twelve DTMF characters and
 * maps hardware keys onto them.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.method.DialerKeyListener;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

public class EzModeDialpadFragment extends BaseFragment<AsusDialpadPresenter, AsusDialpadPresenter.DialpadUi>
        implements AsusDialpadPresenter.DialpadUi, View.OnTouchListener, View.OnKeyListener, View.OnHoverListener,
        View.OnClickListener {

    private static final String TAG = "EzModeDialpadFragment";

    /**
     * Delay before the tone started by an accessibility click is stopped, since no touch-up
     * arrives to end it.
     */
    private static final int ACCESSIBILITY_DTMF_STOP_DELAY_MILLIS = 50;

    private EditText mField;

    private DtmfKeyListener mDtmfKeyListener;

    private TextView mTimer;

    /**
     * Twelve keypad button ids, each mapped to its DTMF character. Its keys also decide which
     * views onCreateView wires up, so adding a key here requires a view with that id in the
     * layout.
     */
    private static final HashMap<Integer, Character> sViewIdDtmpCharMap = new HashMap<Integer, Character>();

    /**
     * Bound to the main looper, so the delayed tone stop in onClick runs on the UI thread.
     */
    private static final Handler sHandler;

    static {
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_one, '1');
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_two, '2');
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_three, '3');
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_four, '4');
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_five, '5');
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_six, '6');
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_seven, '7');
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_eight, '8');
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_nine, '9');
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_star, '*');
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_zero, '0');
        sViewIdDtmpCharMap.put(R.id.ez_mode_dialpad_dialer_pound, '#');

        sHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debugTagged(TAG, "onCreateView()");

        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View parent = inflater.inflate(R.layout.ez_mode_dialpad, container, false);

        mField = (EditText) parent.findViewById(R.id.ez_mode_dialpad_field);
        mDtmfKeyListener = new DtmfKeyListener();
        // Hardware keys typed into the field go through DtmfKeyListener instead of plain text
        // editing.
        mField.setKeyListener(mDtmfKeyListener);

        // Turns off long-press on the field, so Android's selection and paste actions cannot be
        // opened there.
        mField.setLongClickable(false);

        mTimer = (TextView) parent.findViewById(R.id.ez_mode_dialpad_timer);

        // findViewById returns null for an id missing from the layout, and the calls below would
        // then throw.
        for (int id : sViewIdDtmpCharMap.keySet()) {

            View view = parent.findViewById(id);

            view.setOnTouchListener(this);
            view.setOnKeyListener(this);
            view.setOnHoverListener(this);
            // Clickable is needed so that onClick is reached for accessibility clicks and for
            // performClick from onHover.
            view.setClickable(true);
            view.setOnClickListener(this);
        }
        return parent;
    }

    /**
     * getView() is non-null only after onCreateView. INVISIBLE hides the keypad but keeps its
     * layout space.
     */
    public void setVisible(boolean on) {
        Log.debugTagged(TAG, "setVisible(), on == " + on);
        if (on) {
            getView().setVisibility(View.VISIBLE);
        }
        else {
            getView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void displayDtmfDigit(char digit) {
        Log.debugTagged(TAG, "appendDigitsToField()");
        Log.debugTagged(TAG, "appendDigitsToField(), digit == " + digit);
        // Appends to the existing text. mField is not null-checked here, so this must only be
        // called after onCreateView.
        mField.getText().append(digit);
    }

    public void clearInputField() {
        Log.debugTagged(TAG, "clearInputField()");
        if (mField != null) {
            mField.setText("");
        }
    }

    public void animateShowDialpad() {
        Log.debugTagged(TAG, "animateShowDialpad()");
    }

    public boolean onDialerKeyDown(KeyEvent event) {
        Log.debugTagged(TAG, "onDialerKeyDown()");
        // Entry point for hardware keys that do not go through the field. Returns false while the
        // view is not yet created.
        return (mDtmfKeyListener != null ? mDtmfKeyListener.onKeyDown(event) : false);
    }

    public boolean onDialerKeyUp(KeyEvent event) {
        Log.debugTagged(TAG, "onDialerKeyUp()");
        return (mDtmfKeyListener != null ? mDtmfKeyListener.onKeyUp(event) : false);
    }

    public String getDtmfText() {
        Log.debugTagged(TAG, "getDtmfText()");
        return mField.getText().toString();
    }

    @Override
    public void setDtmfDigits(String text) {
        Log.debugTagged(TAG, "setDtmfText()");
        Log.debugTagged(TAG, "setDtmfText(), text == " + text);
        mField.setText(text);
    }

    public void updateDialpadTimer(String time) {
        Log.debugTagged(TAG, "updateDialpadTimer(), time == " + time);
        if (null != mTimer) {
            mTimer.setText(time);
        }
    }

    @Override
    public AsusDialpadPresenter createPresenter() {
        Log.debugTagged(TAG, "createPresenter()");
        return new AsusDialpadPresenter(getContext(), this);
    }

    AsusDialpadPresenter.DialpadUi getUi() {
        Log.debugTagged(TAG, "getUi()");
        return this;
    }

    /**
     * A press starts the key's tone and a release or cancel stops it. Touches on views outside the
     * map are ignored.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.debugTagged(TAG, "onTouch()");
        final int viewId = v.getId();
        if (sViewIdDtmpCharMap.containsKey(viewId)) {
            Log.debugTagged(TAG, "onTouch(), sViewIdDtmpCharMap.containsKey(viewId)");
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    Log.debugTagged(TAG, "onTouch(), MotionEvent.ACTION_DOWN");

                    final char dtmfChar = sViewIdDtmpCharMap.get(viewId);
                    getPresenter().processDtmfKey(getContext(), dtmfChar);
                    break;
                }
                // Falls through on purpose, so that ACTION_UP and ACTION_CANCEL both stop the
                // tone.
                case MotionEvent.ACTION_UP:
                    Log.debugTagged(TAG, "onTouch(), MotionEvent.ACTION_UP");
                case MotionEvent.ACTION_CANCEL:
                    Log.debugTagged(TAG, "onTouch(), MotionEvent.ACTION_CANCEL");

                    getPresenter().stopRemoteTone();

                    break;
            }
        }
        // Returns false, so the view still handles the touch as usual, including its pressed state
        // and click.
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.debugTagged(TAG, "onKey()");
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                Log.debugTagged(TAG, "onKey(), keyCode == KeyEvent.KEYCODE_DPAD_CENTER");

                final int viewId = v.getId();
                if (sViewIdDtmpCharMap.containsKey(viewId)) {
                    Log.debugTagged(TAG, "onKey(), sViewIdDtmpCharMap.containsKey(viewId)");
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN: {

                            Log.debugTagged(TAG, "onKey(), event.getAction() == KeyEvent.ACTION_DOWN");

                            // Each DOWN, repeats included, restarts the in-call timeout and pokes
                            // user activity, even though only the first DOWN sends a tone.
                            AsusInCallUIUtils.startInCallTimeout(getActivity());
                            AsusInCallUIUtils.pokeUserActivity();

                            // Holding the key produces repeated DOWN events with a rising repeat
                            // count. Only the first one sends a digit, so one press gives one
                            // tone.
                            if (event.getRepeatCount() == 0) {

                                final char dtmfChar = sViewIdDtmpCharMap.get(viewId);
                                getPresenter().processDtmfKey(getContext(), dtmfChar);
                            }
                            break;
                        }
                        case KeyEvent.ACTION_UP:

                            Log.debugTagged(TAG, "onKey(), event.getAction() == KeyEvent.ACTION_UP");

                            getPresenter().stopRemoteTone();
                            break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only matters while touch exploration is on. On ENTER the key stops being clickable. On EXIT,
     * a lift inside the padded area is turned into a click, and then the key is made clickable
     * again.
     */
    @Override
    public boolean onHover(View v, MotionEvent event) {
        Log.debugTagged(TAG, "onHover()");

        final AccessibilityManager accessibilityManager = (AccessibilityManager) v.getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
            Log.debugTagged(TAG, "onHover(), (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled())");

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    Log.debugTagged(TAG, "onHover(), event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER");

                    v.setClickable(false);
                    break;
                case MotionEvent.ACTION_HOVER_EXIT: {

                    Log.debugTagged(TAG, "onHover(), event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT");

                    // The bounds are strict. For a 100 px wide key with 10 px padding on each
                    // side, x must be 11 to 89 to count as inside.
                    final int left = v.getPaddingLeft();
                    final int right = v.getWidth() - v.getPaddingRight();
                    final int top = v.getPaddingTop();
                    final int bottom = v.getHeight() - v.getPaddingBottom();
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();

                    // Lifting the finger inside the key's padded area counts as a click
                    if (x > left && x < right && y > top && y < bottom) {

                        v.performClick();
                    }
                    v.setClickable(true);
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Handles clicks only when accessibility is enabled. Views in the pressed state are skipped
     * because their tone comes from onTouch.
     */
    @Override
    public void onClick(View v) {
        Log.debugTagged(TAG, "onClick()");

        final AccessibilityManager accessibilityManager = (AccessibilityManager) v.getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager.isEnabled()) {
            Log.debugTagged(TAG, "onClick(), accessibilityManager.isEnabled()");

            final int viewId = v.getId();
            if ( !v.isPressed() && sViewIdDtmpCharMap.containsKey(viewId)) {
                final char dtmfChar = sViewIdDtmpCharMap.get(viewId);
                getPresenter().processDtmfKey(getContext(), dtmfChar);
                // No touch-up follows an accessibility click, so stop the tone after a short delay
                sHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        getPresenter().stopRemoteTone();
                    }
                }, ACCESSIBILITY_DTMF_STOP_DELAY_MILLIS);
            }
        }
    }

    /**
     * A DialerKeyListener restricted to the DTMF characters. The overridden onKeyDown and onKeyUp
     * serve key events in the field. The private overloads serve onDialerKeyDown and
     * onDialerKeyUp, which have no Editable.
     */
    private class DtmfKeyListener extends DialerKeyListener {

        public final char[] DTMF_CHARACTERS = new char[] {
                '1', '2', '3',
                '4', '5', '6',
                '7', '8', '9',
                '*', '0', '#'
        };

        private DtmfKeyListener() {
            super();
            Log.debugTagged(TAG, "DtmfKeyListener, constructor");
        }

        @Override
        protected char[] getAcceptedChars() {
            Log.debugTagged(TAG, "DtmfKeyListener, getAcceptedChars()");
            return DTMF_CHARACTERS;
        }

        /**
         * Reports delete keys as unhandled, so this listener never removes digits from the field.
         */
        @Override
        public boolean backspace(View view, Editable content, int keyCode, KeyEvent event) {
            Log.debugTagged(TAG, "DtmfKeyListener, backspace()");
            return false;
        }

        /**
         * The repeat check comes before super.onKeyDown, so a held key is not passed on again. The
         * tone starts only if super reports the key handled and the looked-up character is a DTMF
         * character.
         */
        @Override
        public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
            Log.debugTagged(TAG, "DtmfKeyListener, onKeyDown(View, Editable, int, KeyEvent)");

            final char c = (char) lookup(event, content);
            Log.debugTagged(TAG, "DtmfKeyListener, onKeyDown(View, Editable, int, KeyEvent), c == " + c);

            if (event.getRepeatCount() == 0 && super.onKeyDown(view, content, keyCode, event)) {

                final boolean keyOk = NumberKeyListener.ok(getAcceptedChars(), c);

                Log.debugTagged(TAG, "DtmfKeyListener, onKeyDown(View, Editable, int, KeyEvent), keyOk == " + keyOk);

                if (keyOk) {

                    getPresenter().processDtmfKey(getContext(), c);
                    return true;
                }

            }
            return false;
        }

        /**
         * lookup returns 0 when the key maps to no character. That case and repeats are rejected
         * before the DTMF check.
         */
        private boolean onKeyDown(KeyEvent event) {
            Log.debugTagged(TAG, "DtmfKeyListener, onKeyDown(KeyEvent)");

            final char c = lookup(event);
            Log.debugTagged(TAG, "DtmfKeyListener, onKeyDown(KeyEvent), c == " + c);

            if (event.getRepeatCount() == 0 && c != 0) {

                final boolean keyOk = NumberKeyListener.ok(getAcceptedChars(), c);

                Log.debugTagged(TAG, "DtmfKeyListener, onKeyDown(KeyEvent), keyOk == " + keyOk);

                if (keyOk) {

                    getPresenter().processDtmfKey(getContext(), c);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) {
            Log.debugTagged(TAG, "DtmfKeyListener, onKeyUp(View, Editable, int, KeyEvent)");

            // super is called first so the key-up is still passed on to DialerKeyListener. Its
            // result is ignored, and only a DTMF character stops the tone.
            super.onKeyUp(view, content, keyCode, event);

            final char c = (char) lookup(event, content);
            Log.debugTagged(TAG, "DtmfKeyListener, onKeyUp(View, Editable, int, KeyEvent), c == " + c);

            final boolean keyOk = NumberKeyListener.ok(getAcceptedChars(), c);

            Log.debugTagged(TAG, "DtmfKeyListener, onKeyUp(View, Editable, int, KeyEvent), keyOk == " + keyOk);

            boolean retVal = false;
            if (keyOk) {

                getPresenter().stopRemoteTone();
                retVal = true;
            }
            return retVal;
        }

        private boolean onKeyUp(KeyEvent event) {
            Log.debugTagged(TAG, "DtmfKeyListener, onKeyUp(KeyEvent)");

            boolean retVal = false;
            // A null event is reported as handled without stopping the tone.
            if (event == null) {
                retVal = true;
            }
            else {
                final char c = lookup(event);
                Log.debugTagged(TAG, "DtmfKeyListener, onKeyUp(KeyEvent), c == " + c);

                final boolean keyOk = NumberKeyListener.ok(getAcceptedChars(), c);

                Log.debugTagged(TAG, "DtmfKeyListener, onKeyUp(KeyEvent), keyOk == " + keyOk);

                if (keyOk) {

                    getPresenter().stopRemoteTone();
                    retVal = true;
                }
            }
            return retVal;
        }

        /**
         * Uses the key's number first. For example, KEYCODE_1 gives '1'. With Alt or Shift held,
         * or when there is no number, it asks getMatch which accepted character the keymap gives
         * for this key and meta state. It returns 0 if neither finds one.
         */
        private char lookup(KeyEvent event) {
            Log.debugTagged(TAG, "DtmfKeyListener, lookup()");

            final int meta = event.getMetaState();

            final boolean isAltOn = (meta & KeyEvent.META_ALT_ON) != 0;
            final boolean isShiftOn = (meta & KeyEvent.META_SHIFT_ON) != 0;

            int number = event.getNumber();

            Log.debugTagged(TAG, "DtmfKeyListener, lookup(), " +
                    "isAltOn == " + isAltOn + ", " +
                            "isShiftOn == " + isShiftOn + ", " +
                            "number == " + number);

            if (isAltOn || isShiftOn || number == 0) {

                int match = event.getMatch(getAcceptedChars(), meta);

                // A zero match keeps the number, so the earlier value is not replaced with
                // nothing.
                if (match != 0) {

                    number = match;
                }
            }
            return (char) number;
        }
    }

}
