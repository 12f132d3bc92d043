/*
 * Shows or hides a content view under a handle and tells up to three listeners about each change.
 * The opened flag holds the state; animateOpen and animateClose return at once when it already
 * matches, so repeated calls notify nobody. Each change tells the scroll listener that movement
 * started, switches the content's visibility, reports the slide progress, and finally calls the
 * open or close listener. The drawer starts closed, matching the flag's default false.
 */
package com.teltario.asusincallui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A drawer of two children: a handle, and the content below it that the drawer opens and closes.
 * A tap on the handle toggles it. Listeners hear when it opens, closes and starts to move, and
 * the slide progress (0 when open, max when closed).
 */
public class AsusSlidingDrawer extends LinearLayout implements View.OnClickListener {

    public interface OnDrawerOpenListener {
        void showRejectMessages();
    }

    public interface OnDrawerCloseListener {
        void showAnswerControls();
    }

    public interface OnDrawerScrollListener {
        void onDrawerScrollStarted();

        void onRejectMessagesHidden();

        void setSlideProgress(int value, int max);
    }

    private static final int MAX_PROGRESS = 100;

    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;
    private OnDrawerScrollListener scrollListener;
    private boolean opened;

    public AsusSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 0 is the handle and child 1 the content; inflation must supply both, or getChildAt
        // returns null and this throws.
        getChildAt(0).setOnClickListener(this);
        getContent().setVisibility(GONE);
    }

    private View getContent() {
        return getChildAt(1);
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        openListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        closeListener = listener;
    }

    public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
        scrollListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    @Override
    public void onClick(View handle) {
        if (opened) {
            // A tap always fades the content in, while close() hides it with no fade.
            animateClose(true);
        } else {
            animateOpen(true);
        }
    }

    public void animateOpen(boolean animate) {
        if (opened) {
            return;
        }
        opened = true;
        if (scrollListener != null) {
            scrollListener.onDrawerScrollStarted();
        }
        getContent().setVisibility(VISIBLE);
        if (animate) {
            // Starting from fully transparent makes the fade visible each time, even if an earlier
            // fade left alpha at 1.
            getContent().setAlpha(0f);
            getContent().animate().alpha(1f);
        }
        if (scrollListener != null) {
            scrollListener.setSlideProgress(0, MAX_PROGRESS);
        }
        if (openListener != null) {
            openListener.showRejectMessages();
        }
    }

    public void animateClose(boolean animate) {
        if (!opened) {
            return;
        }
        opened = false;
        if (scrollListener != null) {
            scrollListener.onDrawerScrollStarted();
        }
        // Cancelling first stops an opening fade that is still running, so a quick open then close
        // leaves no animation on the hidden content.
        getContent().animate().cancel();
        getContent().setVisibility(GONE);
        if (scrollListener != null) {
            // Progress 100 of 100 means fully closed, against 0 of 100 reported on open.
            scrollListener.setSlideProgress(MAX_PROGRESS, MAX_PROGRESS);
            scrollListener.onRejectMessagesHidden();
        }
        if (closeListener != null) {
            closeListener.showAnswerControls();
        }
    }

    public void close() {
        animateClose(false);
    }
}
