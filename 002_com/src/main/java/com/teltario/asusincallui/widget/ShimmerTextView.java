/*
 * Paints the text with a horizontal gradient from the text color to white and back, and slides it
 * with an endless animator. startShimmer does nothing while an animator runs; stopShimmer drops
 * both the animator and the shader.
 */
package com.teltario.asusincallui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text whose light band sweeps across it while the shimmer runs.
 */
public class ShimmerTextView extends TextView {

    private final Matrix matrix = new Matrix();
    private ValueAnimator animator;

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startShimmer() {
        if (animator != null) {
            return;
        }
        // Clamped to 1 so a view not yet laid out still gets a gradient with a non-zero width.
        final int width = Math.max(getWidth(), 1);
        final int color = getCurrentTextColor();
        getPaint().setShader(new LinearGradient(0, 0, width, 0,
                new int[] {color, 0xFFFFFFFF, color}, new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        // The white peak sits at width/2 and moves by the offset, so with width 200 it travels
        // from -100 to 300, past both edges; CLAMP fills the rest with the text color.
        animator = ValueAnimator.ofFloat(-width, width);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            matrix.setTranslate((float) animation.getAnimatedValue(), 0);
            getPaint().getShader().setLocalMatrix(matrix);
            invalidate();
        });
        animator.start();
    }

    public void stopShimmer() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        getPaint().setShader(null);
        invalidate();
    }
}
