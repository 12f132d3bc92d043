/*
 * Holds the key to flash, a one-shot flag and the adapter position still waiting to be flashed.
 * requestHighlight turns the key into a position, scrolls to it and asks for that row to be
 * rebound. When onBindViewHolder meets that position, it runs the color fade once and clears the
 * position, so later binds of the row draw it normally.
 */
package com.teltario.asusincallui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Preference list adapter that scrolls to the preference with the given key and flashes its row
 * once. A highlight that is already done (or not wanted) is given as highlightRequested = true.
 */
public class HighlightablePreferenceGroupAdapter extends PreferenceGroupAdapter {
    private static final long HIGHLIGHT_DURATION_MS = 1000L;

    private final String highlightKey;
    private boolean highlightRequested;
    /**
     * NO_POSITION means no row is waiting; requestHighlight sets it and the first bind of that row
     * clears it.
     */
    private int highlightPosition = RecyclerView.NO_POSITION;

    public HighlightablePreferenceGroupAdapter(PreferenceGroup preferenceGroup, String key,
            boolean highlightRequested) {
        super(preferenceGroup);
        this.highlightKey = key;
        this.highlightRequested = highlightRequested;
    }

    /**
     * Highlights the preference once; later calls do nothing.
     */
    public void requestHighlight(View root, RecyclerView recyclerView) {
        if (highlightRequested || root == null || recyclerView == null
                || TextUtils.isEmpty(highlightKey)) {
            return;
        }
        final int position = getPreferenceAdapterPosition(highlightKey);
        // A key that is not in the list leaves highlightRequested false, so a later call can try
        // again.
        if (position < 0) {
            return;
        }
        // Set before scrolling so any later call stops at the first check.
        highlightRequested = true;
        highlightPosition = position;
        recyclerView.smoothScrollToPosition(position);
        // Forces a rebind, so onBindViewHolder meets highlightPosition even when the row is
        // already on screen.
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (position != highlightPosition) {
            return;
        }
        // Cleared before animating, so scrolling the row away and back does not flash it again.
        highlightPosition = RecyclerView.NO_POSITION;
        final View view = holder.itemView;
        // Saved because setBackgroundColor replaces the background on every frame; it is put back
        // when the fade ends.
        final Drawable background = view.getBackground();
        TypedArray a = view.getContext().obtainStyledAttributes(
                new int[] {android.R.attr.colorControlHighlight});
        // Falls back to light gray when the theme does not define the attribute.
        final int highlightColor = a.getColor(0, Color.LTGRAY);
        a.recycle();
        // The row fades from the highlight color to clear, then gets its own background back.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), highlightColor,
                Color.TRANSPARENT);
        animator.setDuration(HIGHLIGHT_DURATION_MS);
        animator.addUpdateListener(
                animation -> view.setBackgroundColor((int) animation.getAnimatedValue()));
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                view.setBackground(background);
            }
        });
        animator.start();
    }
}
