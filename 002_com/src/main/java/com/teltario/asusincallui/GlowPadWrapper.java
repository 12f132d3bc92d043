package com.teltario.asusincallui;

import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ringing handle of the incoming-call glow pad, which no screen here shows
 * (InCallActivity.getGlowpadWrapper returns null): only the members that the code names. Its
 * ringer animations set and set1 stay null, which AsusInCallUIAnimationUtils never reaches.
 */
public class GlowPadWrapper extends ImageView {

    public AnimatorSet set;
    public AnimatorSet set1;

    public GlowPadWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the screen that held the glow pad is torn down; there is nothing to release.
     */
    public void recycle() {
    }
}
