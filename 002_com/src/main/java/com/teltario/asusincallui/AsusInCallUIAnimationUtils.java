/*
 * Builds and drives the incoming-call ripple effect and the photo-swap movements with Android
 * animation classes. initRippleAnimationSet combines two photo pulse sets and a ringer set from
 * the glow pad into one parent set that restarts itself each time it ends, and keeps all four sets
 * in static fields. startRippleAnimation and stopRippleAnimation run or halt that set and show or
 * hide the two photo views; both do nothing while the auto-answer system property is set.
 * releaseAnimation cancels and drops the stored sets, so the next init builds new ones. The four
 * initCircle methods each return a one-step TranslateAnimation: circle1 then circle2 move from the
 * primary to the secondary background position, and circle3 then circle4 move back.
 */
package com.teltario.asusincallui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemProperties;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class AsusInCallUIAnimationUtils {
    private final static String TAG = "AsusAnimationUtils";

    /**
     * Shared by every caller: each initRippleAnimationSet call overwrites all four with new sets,
     * and releaseAnimation cancels and nulls them.
     */
    private static AnimatorSet mRippleAnimationSet = null;
    private static AnimatorSet mPhoto1AnimationSet = null;
    private static AnimatorSet mPhoto2AnimationSet = null;
    private static AnimatorSet mRingerAnimationSet = null;

    /**
     * Photo1 scales from its current size to 1.3x and fades, while photo2 scales to 1.5x and
     * fades. Both take 703 ms and run alongside the ringer animators. The returned parent set
     * restarts itself once all three finish.
     */
    public static AnimatorSet initRippleAnimationSet(final ImageView animationPhoto1, final ImageView animationPhoto2, final GlowPadWrapper glowPadWrapper) {
        Log.debugTagged(TAG, "[UTILS][ANIMATION] initAnimationSet()");

        mPhoto1AnimationSet = new AnimatorSet();
        mPhoto2AnimationSet = new AnimatorSet();
        mRingerAnimationSet = new AnimatorSet();
        mRippleAnimationSet = new AnimatorSet();

        // initialize photo1 animationset
        Log.debugTagged(TAG, "[UTILS][ANIMATION] initAnimationSet(): initialize photo1 animation set");
        // Sequential alpha chain for photo1, played in parallel with the two scale animators.
        AnimatorSet animatorSetAlpha = new AnimatorSet();
        ObjectAnimator scaleXAnimation1 = ObjectAnimator.ofFloat(animationPhoto1, "scaleX", 1.3f);
        scaleXAnimation1.setDuration(703L);
        scaleXAnimation1.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator scaleYAnimation1 = ObjectAnimator.ofFloat(animationPhoto1, "scaleY", 1.3f);
        scaleYAnimation1.setDuration(703L);
        scaleYAnimation1.setInterpolator(new AccelerateDecelerateInterpolator());
        // An alpha from 1 to 1 changes nothing on screen; it holds full opacity for 150 ms before
        // the fade. The fade then takes the remaining 553 ms, so the chain ends at 150 + 553 = 703
        // ms, in step with the scale.
        ObjectAnimator alphaAnimationUp1 = ObjectAnimator.ofFloat(animationPhoto1, "alpha", 1f, 1f);
        alphaAnimationUp1.setDuration(150L);
        ObjectAnimator alphaAnimationDown1 = ObjectAnimator.ofFloat(animationPhoto1, "alpha", 1f, 0f);
        alphaAnimationDown1.setDuration(553L);
        alphaAnimationDown1.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSetAlpha.play(alphaAnimationDown1).after(alphaAnimationUp1);

        mPhoto1AnimationSet.playTogether(animatorSetAlpha, scaleXAnimation1, scaleYAnimation1);
        mPhoto1AnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Sets a 417 ms start delay on this finished photo set, which applies from its
                // next start. The first pass begins at once and later passes of the loop are
                // delayed.
                animation.setStartDelay(417L);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // initialize photo2 animationset
        Log.debugTagged(TAG, "[UTILS][ANIMATION] initAnimationSet(): initialize photo2 animation set");
        AnimatorSet animatorAlphaSet2 = new AnimatorSet();
        ObjectAnimator scaleXAnimation2 = ObjectAnimator.ofFloat(animationPhoto2, "scaleX", 1.5f);
        scaleXAnimation2.setDuration(570L);
        scaleXAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator scaleYAnimation2 = ObjectAnimator.ofFloat(animationPhoto2, "scaleY", 1.5f);
        scaleYAnimation2.setDuration(570L);
        scaleYAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
        // Photo2 holds half opacity for 150 ms, then fades to 0 over 420 ms, ending at 570 ms
        // together with its 570 ms scale.
        ObjectAnimator alphaAnimationUp2 = ObjectAnimator.ofFloat(animationPhoto2, "alpha", 0.5f, 0.5f);
        alphaAnimationUp2.setDuration(150L);
        ObjectAnimator alphaAnimationDown2 = ObjectAnimator.ofFloat(animationPhoto2, "alpha", 0.5f, 0f);
        alphaAnimationDown2.setDuration(420L);
        alphaAnimationDown2.setInterpolator(new AccelerateDecelerateInterpolator());
        // A 0-to-0 alpha adds 133 ms at zero opacity after the scale, so photo2's set also lasts
        // 570 + 133 = 703 ms, matching photo1's pulse.
        ObjectAnimator alphaAnimationUp2_end = ObjectAnimator.ofFloat(animationPhoto2, "alpha", 0f, 0f);
        alphaAnimationUp2_end.setDuration(133L);
        animatorAlphaSet2.play(alphaAnimationUp2).before(alphaAnimationDown2);

        mPhoto2AnimationSet.playTogether(scaleXAnimation2, scaleYAnimation2, animatorAlphaSet2);
        // after(scaleXAnimation2) makes the zero-opacity hold begin when the X scale ends, at 570
        // ms.
        mPhoto2AnimationSet.play(alphaAnimationUp2_end).after(scaleXAnimation2);
        mPhoto2AnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Gives later passes the same 417 ms start delay as photo1's set.
                animation.setStartDelay(417L);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // initialize ringer animationset
        Log.debugTagged(TAG, "[UTILS][ANIMATION] initAnimationSet(): initialize ringer animation set");
        // With no wrapper the ringer set stays empty but is still added to the ripple below, so
        // only the photos animate.
        if(glowPadWrapper != null) {
            Log.debugTagged(TAG, "[UTILS][ANIMATION] initAnimationSet(): get glowPadWrapper success");
            // The wrapper's set and set1 animators play in parallel with each other.
            mRingerAnimationSet.playTogether(glowPadWrapper.set, glowPadWrapper.set1);
        } else {
            Log.debugTagged(TAG, "[UTILS][ANIMATION] initAnimationSet(): get glowPadWrapper fail");
        }

        if (mPhoto1AnimationSet != null && mPhoto2AnimationSet != null && mRingerAnimationSet != null) {
            // initialize ripple animationset
            Log.debugTagged(TAG, "[UTILS][ANIMATION] initAnimationSet(): initialize ripple animation set");
            // All three children start together when the ripple starts, and the ripple ends once
            // the longest of them has finished.
            mRippleAnimationSet.playTogether(mPhoto1AnimationSet,mPhoto2AnimationSet, mRingerAnimationSet);
            mRippleAnimationSet.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    // Resetting the delay to 0 and starting again from onAnimationEnd makes the
                    // ripple loop with no gap. stopRippleAnimation and releaseAnimation remove
                    // this listener before ending or cancelling, so those calls do not trigger
                    // another start.
                    animation.setStartDelay(0L);
                    animation.start();
                }

                public void onAnimationCancel(Animator animation) {
                }
            });
        }

        // The returned set is the same object kept in mRippleAnimationSet, so releaseAnimation
        // also acts on the caller's reference.
        return mRippleAnimationSet;
    }

    /**
     * Starts the ripple only when auto-answer is off and the set exists and is not already
     * started. The photo views are made visible first so the pulse shows from its first frame; a
     * repeat call while it runs only logs.
     */
    public static void startRippleAnimation(final AnimatorSet rippleAnimationSet, final ImageView animationPhoto1, final ImageView animationPhoto2) {
        Log.debugTagged(TAG, "[UTILS][ANIMATION] startRippleAnimation()");
        // A missing property reads as -1. Any other value, including 0, counts as auto-answer
        // enabled and skips all ripple handling.
        int autoanswer = SystemProperties.getInt("persist.sys.tel.autoanswer.ms", -1);
        if (autoanswer != -1) {
            Log.debugTagged(TAG, "[UTILS][ANIMATION] startRippleAnimation(): audo answer is enabled, autoanswer=" + autoanswer);
        } else {
            if (rippleAnimationSet != null && !rippleAnimationSet.isStarted()) {
                Log.debugTagged(TAG, "[UTILS][ANIMATION] startRippleAnimation(): start ripple animation");
                if (animationPhoto1 != null) {
                    animationPhoto1.setVisibility(View.VISIBLE);
                }
                if (animationPhoto2 != null) {
                    animationPhoto2.setVisibility(View.VISIBLE);
                }
                rippleAnimationSet.start();
            } else if (rippleAnimationSet == null) {
                Log.debugTagged(TAG, "[UTILS][ANIMATION] startRippleAnimation(): ripple animation is null");
            } else {
                Log.debugTagged(TAG, "[UTILS][ANIMATION] startRippleAnimation(): ripple animation had started");
            }
        }
    }

    /**
     * Ends the ripple and hides both photos under the same auto-answer rule as
     * startRippleAnimation, so with auto-answer on the views and the set are left as they are.
     */
    public static void stopRippleAnimation(final AnimatorSet rippleAnimationSet, final ImageView animationPhoto1, final ImageView animationPhoto2) {
        Log.debugTagged(TAG, "[UTILS][ANIMATION] stopRippleAnimation()");
        int autoanswer = SystemProperties.getInt("persist.sys.tel.autoanswer.ms", -1);
        if (autoanswer != -1) {
            Log.debugTagged(TAG, "[UTILS][ANIMATION] stopRippleAnimation(): audo answer is enabled, autoanswer=" + autoanswer);
        } else {
            if (rippleAnimationSet != null) {
                // end() moves the animators to their end values before the photos are hidden.
                // The looping listeners are held aside during end() and added back afterwards.
                ArrayList<Animator.AnimatorListener> listeners = rippleAnimationSet.getListeners() != null
                        ? new ArrayList<Animator.AnimatorListener>(rippleAnimationSet.getListeners()) : null;
                // Otherwise end() would call the looping onAnimationEnd, which would start the
                // ripple again right away.
                rippleAnimationSet.removeAllListeners();
                // end() jumps every child to its final values, for example photo1 at 1.3x scale
                // and alpha 0, and leaves the set not started, so a later startRippleAnimation can
                // run it again.
                rippleAnimationSet.end();
                if (listeners != null) {
                    for (Animator.AnimatorListener listener : listeners) {
                        // Putting the listeners back keeps the loop in place for the next start.
                        rippleAnimationSet.addListener(listener);
                    }
                }
                if (animationPhoto1 != null) {
                    animationPhoto1.setVisibility(View.GONE);
                }
                if (animationPhoto2 != null) {
                    animationPhoto2.setVisibility(View.GONE);
                }
            }

            // Clears any view Animation on the photos, such as the TranslateAnimation sets built
            // below, even when the ripple set is null.
            if (animationPhoto1 != null) {
                animationPhoto1.clearAnimation();
            }
            if (animationPhoto2 != null) {
                animationPhoto2.clearAnimation();
            }
        }
    }

    /**
     * Builds the short 50 ms first step of moving from the primary background position to the
     * secondary one; circle2 starts exactly where this step stops. Positions are measured relative
     * to the container and passed to TranslateAnimation as absolute pixel deltas.
     */
    public static AnimationSet initCircle1Animation(ImageView mPrimaryPhotoBackground, ImageView mSecondaryPhotoBackground, RelativeLayout mPrimaryCallPhotoContainerAnim, Context context) {

        AnimationSet anSet = new AnimationSet(true);
        float original_bcgX = AsusInCallUIUtils.getViewX(mPrimaryPhotoBackground)
                - AsusInCallUIUtils.getViewX(mPrimaryCallPhotoContainerAnim);
        // The status bar height added here is subtracted again in the from/to Y values, so those Y
        // deltas are plain differences between view Y positions.
        float original_bcgY = AsusInCallUIUtils.getViewY(mPrimaryPhotoBackground)
                - AsusInCallUIUtils.getViewY(mPrimaryCallPhotoContainerAnim)
                + context.getResources().getDimension(R.dimen.asus_statusbar_height);

        float secondary_bcgX = AsusInCallUIUtils.getViewX(mSecondaryPhotoBackground)
                - AsusInCallUIUtils.getViewX(mPrimaryCallPhotoContainerAnim);
        float secondary_bcgY = AsusInCallUIUtils.getViewY(mSecondaryPhotoBackground)
                - AsusInCallUIUtils.getViewY(mPrimaryCallPhotoContainerAnim)
                + context.getResources().getDimension(R.dimen.asus_statusbar_height);

        // Full offset from the primary position to the secondary one.
        float deleteX = secondary_bcgX - original_bcgX;
        float deleteY = secondary_bcgY - original_bcgY;

        // short first step of the move from primary to secondary position
        float fromXDelta = original_bcgX;
        // Example with deleteX 90 and deleteY 36: X moves 9 px, a tenth of the way, while Y moves
        // 50 px against the direction of deleteY, both starting from the primary position.
        float toXDelta = 9.0f * deleteX / 90.0f + original_bcgX;
        float fromYDelta = original_bcgY - context.getResources().getDimension(R.dimen.asus_statusbar_height);
        float toYDelta = 50.0f * deleteY / -36.0f + original_bcgY
                - context.getResources().getDimension(R.dimen.asus_statusbar_height);

        anSet.addAnimation(new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta));

        // fillAfter keeps the view at the end point after these 50 ms instead of snapping back to
        // its layout position.
        anSet.setDuration(50L);
        anSet.setFillAfter(true);
        anSet.setInterpolator(AnimationUtils.loadInterpolator(
                context, android.R.anim.accelerate_decelerate_interpolator));
        return anSet;
    }

    /**
     * Second step of the primary-to-secondary move, from circle1's end point to the full secondary
     * offset over 363 ms. With deleteX 90 and deleteY 36, X covers the remaining 81 px, and Y goes
     * from -50 px to +36 px relative to the start, 86 px in all.
     */
    public static AnimationSet initCircle2Animation(ImageView mPrimaryPhotoBackground, ImageView mSecondaryPhotoBackground, RelativeLayout mPrimaryCallPhotoContainerAnim, Context context) {

        AnimationSet anSet = new AnimationSet(true);
        float original_bcgX = AsusInCallUIUtils.getViewX(mPrimaryPhotoBackground)
                - AsusInCallUIUtils.getViewX(mPrimaryCallPhotoContainerAnim);
        float original_bcgY = AsusInCallUIUtils.getViewY(mPrimaryPhotoBackground)
                - AsusInCallUIUtils.getViewY(mPrimaryCallPhotoContainerAnim)
                + context.getResources().getDimension(R.dimen.asus_statusbar_height);

        float secondary_bcgX = AsusInCallUIUtils.getViewX(mSecondaryPhotoBackground)
                - AsusInCallUIUtils.getViewX(mPrimaryCallPhotoContainerAnim);
        float secondary_bcgY = AsusInCallUIUtils.getViewY(mSecondaryPhotoBackground)
                - AsusInCallUIUtils.getViewY(mPrimaryCallPhotoContainerAnim)
                + context.getResources().getDimension(R.dimen.asus_statusbar_height);

        float deleteX = secondary_bcgX - original_bcgX;
        float deleteY = secondary_bcgY - original_bcgY;

        float fromXDelta = 9.0f * deleteX / 90.0f + original_bcgX;
        float toXDelta = original_bcgX + deleteX;
        float fromYDelta = 50.0f * deleteY / -36.0f + original_bcgY
                - context.getResources().getDimension(R.dimen.asus_statusbar_height);
        float toYDelta = original_bcgY + deleteY
                - context.getResources().getDimension(R.dimen.asus_statusbar_height);

        anSet.addAnimation(new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta));

        anSet.setDuration(363L);
        anSet.setFillAfter(true);
        anSet.setInterpolator(AnimationUtils.loadInterpolator(
                context, android.R.anim.accelerate_decelerate_interpolator));
        return anSet;

    }

    /**
     * Short 50 ms first step of the reverse move. Here the starting position is the secondary
     * background and the target is the primary one, so deleteX and deleteY have the opposite sign
     * to those in circle1.
     */
    public static AnimationSet initCircle3Animation(ImageView mPrimaryPhotoBackground, ImageView mSecondaryPhotoBackground, RelativeLayout mPrimaryCallPhotoContainerAnim, Context context) {

        AnimationSet anSet = new AnimationSet(true);
        float original_bcgX = AsusInCallUIUtils.getViewX(mSecondaryPhotoBackground)
                - AsusInCallUIUtils.getViewX(mPrimaryCallPhotoContainerAnim);
        float original_bcgY = AsusInCallUIUtils.getViewY(mSecondaryPhotoBackground)
                - AsusInCallUIUtils.getViewY(mPrimaryCallPhotoContainerAnim)
                + context.getResources().getDimension(R.dimen.asus_statusbar_height);

        float secondary_bcgX = AsusInCallUIUtils.getViewX(mPrimaryPhotoBackground)
                - AsusInCallUIUtils.getViewX(mPrimaryCallPhotoContainerAnim);
        float secondary_bcgY = AsusInCallUIUtils.getViewY(mPrimaryPhotoBackground)
                - AsusInCallUIUtils.getViewY(mPrimaryCallPhotoContainerAnim)
                + context.getResources().getDimension(R.dimen.asus_statusbar_height);

        float deleteX = secondary_bcgX - original_bcgX;
        float deleteY = secondary_bcgY - original_bcgY;

        // short first step of the move from secondary to primary position
        float fromXDelta = original_bcgX;
        // Both axes first move against the direction of travel: with deleteX -90 and deleteY -36,
        // X moves +16 px and Y moves +18 px.
        float toXDelta = 16.0f * deleteX / -90.0f + original_bcgX;
        float fromYDelta = 0.0f + original_bcgY - context.getResources().getDimension(R.dimen.asus_statusbar_height);

        float toYDelta = -18.0f * deleteY / 36.0f + original_bcgY
                - context.getResources().getDimension(R.dimen.asus_statusbar_height);


        anSet.addAnimation(new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta));

        anSet.setDuration(50L);
        anSet.setFillAfter(true);
        anSet.setInterpolator(AnimationUtils.loadInterpolator(
                context, android.R.anim.accelerate_decelerate_interpolator));
        return anSet;
    }

    /**
     * Finishes the reverse move over 363 ms, from circle3's end point to the primary offset. With
     * deleteX -90 and deleteY -36, X goes from +16 to -90 and Y from +18 to -36, relative to the
     * secondary position.
     */
    public static AnimationSet initCircle4Animation(ImageView mPrimaryPhotoBackground, ImageView mSecondaryPhotoBackground, RelativeLayout mPrimaryCallPhotoContainerAnim, Context context) {

        AnimationSet anSet = new AnimationSet(true);
        float original_bcgX = AsusInCallUIUtils.getViewX(mSecondaryPhotoBackground)
                - AsusInCallUIUtils.getViewX(mPrimaryCallPhotoContainerAnim);
        float original_bcgY = AsusInCallUIUtils.getViewY(mSecondaryPhotoBackground)
                - AsusInCallUIUtils.getViewY(mPrimaryCallPhotoContainerAnim)
                + context.getResources().getDimension(R.dimen.asus_statusbar_height);

        float secondary_bcgX = AsusInCallUIUtils.getViewX(mPrimaryPhotoBackground)
                - AsusInCallUIUtils.getViewX(mPrimaryCallPhotoContainerAnim);
        float secondary_bcgY = AsusInCallUIUtils.getViewY(mPrimaryPhotoBackground)
                - AsusInCallUIUtils.getViewY(mPrimaryCallPhotoContainerAnim)
                + context.getResources().getDimension(R.dimen.asus_statusbar_height);

        float deleteX = secondary_bcgX - original_bcgX;
        float deleteY = secondary_bcgY - original_bcgY;

        float fromXDelta = 16.0f * deleteX / -90.0f + original_bcgX;
        float toXDelta = original_bcgX + deleteX;
        float fromYDelta = -18.0f * deleteY / 36.0f + original_bcgY
                - context.getResources().getDimension(R.dimen.asus_statusbar_height);
        float toYDelta = original_bcgY + deleteY
                - context.getResources().getDimension(R.dimen.asus_statusbar_height);

        anSet.addAnimation(new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta));


        anSet.setDuration(363L);
        anSet.setFillAfter(true);
        anSet.setInterpolator(AnimationUtils.loadInterpolator(
                context, android.R.anim.accelerate_decelerate_interpolator));

        return anSet;
    }

    /**
     * Each set is cancelled and its listeners dropped (the ripple's listeners first, so cancelling
     * cannot restart it), then nulled so the next init builds
     * fresh ones. A ripple set still held by a caller keeps no listeners.
     */
    public static void releaseAnimation() {
        Log.debugTagged(TAG, "releaseAnimation()");
        if (mPhoto1AnimationSet != null) {
            mPhoto1AnimationSet.cancel();
            mPhoto1AnimationSet.removeAllListeners();
            mPhoto1AnimationSet = null;
        }
        if (mPhoto2AnimationSet != null) {
            mPhoto2AnimationSet.cancel();
            mPhoto2AnimationSet.removeAllListeners();
            mPhoto2AnimationSet = null;
        }
        if (mRingerAnimationSet != null) {
            mRingerAnimationSet.cancel();
            mRingerAnimationSet.removeAllListeners();
            mRingerAnimationSet = null;
        }
        if (mRippleAnimationSet != null) {
            mRippleAnimationSet.removeAllListeners();
            mRippleAnimationSet.cancel();
            mRippleAnimationSet = null;
        }
    }
}
