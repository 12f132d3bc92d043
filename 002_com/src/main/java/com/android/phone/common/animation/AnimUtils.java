package com.android.phone.common.animation;

import android.view.View;

/**
 * View animations shared by the call screens.
 */
public class AnimUtils {
    /** The length of a fade when the caller gives none (a negative duration). */
    public static final int DEFAULT_DURATION = 300;

    private AnimUtils() {
    }

    /**
     * Shows the view, fading it in from transparent over the given time in milliseconds.
     */
    public static void fadeIn(View view, int durationMs) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().cancel();
        view.animate().alpha(1f).setDuration(durationMs < 0 ? DEFAULT_DURATION : durationMs).start();
    }
}
