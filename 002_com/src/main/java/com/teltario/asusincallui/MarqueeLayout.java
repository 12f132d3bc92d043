/*
 * Scrolls the whole layout sideways in two chained phases. startFadeOut slides the content once
 * from its place to one width left, and when that ends its listener calls startFadeIn, which loops
 * from one width right to one width left forever. The fadingOut flag stops a second fade-out from
 * restarting the slide, and stopAnimation acts only when that flag is set. Both animations are
 * built lazily and are dropped on stop, so the next start rebuilds them.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class MarqueeLayout extends LinearLayout {
    final private String tag = "MarqueeLayout";
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private boolean fadingOut = false;

    public MarqueeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initFadeIn() {
        // X runs from +1 to -1 of the view's own width: it travels two widths in 9000 ms, so
        // content enters at the right edge and leaves at the left, then restarts.
        fadeInAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        fadeInAnimation.setDuration(9000);
        fadeInAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        fadeInAnimation.setRepeatMode(TranslateAnimation.RESTART);
        fadeInAnimation.setInterpolator(new LinearInterpolator());
    }

    private void initFadeOut() {
        // X runs from 0 to -1 width over 5000 ms with no repeat, a single exit to the left before
        // the loop takes over.
        fadeOutAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        fadeOutAnimation.setDuration(5000);
        fadeOutAnimation.setInterpolator(new LinearInterpolator());
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the looping phase onto the end of the one-shot slide.
                startFadeIn();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void startFadeIn() {
        if (fadeInAnimation == null) {
            initFadeIn();
        }
        Log.debugTagged(tag, "startFadeInAnimation");
        startAnimation(fadeInAnimation);
    }

    public void startFadeOut() {
        if (fadeOutAnimation == null) {
            initFadeOut();
        }
        // A call while already fading out is ignored, so the slide is not restarted from its start
        // position.
        if (!fadingOut) {
            Log.debugTagged(tag, "startFadeOutAnimation");
            startAnimation(fadeOutAnimation);
            fadingOut = true;
        }
    }

    public void stopAnimation() {
        // Runs only after startFadeOut; a loop started directly by startFadeIn leaves the flag
        // false, so this call does not stop it.
        if (fadingOut) {
            Log.debugTagged(tag, "stopAnimation");
            clearAnimation();
            animate().cancel();

            fadingOut = false;

            if (fadeOutAnimation != null) {
                // Detaching the listener keeps a finished slide from restarting the loop; nulling
                // both fields makes the next start rebuild them.
                fadeOutAnimation.setAnimationListener(null);
                fadeOutAnimation = null;
            }

            if (fadeInAnimation != null) {
                fadeInAnimation.setAnimationListener(null);
                fadeInAnimation = null;
            }
        }
    }
}
