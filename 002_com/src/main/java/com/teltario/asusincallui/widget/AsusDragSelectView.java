/*
 * Implements a drag-to-select control: a handle rests at a home point at the bottom centre, and
 * the user drags it towards targets laid out at the bottom left (Negative), bottom right
 * (Positive) or top centre (Neutral). Touch events go through onTouchEvent to handleDown2,
 * handleMove and handleUp2. These claim a pointer, pick the target under the finger with
 * findTarget and set the handle's goal with moveTarget. onDraw then moves the handle towards that
 * goal at a fixed speed and paints the waves, the handle and the targets. Releasing over a target
 * reports its token to the Listener; releasing elsewhere snaps the handle home. activePointerId,
 * activeTarget and the animating flag are the state shared between the touch and drawing paths.
 */
package com.teltario.asusincallui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;
import com.teltario.asusincallui.util.AccessibilityUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AsusDragSelectView extends View {
    /**
     * Last size from onSizeChanged; home, clamping and target layout are all computed from these.
     */
    private int viewHeight, viewWidth;
    private Listener listener;
    /**
     * Created on the thread that builds the view.
     */
    protected Handler handler = new Handler();
    /**
     * Ripple bands drawn beneath the handle, rebuilt by createWaves.
     */
    private List<WaveAnimationDrawable> waves = new ArrayList<>(4);
    private DragHandle handle;
    /**
     * Resting centre of the handle, recomputed by updateHome whenever the size or layout changes.
     */
    private int homeX, homeY;

    /**
     * Point the handle is gliding towards; onDraw moves it there while animating is true.
     */
    private float targetX, targetY;
    /**
     * Time of the last animation step, so each frame only covers the distance for the time since
     * the previous frame.
     */
    private long animStartTime;
    private boolean animating;

    /**
     * Pointer that grabbed the handle; INVALID_POINTER_ID means no drag is in progress (see
     * isDragging).
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Target the handle is currently over; a release while this is non-null selects it.
     */
    private DragTarget activeTarget = null;

    /**
     * Searched in insertion order by findTarget, so the first matching target wins.
     */
    private List<DragTarget> targets = new LinkedList<>();

    public interface Listener {
        public void onTargetSelected(View v, int token);
        public void onActiveTargetChanged(DragTarget target);
    }

    public AsusDragSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        handle = new DragHandle();
        animSpeed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1.5f /* dp/ms */,getResources().getDisplayMetrics());
    }

    /**
     * Sends a spoken announcement of the given string resource, but only when the helper reports
     * accessibility as enabled.
     */
    private void announce(int id) {
        if (getContext() == null) return;
        if (AccessibilityUtil.Companion.isAccessibilityEnabled(getContext()))
        {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(getContext().getResources().getText(id));
            getParent().requestSendAccessibilityEvent(this, event);
        }
    }

    /**
     * Ends the drag by releasing the pointer. With an active target the handle stays on it and the
     * listener gets the target's token; otherwise the handle jumps straight home with no glide.
     */
    private void finishDrag() {
        Log.verbose(this, "finishDrag Width:" + viewWidth + ", ActiveTarget:" + activeTarget + ", X:" + handle.getCenterX() + ", Y:" + handle.getCenterY());
        activePointerId = MotionEvent.INVALID_POINTER_ID;

        if (activeTarget != null) {
            if (listener != null) {
                listener.onTargetSelected(AsusDragSelectView.this, activeTarget.getToken());
            }
        } else {
            resetToHome();
        }
    }

    /**
     * Clearing the target first means finishDrag always takes the reset-to-home branch, so a
     * cancelled gesture never selects anything.
     */
    private void cancelDrag(MotionEvent event) {
        setActiveTarget(null);
        finishDrag();
    }

    /**
     * Starts a drag only when the touch lands within 0.6 of the handle height from its centre. For
     * example, a 100 px handle accepts touches up to 60 px away. The !isDragging() check stops a
     * second finger from taking over an ongoing drag.
     */
    private void handleDown2(MotionEvent event) {
        int idx = event.getActionIndex();
        float eventX = event.getX(idx);
        float eventY = event.getY(idx);

        float targetX = handle.getCenterX();
        float targetY = handle.getCenterY();

        double distance = Math.sqrt(Math.pow(eventX-targetX, 2) + Math.pow(eventY-targetY, 2));

        int id = event.getPointerId(idx);
        Log.verbose(this, "handleDown("+id+") eventX:"+eventX+", eventY:"+eventY);

        // 0.5 × height is the handle's radius; the 1.2 factor widens the touch area by 20%.
        if (!isDragging() && distance < (handle.getHeight() * 0.5f * 1.2f)) {
            activePointerId = id;
            // Stops the waves and the wobble so they don't play while the user is dragging.
            stopAnimations();
            Log.verbose(this, "handleDown Touch Handle");
            announce(R.string.unlock_tip);
        }
    }

    /**
     * Follows the dragging pointer only; events from other pointers, or with no active drag, are
     * ignored.
     */
    private void handleMove(MotionEvent event) {
        int idx;
        if(activePointerId == MotionEvent.INVALID_POINTER_ID){
            return;
        }
        else
            idx = event.findPointerIndex(activePointerId);

        // findPointerIndex returns -1 when the event no longer contains the tracked pointer, and
        // -1 is the value of INVALID_POINTER_ID.
        if (idx != MotionEvent.INVALID_POINTER_ID) {
            // Constrain ourselves to the dragview geometry
            float right =  viewWidth - (handle.getWidth()/2);
            float left =  (handle.getWidth()/2);
            float bottom = viewHeight - (handle.getHeight()/2);
            float top = (handle.getHeight()/2);

            // The point is clamped so the whole handle stays inside the view. For a 600 px view
            // and a 100 px handle, x is kept within 50..550.
            float x = event.getX(idx);
            float y = event.getY(idx);

            if (x < left) x = left;
            if (x > right) x = right;
            if (y < top) y = top;
            if (y > bottom) y = bottom;

            // When over a target, the handle snaps to the target's centre instead of following the
            // finger.
            DragTarget t = findTarget(x,y);
            setActiveTarget(t);

            if (t!=null) {
                moveTarget(t.getCenterX(), t.getCenterY());
            } else {
                moveTarget(x,y);
            }
        }
    }

    /**
     * Uses the index of the pointer that changed state, so an ACTION_POINTER_UP from a second
     * finger doesn't end the drag.
     */
    private void handleUp2(MotionEvent event) {
        int idx = event.getActionIndex();
        float eventX = event.getX(idx);
        float eventY = event.getY(idx);

        int id = event.getPointerId(idx);
        Log.verbose(this, "handleUp("+id+") eventX:"+eventX+", eventY:"+eventY);

        // We only care about up events with the pointer that is actively dragging us
        if (id == activePointerId) {
            finishDrag();
        }
    }

    private boolean isDragging() {
        return activePointerId != MotionEvent.INVALID_POINTER_ID;
    }

    /**
     * Sets a new glide goal. The start time is only reset when no glide is running, so a goal that
     * changes mid-glide keeps the current timing. invalidate() makes onDraw take the next step.
     */
    private void moveTarget(float toX, float toY) {
        if (targetX == toX && targetY == toY) return;

        targetX = toX;
        targetY = toY;

        if (!animating) {
            animStartTime = SystemClock.elapsedRealtime();
            animating = true;
        }

        invalidate();
    }

    /**
     * Handle speed in pixels per millisecond: 1.5 dp/ms, converted with the display density in the
     * constructor (3 px/ms at density 2).
     */
    private float animSpeed;
    /**
     * Recentres the waves on home, clears the active target, and places the handle at home at once
     * by turning off any glide.
     */
    private void resetToHome() {
        for (WaveAnimationDrawable w : waves) {
            w.setCenter(homeX, homeY);
        }
        setActiveTarget(null);

        // Handle going home
        targetX = homeX;
        targetY = homeY;
        animating = false;
        setHandlePosition(homeX, homeY);
    }

    private void setHandlePosition(float x, float y) {
        handle.setCenter(x, y);
        invalidate();
    }

    /**
     * Does nothing when the target is unchanged, so the listener and announcements fire only on
     * real changes. The handle's selected flag follows whether any target is active, which makes
     * it draw 1.2× larger. Answer or dismiss is announced only for Positive and Negative targets.
     */
    private void setActiveTarget(DragTarget target) {
        if (target == activeTarget) return;
        Log.debug(this, "setActiveTarget="+ target);

        DragTarget old = activeTarget;
        if (old != null) {
            old.setSelected(false);
        }

        activeTarget = target;
        if (activeTarget != null) {
            activeTarget.setSelected(true);
            handle.setSelected(true);
        } else {
            handle.setSelected(false);
        }

        if (listener != null) {
            listener.onActiveTargetChanged(activeTarget);
        }

        if (activeTarget != null) {
			if (activeTarget.getGroup() == Position.Positive){
            	announce(R.string.notification_action_answer);
			}else if(activeTarget.getGroup() == Position.Negative){
            	announce(R.string.notification_action_dismiss);
			}
        }

    }

    /**
     * A target matches when the point is within the target's height plus a quarter of the handle's
     * height of its centre. A Positive target also matches whenever x is right of its centre, and
     * a Negative one whenever x is left of its centre, so dragging far to either side selects it
     * even off-axis. The first target to match in insertion order wins; null means none matched.
     */
    private DragTarget findTarget(float x, float y) {
        for (DragTarget t : targets) {
            float d = t.distanceToCenter(x, y);
            if (d < t.getHeight() + handle.getHeight()/4) {
                return t;
            }
            if (t.getGroup() == Position.Positive && x > t.getCenterX()) {
                return t;
            }
            if (t.getGroup() == Position.Negative && x < t.getCenterX()) {
                return t;
            }
        }

        return null;
    }

    /**
     * Home is the horizontal centre of the padded area at the bottom padding line. Width 600 with
     * padding 20 left and 40 right gives (600 − 60) / 2 + 20 = 290. Integer division drops any
     * half pixel.
     */
    private void updateHome() {
        homeX = (viewWidth - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        homeY = viewHeight - getPaddingBottom();
        resetToHome();
    }

    public static enum Position {
        Undefined,
        Negative,
        Positive,
        Neutral
    }

    /*
     A Dragselect target is a very simple drawable with a group and a token
     used to identify it.
     */
    public static class DragTarget extends DragDrawable {
        /**
         * Tinted icon drawn at the target's bounds; the token stays -1 until setToken, which
         * rejects negative values.
         */
        private Drawable icon;
        private int token = -1;
        private Position group = Position.Undefined;

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            icon.draw(canvas);
            canvas.restore();
        }

        public DragTarget(Resources res, int drawable) {
            // mutate() gives this target its own drawable state, so the tint set later doesn't
            // change other users of the same resource.
            icon = res.getDrawable(drawable, null).mutate();
            icon.setTintMode(PorterDuff.Mode.SRC_IN);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            // Bounds start empty at the origin, so setSize produces a box centred on (0,0) until
            // layoutTargets moves it.
            setSize(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }

        public Position getGroup() {
            return group;
        }

        public int getToken() {
            return token;
        }

        public void setTintColor(int color) {
            icon.setTint(color);
        }

        public void setGroup(Position group) {
            this.group = group;
        }

        public void setToken(int token) {
            if (token<0) throw new IllegalArgumentException();
            this.token = token;
        }

        @Override
        public String toString() {
            return "DragTarget(" + getCenterX() + "," + getCenterY() + ") token="+token+", group="+group;
        }
    }

    //Draws the draggable handle.
    public class DragHandle extends DragDrawable implements AnimationHelper.Compositor<Float> {
        /**
         * The handle icon, scaled 1.2× when over a target, or shaken and pulsed after startDrag
         * until both animations finish.
         */
        private Drawable icon;
        private boolean dragging;
        private long startTime = 0;

        /**
         * Ten 120 ms steps, 1200 ms in all. Each value is a horizontal offset as a fraction of the
         * handle width, so 0.1 moves a 100 px handle by 10 px.
         */
        private AnimationHelper<Float> wobbleAnim = new AnimationHelper<>(new int[] {
                        120, 120, 120, 120, 120, 120, 120, 120, 120, 120 },
                new Float[] {
                        0.0f, 0.1f, -0.1f, 0.1f, -0.1f, 0.05f, -0.05f, 0.05f, -0.05f, 0.0f },
				this );

        /**
         * Four 120 ms steps of scale, 480 ms in all. At 300 ms the step is 240..360, so it blends
         * 0.95 towards 1 by half, giving 0.975.
         */
        private AnimationHelper<Float> pulseAnim = new AnimationHelper<>(new int[] { 120, 120, 120, 120 },
                new Float[] { 1f, 1.05f, 0.95f, 1f },
                this);

        @Override
        public void draw(Canvas canvas) {
            if (icon == null) return;

            canvas.save();
            // The selected state takes precedence, so the wobble and pulse are not drawn while
            // over a target.
            if (isSelected()) {
                canvas.scale(1.2f, 1.2f, bounds.centerX(), bounds.centerY());
            }
            else if (dragging) {
                int elapsed = (int)(SystemClock.elapsedRealtime() - startTime);
                boolean done = true; // We are done unless one of the anims is still going

                // Both animations are timed from startTime. The one that is still running keeps
                // requesting frames, and stopDrag runs once both have passed their total duration.
                if (elapsed < wobbleAnim.getTotalDuration()) {
                    canvas.translate(wobbleAnim.valueAt(elapsed) * getWidth(), 0);
                    done = false;
                }

                if (elapsed < pulseAnim.getTotalDuration()) {
                    float scale = pulseAnim.valueAt(elapsed);
                    canvas.scale(scale, scale, bounds.centerX(), bounds.centerY());
                    done = false;
                }

                if (done) stopDrag();
                else invalidate();
            }
            // The offsets above are applied before moving to the bounds corner, so the wobble and
            // pulse act on the icon's final position.
            canvas.translate(bounds.left, bounds.top);
            icon.draw(canvas);
            canvas.restore();
        }

        /* Compositor<T> */
        @Override
        public Float blend(Float a, Float b, float t) {
            // Linear interpolation: t = 0 gives a and t = 1 gives b, so blend(1, 1.05, 0.5) is
            // 1.025.
            return a * (1-t) + b * t;
        }

        public void setIcon(Drawable drawable) {
            icon = drawable;
            // The icon is drawn at its intrinsic size from the bounds' top-left corner, whatever
            // size setHandleDrawable gave the handle's bounds.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }

        // Wobble the handle
        public void startDrag() {
            dragging = true;
            startTime = SystemClock.elapsedRealtime();
            invalidate();
        }

        public void stopDrag() {
            dragging = false;
        }
    }

    //Draws the ripple waves from the center of the screen
    private class WaveAnimationDrawable implements AnimationHelper.Compositor<Integer> {
        /**
         * One ripple ring. Its colours are keyframed over time and drawn as two radial gradients
         * clipped to a circle of the given radius around its centre.
         */
        private AnimationHelper<Integer> innerColors;
        private AnimationHelper<Integer> outerColors;
        /**
         * The centre stays -1 until setCenter is called, which happens on each resetToHome.
         */
        private int centerX = -1, centerY = -1;
        private boolean active;
        private GradientDrawable innerGradient;
        private GradientDrawable outerGradient;
        private int radius;
        private Path clipPath = new Path();
        /**
         * Zero means no run has happened yet or stop was called, so start sees a long elapsed time
         * and may begin a run.
         */
        private long startTime = 0;

        WaveAnimationDrawable(int[] durations, Integer[] innerColors, Integer[] outerColors) {
            this.innerColors = new AnimationHelper<>(durations, innerColors, this);
            this.outerColors = new AnimationHelper<>(durations, outerColors, this);
            
            innerGradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, null);
            innerGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            innerGradient.setDither(true);
            // A gradient centre outside the bounds on the right for the inner band and on the left
            // for the outer band (see the next comment) offsets the two radial fills from each
            // other.
            innerGradient.setGradientCenter(1.1f, 0.5f);
            //negative center x value, to shift outer circle to make it like a ring
            outerGradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, null);
            outerGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            outerGradient.setDither(true);
            outerGradient.setGradientCenter(-0.1f, 0.5f);
        }

        /**
         * Both gradients and the clip circle share one square of side 2 × radius around the
         * centre, so this runs again on every change to centre or radius.
         */
        private void updateBounds() {
            innerGradient.setBounds(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            outerGradient.setBounds(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            clipPath.reset();
            clipPath.addCircle(centerX, centerY, radius, Path.Direction.CCW);
        }

        /* Compositor<T> */
        @Override
        public Integer blend(Integer a, Integer b, float t) {
            // Each colour channel is mixed by the same fraction t as the alpha below.
            int r = (int)(Color.red(a)*(1-t) + Color.red(b)*t);
            int g = (int)(Color.blue(a)*(1-t) + Color.blue(b)*t);
            int bb = (int)(Color.green(a)*(1-t) + Color.green(b)*t);
            int aa = (int)(Color.alpha(a)*(1-t) + Color.alpha(b)*t);

            return Color.argb(aa, r, bb, g);
        }

        /**
         * Draws nothing when inactive or outside the run's time window. Within it, gradients are
         * painted only when a colour has visible alpha, but a redraw is requested every frame
         * until the window ends.
         */
        void draw(Canvas canv) {
            if (!active) return;

            int elapsed = (int)(SystemClock.elapsedRealtime() - startTime);
            if (elapsed > innerColors.getTotalDuration() || elapsed <0)
                return;

            int innerColor = innerColors.valueAt(elapsed);
            int outerColor = outerColors.valueAt(elapsed);

            if (Color.alpha(innerColor) != 0 || Color.alpha(outerColor) != 0) {
                innerGradient.setColors(new int[] { innerColor, 0 });
                outerGradient.setColors( new int[] { outerColor, 0 });

                canv.save();

                canv.clipPath(clipPath);
                innerGradient.draw(canv);
                outerGradient.draw(canv);
				canv.restore();
            }
            invalidate();
        }

        void setCenter(int x, int y) {
            centerX = x;
            centerY = y;
            updateBounds();
        }

        void setRadius(int r) {
            radius = r;
            innerGradient.setGradientRadius(radius);
            outerGradient.setGradientRadius(radius);
            updateBounds();
        }

        /**
         * Ignores the call while a previous run is still inside its duration, so repeated
         * showHandle calls don't restart the ripple.
         */
        void start() {
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            if (elapsed < innerColors.getTotalDuration()) return;

            active = true;
            startTime = SystemClock.elapsedRealtime();
            invalidate();
        }

        /**
         * Resetting startTime lets the next start() begin at once instead of waiting for the old
         * run's window to pass.
         */
        void stop() {
            active = false;
            startTime = 0;
        }
    }

    /*
     * The AnimationHelper takes a list of durations and values and provides
     * a linear intepolation between the values. Given a valueAt()
     * with a time less than the duration, it applies the @Compositor
     * to provide the interpolated value.
     */
    private static class AnimationHelper<T> {
        /**
         * Mixes two keyframe values at a fraction t from 0 to 1.
         */
        interface Compositor<T> {
            public T blend(T a, T b, float t);
        }

        /**
         * Cumulative end times. Durations {120,120,120} give {120,240,360}, and the last entry is
         * the total duration.
         */
        private int[] endTimes;
        private T[] values;
        private Compositor<T> compositor;

        public AnimationHelper(int[] durations, T[] values, Compositor<T> compositor) {
            endTimes = new int[durations.length];
            int offset = 0;
            for (int i = 0; i< durations.length; i++) {
                offset = offset + durations[i];
                endTimes[i] = offset;
            }

            this.values = values;
            this.compositor = compositor;
        }

        /**
         * Returns the first segment whose end time is after the given time, or the last segment
         * for later times.
         */
        private int indexFor(int time) {
            for (int i=0; i<endTimes.length; i++) {
                if (time < endTimes[i]) return i;
            }

            return endTimes.length-1;
        }

        public int getTotalDuration() {
            return endTimes[endTimes.length-1];
        }

        /**
         * Times outside 0..total give the final value. Inside a segment other than the last, the
         * result blends values[index] into values[index + 1] by the fraction of the segment
         * elapsed; inside the last segment the final value is returned unchanged. With endTimes
         * {120,240,360}, time 60 blends values 0 and 1 at 0.5.
         */
        public T valueAt(int time) {

            if (time > getTotalDuration() || time < 0)
                return values[values.length-1];

            int index = indexFor(time);
            if (index == endTimes.length-1) {
                return values[values.length-1];
            } else {
                int start = index==0 ? 0 : endTimes[index-1];
                int end = endTimes[index];
                float frac = (time - start)/(float)(end - start);
                return compositor.blend(values[index], values[index+1], frac);
            }
        }
    }

    /**
     * Shared geometry for the handle and targets: a rectangle whose centre, size and selected flag
     * drive hit tests and drawing.
     */
    abstract static class DragDrawable {
        protected RectF bounds = new RectF();
        private boolean selected = false;

        public abstract void draw(Canvas canvas);

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public float getWidth() {
            return bounds.width();
        }

        public float getHeight() {
            return bounds.height();
        }

        public float getCenterX() {
            return bounds.centerX();
        }

        public float getCenterY() {
            return bounds.centerY();
        }

        /**
         * Moves the rectangle without changing its size, so the given point becomes its centre.
         */
        public void setCenter(float x, float y) {
            bounds.offsetTo(x - bounds.width()/2, y - bounds.height()/2);
        }

        public float distanceToCenter(float x, float y) {
            float cx = bounds.centerX();
            float cy = bounds.centerY();
            return (float)Math.sqrt(Math.pow(cx - x, 2) + Math.pow(cy - y, 2));
        }

        /**
         * Resizes around the current centre. From empty bounds at the origin, setSize(48, 48)
         * insets by -24 on each side and gives -24..24.
         */
        public void setSize(int width, int height) {
            float dy = (bounds.height() - height)/2;
            float dx = (bounds.width() - width)/2;
            bounds.inset(dx, dy);
        }
    }

    /**
     * The group decides where layoutTargets places the target and which side of findTarget it
     * matches on.
     */
    public void addTarget(DragTarget t, Position group) {
        t.setGroup(group);
        this.targets.add(t);
    }

    /**
     * Resetting also clears any active target, which could otherwise be an object no longer in the
     * list.
     */
    public void clearTargets() {
        this.targets.clear();
        resetToHome();
    }

    /**
     * Plays the attention ripple and wobble, but only while the handle sits idle with no drag and
     * no target selected.
     */
    public void showHandle() {
        if (isDragging()) {
            return;
        }
        if (activeTarget!=null) {
            return;
        }
        // Trigger animation "flash"
        for (WaveAnimationDrawable w : waves) {
            w.start();
        }
        handle.startDrag();
    }

    /**
     * Returns the handle home unless a finger is dragging it; this also clears an active target
     * left from an earlier release.
     */
    public void resetIfIdle() {
        if (isDragging()) {
            return;
        }

        resetToHome();
    }

    /* View */
    @Override
    protected void onDraw(Canvas canvas) {
        // Each frame moves the handle by the speed times the time since the last frame. At 3
        // px/ms, a 16 ms frame covers 48 px; if 200 px remain, the handle moves 24% of the way.
        // When the remaining distance is within the step it snaps to the goal and stops.
        // setHandlePosition's invalidate keeps frames coming until then.
        if (animating) {
            // Distance from the handle to its target
            float d = handle.distanceToCenter(targetX, targetY);

            // We found our destination
            float td = animSpeed * (SystemClock.elapsedRealtime() - animStartTime);
            if (d <= td) {
                setHandlePosition(targetX, targetY);
                animating = false;
            } else {
                // Move the handle towards the target by the distance covered since the last frame
                float percentChange = td/d;
                float newX = handle.getCenterX() + (targetX - handle.getCenterX()) * percentChange;
                float newY = handle.getCenterY() + (targetY - handle.getCenterY()) * percentChange;

                animStartTime = SystemClock.elapsedRealtime();
                setHandlePosition(newX, newY);
            }
        }

        // Drawing order puts the waves under the handle and the targets above it.
        for (WaveAnimationDrawable w : waves){
            w.draw(canvas);
        }

        handle.draw(canvas);
        for (DragDrawable t : this.targets) {
            t.draw(canvas);
        }
    }

    /**
     * With touch exploration on, hover events are relabelled as down, move and up and fed to
     * onTouchEvent, so a screen-reader user can drag the handle. The original action is restored
     * before the superclass sees the same event object. The method returns true in every case.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) { // for TalkBack
        AccessibilityManager accessibilityManager = (AccessibilityManager)
                getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager.isTouchExplorationEnabled()) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_HOVER_ENTER: {
                    event.setAction(MotionEvent.ACTION_DOWN);
                    break;
                }
                case MotionEvent.ACTION_HOVER_MOVE: {
                    event.setAction(MotionEvent.ACTION_MOVE);
                    break;
                }
                case MotionEvent.ACTION_HOVER_EXIT: {
                    event.setAction(MotionEvent.ACTION_UP);
                    break;
                }
            }
            onTouchEvent(event);
            event.setAction(action);
        }
        super.onHoverEvent(event);
        return true;
    }

    /**
     * Uses the exact size the parent gives. Otherwise the view asks for three handle widths across
     * (room for the targets on each side) and one handle height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;
        } else {
            // In addition to the handle, we reserve some space for the left and right
            // targets ("button")
            width = (int)(handle.getWidth() * 3);
        }

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;
        } else {
            height = (int)handle.getHeight();
        }

        setMeasuredDimension(width, height);
    }

    /**
     * A size change moves home and all targets, and resetToHome puts the handle back at the new
     * home.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        updateHome();
        layoutTargets();
    }

    /**
     * Every gesture event runs handleMove so the handle follows the finger up to the final
     * position before the up or cancel logic acts. The branches handled here are always consumed;
     * other actions go to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        boolean consumed = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handleDown2(event);
                handleMove(event);
                consumed = true;
                break;
            case MotionEvent.ACTION_UP:
                handleMove(event); // Make sure we handle the entire gesture error free
                handleUp2(event);
                consumed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                consumed = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                handleMove(event);
                cancelDrag(event);
                consumed = true;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                handleMove(event);
                handleUp2(event);
                consumed = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A down event while we are dragging does not change the active pointer
                handleDown2(event);
                handleMove(event);
                consumed = true;
                break;
        }

        if (!consumed && !super.onTouchEvent(event)) {
            return false;
        }
        return true;
    }

    /* Resource passing */
    public void setHandleDrawable(Drawable icon, int width) {
        // The handle's bounds become a width × width square centred on its current position;
        // onMeasure uses this square when the size isn't fixed.
        handle.setIcon(icon);
        handle.setSize(width, width);
    }

    /**
     * Builds numBands rings, each with numBands + 2 keyframes of 180 ms. Ring i is visible at
     * keyframes i and i + 1 and transparent elsewhere, so the rings light up one after another
     * outwards. With 3 bands, ring 0 holds for 0–180 ms and fades out by 360 ms; ring 1 fades in
     * by 180 ms and is gone by 540 ms.
     */
    public void createWaves(int numBands, int innerRadius, int bandwidth) {
        stopWaves();
        waves.clear();

        for (int i=0; i<numBands; i++) {
            int[] durations = new int[numBands+2];
            Integer[] inner = new Integer[numBands+2];
            Integer[] outer = new Integer[numBands+2];

            for (int ii=0; ii<durations.length; ii++) {
                durations[ii] = 180;
                inner[ii] =
                        (ii==i || ii == i+1) ? 0x5514BA91 : 0x0014BA91;
                outer[ii] =
                        (ii==i || ii == i+1) ? 0x55FF5757 : 0x00FF5757;
            }

            WaveAnimationDrawable w = new WaveAnimationDrawable(durations, inner, outer);
            // Each ring is bandwidth pixels further out than the previous one.
            w.setRadius(innerRadius + (i * bandwidth));
            waves.add(w);
        }
    }

    /**
     * The handle is null while the superclass constructor runs, so a layout request made then
     * returns before using it. Later requests re-place home and targets.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        if (handle == null) return;
        updateHome();
        layoutTargets();
    }

    /**
     * Ends the waves and the wobble; a handle that is mid-glide keeps moving.
     */
    public void stopAnimations() {
        stopWaves();
        handle.stopDrag();
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public void stopWaves() {
        for (WaveAnimationDrawable w : waves) {
            w.stop();
        }
    }

    /**
     * Places each target's centre on the bottom padding line, left or right, or on the top padding
     * line in the middle, and sets its tint by group. Targets left as Undefined keep their
     * previous position and tint.
     */
    public void layoutTargets() {
        // Negative targets go bottom left, positive bottom right, neutral top center
        for (DragTarget t : targets) {
            float x = 0, y = 0;
            if (t.getGroup() == Position.Negative) {
                x = getPaddingLeft() + t.getWidth()/2;
                y = viewHeight - getPaddingBottom();
                t.setTintColor(0xFFE02020);
            } else if (t.getGroup() == Position.Positive) {
                x = viewWidth - getPaddingRight() - t.getWidth()/2;
                y = viewHeight - getPaddingBottom();
                t.setTintColor(0xFF1DBF74);
            } else if (t.getGroup() == Position.Neutral) {
                x = (viewWidth - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
                y = getPaddingTop();
                t.setTintColor(0xFFaaaaaa);
            } else {
                continue;
            }

            t.setCenter(x, y);
        }
    }
}
