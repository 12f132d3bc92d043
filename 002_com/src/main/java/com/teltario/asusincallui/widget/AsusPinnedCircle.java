/*
 * A touch-driven circle view: a press that starts within launchRadius of a fixed point (x from a
 * dimension resource, y sitting initialY above the bottom edge) shows a translucent white circle
 * centred there. The circle first grows to hintRadius over 100 ms, then follows the finger's
 * distance from that point. Releasing at or beyond triggerRadius runs a 200 ms animation that
 * expands the circle to the view's diagonal and then calls the listener's onTriggered. A shorter
 * release or a cancel just hides it. The pressed and animating flags decide both what onDraw
 * paints and which touch events are consumed; initialY and the three radii are zero until their
 * setters are called.
 */
package com.teltario.asusincallui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.asusincallui.R;

public class AsusPinnedCircle extends View {
    private float animationStartRadius;
    private Paint paint = new Paint();
    private float centerX;
    private float centerY;
    private float radius;
    private boolean pressed = false;
    private float initialY;
    private float launchRadius;
    /**
     * View diagonal set in onSizeChanged, so a circle of this radius centred anywhere inside the
     * view covers every corner.
     */
    private float maxRadius;
    private float triggerRadius;
    private Listener listener;
    private float hintRadius;
    private ValueAnimator hintAnimator;
    /**
     * True only while the trigger animation runs; it blocks touch handling and a second trigger.
     */
    private boolean animating = false;

    public interface Listener {
        void onPressStart();

        void onTriggered();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // After a release without a trigger, pressed turns false and the circle disappears, though
        // radius keeps its last value.
        if (pressed || animating) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

    private void setRadius(float radius) {
        // Skips the redraw when the radius has not changed.
        if(this.radius != radius)  {
            this.radius = radius;
            invalidate();
        }
    }

    private void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    private class TriggerAnimationListener implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
            animating = true;
            // Captured so the expansion continues from the finger's radius, e.g. start 300, max
            // 1000, fraction 0.5 gives 650.
            animationStartRadius = radius;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animating = false;
            if (listener != null) {
                listener.onTriggered();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = (float) animation.getAnimatedValue();
            // Maps the animator's 0 to 1 fraction linearly onto the span from the start radius to
            // maxRadius.
            float newRadius = animationStartRadius + fraction * (maxRadius - animationStartRadius);
            setRadius(newRadius);
        }
    }

    private void startTriggerAnimation() {
        if (animating) {
            return;
        }

        TriggerAnimationListener listener = new TriggerAnimationListener();
        ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
        animation.addListener(listener);
        animation.addUpdateListener(listener);
        animation.setDuration(200);
        animation.start();
    }

    private void cancelHintAnimator() {
        if (hintAnimator != null) {
            hintAnimator.cancel();
            hintAnimator = null;
        }
    }

    private class HintAnimationListener implements  ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            setRadius((float) animation.getAnimatedValue());
        }
    }

    private void startHintAnimation() {
        cancelHintAnimator();
        HintAnimationListener listener = new HintAnimationListener();
        // Grows from zero so the circle appears to pop out of the press point.
        hintAnimator = ValueAnimator.ofFloat(0f, hintRadius);
        hintAnimator.addUpdateListener(listener);
        hintAnimator.setDuration(100);
        hintAnimator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        maxRadius = (float) Math.sqrt(Math.pow(getHeight(), 2) + Math.pow(getWidth(), 2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animating) {
            return false;
        }

        // Used as the x coordinate of the press point.
        float iconCenter = getResources().getDimensionPixelSize(R.dimen.asus_ignore_incoming_icon_margin_start);
        // initialY is measured upward from the bottom edge.
        float floorY = getHeight() - initialY;
        float distFromStart = (float) Math.sqrt(Math.pow(iconCenter - event.getX(), 2) + Math.pow(floorY - event.getY(), 2));
        // A down only counts within launchRadius of the press point; other downs fall through to
        // the default handling below.
        if (event.getAction() == MotionEvent.ACTION_DOWN && distFromStart < launchRadius && !pressed) {
            startHintAnimation();
            setColor(0x59ffffff);
            setCenter(iconCenter, floorY);
            setRadius(0);
            pressed = true;
            if (listener != null) {
                listener.onPressStart();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && pressed) {
            // Past hintRadius the finger controls the size, so the hint animator is cancelled to
            // stop it overwriting the radius.
            if (distFromStart > hintRadius) {
                cancelHintAnimator();
                setRadius(distFromStart);
            } else if (hintAnimator == null) {
                setRadius(hintRadius);
            }
        } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && pressed) {
            cancelHintAnimator();
            // Only a real lift can trigger; with triggerRadius 200, a lift 250 px away starts the
            // expansion, while a cancel never does.
            if (event.getAction() == MotionEvent.ACTION_UP && distFromStart >= triggerRadius) {
                startTriggerAnimation();
            }
            pressed = false;
            invalidate();
        } else {
            // Unclaimed events, such as moves with no press, go to the default View handling.
            return super.onTouchEvent(event);
        }

        return true;
    }

    private void setCenter(float x, float y) {
        this.centerX = x;
        this.centerY = y;
        invalidate();
    }

    public void setInitialY(float initialY) {
        this.initialY = initialY;
    }

    public void setLaunchRadius(float launchRadius) {
        this.launchRadius = launchRadius;
    }

    public void setHintRadius(float hintRadius) {
        this.hintRadius = hintRadius;
    }

    public void setTriggerRadius(float triggerRadius) {
        this.triggerRadius = triggerRadius;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public AsusPinnedCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AsusPinnedCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AsusPinnedCircle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        paint.setAntiAlias(true);
    }
}
