// Stand-in for DelayedConfirmationView of the old Wear UI library (android.support.wearable, not
// served): a countdown ring. start() runs the timer for the total time and then calls
// onTimerFinished; a tap calls onTimerSelected; reset() stops the timer.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * In this stub the view draws only a fixed white ring, 4 dp wide, that grows clockwise from the
 * top over the total time, and it ignores its layout attributes, unlike the library's view, a
 * circled image view styled by its attributes.
 */
public class DelayedConfirmationView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DelayedConfirmationListener mListener;
    private long mTotalTimeMs;
    /** When the running timer started, or -1 when it is not running. */
    private long mStartTimeMs = -1;

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            mStartTimeMs = -1;
            invalidate();
            mListener.onTimerFinished(DelayedConfirmationView.this);
        }
    };

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.WHITE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onTimerSelected(view);
            }
        });
    }

    public void setListener(DelayedConfirmationListener listener) {
        mListener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        mTotalTimeMs = totalTimeMs;
    }

    public void start() {
        removeCallbacks(mFinish);
        mStartTimeMs = SystemClock.uptimeMillis();
        postDelayed(mFinish, mTotalTimeMs);
        invalidate();
    }

    public void reset() {
        removeCallbacks(mFinish);
        mStartTimeMs = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStartTimeMs < 0) {
            return;
        }
        float elapsed = Math.min(SystemClock.uptimeMillis() - mStartTimeMs, mTotalTimeMs);
        float inset = mPaint.getStrokeWidth() / 2;
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset,
                -90, 360 * elapsed / mTotalTimeMs, false, mPaint);
        postInvalidateOnAnimation();
    }

    public interface DelayedConfirmationListener {

        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
