package com.teltario.asusincallui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ringing handle of the incoming-call glow pad. Its two ringer animations, a shake (set) and
 * a pulse (set1), are public so that the call card can play them together with its photo ripple
 * (AsusInCallUIAnimationUtils.initRippleAnimationSet).
 */
public class GlowPadWrapper extends ImageView {

    public AnimatorSet set;
    public AnimatorSet set1;

    public GlowPadWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);

        set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(this, "rotation", 0f, -15f, 15f, -15f, 15f, 0f)
                .setDuration(703L));

        set1 = new AnimatorSet();
        set1.playTogether(ObjectAnimator.ofFloat(this, "scaleX", 1f, 1.2f, 1f).setDuration(703L),
                ObjectAnimator.ofFloat(this, "scaleY", 1f, 1.2f, 1f).setDuration(703L));
    }

    /**
     * Stops both ringer animations and lets go of the handle's drawable, when the screen that
     * held the glow pad is torn down.
     */
    public void recycle() {
        set.cancel();
        set.removeAllListeners();
        set1.cancel();
        set1.removeAllListeners();
        setImageDrawable(null);
    }
}
