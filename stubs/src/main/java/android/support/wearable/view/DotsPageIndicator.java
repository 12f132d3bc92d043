// Stand-in for DotsPageIndicator of the old Wear UI library (android.support.wearable, not
// served): one dot per column of the pager's current row, the current column's dot bright. The
// column count is read from the pager's adapter at each layout and drawing.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;
    private GridViewPager mPager;

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mSpacing = 12 * density;
    }

    public void setPager(GridViewPager pager) {
        mPager = pager;
        pager.mIndicator = this;
        requestLayout();
        invalidate();
    }

    private int getDotCount() {
        return mPager.getAdapter().getColumnCount(mPager.getCurrentRow());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(getDotCount() * mSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(mSpacing) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int dotCount = getDotCount();
        float left = (getWidth() - dotCount * mSpacing) / 2;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < dotCount; i++) {
            mPaint.setColor(i == mPager.getCurrentColumn() ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(left + (i + 0.5f) * mSpacing, centerY, mRadius, mPaint);
        }
    }
}
