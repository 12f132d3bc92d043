// Stand-in for GridViewPager of the old Wear UI library (android.support.wearable, not served): a
// view that shows one page of its adapter at a time. A horizontal swipe goes to the next or
// previous column, a vertical one to the next or previous row (at its first column). Each page is
// made when first shown, and the adapter is asked for its counts at each swipe, so a column count
// raised later is seen without a notice.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.HashMap;

public class GridViewPager extends FrameLayout {

    private final int mTouchSlop;
    private final HashMap<String, View> mPages = new HashMap<>();
    private GridPagerAdapter mAdapter;
    private int mCurrentRow;
    private int mCurrentColumn;
    private float mDownX;
    private float mDownY;
    DotsPageIndicator mIndicator;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(GridPagerAdapter adapter) {
        mAdapter = adapter;
        removeAllViews();
        mPages.clear();
        showPage(0, 0);
    }

    GridPagerAdapter getAdapter() {
        return mAdapter;
    }

    int getCurrentRow() {
        return mCurrentRow;
    }

    int getCurrentColumn() {
        return mCurrentColumn;
    }

    private void showPage(int row, int column) {
        String key = row + "," + column;
        View page = mPages.get(key);
        if (page == null) {
            FrameLayout container = new FrameLayout(getContext());
            container.setId(View.generateViewId());
            addView(container);
            mPages.put(key, container);
            mAdapter.instantiateItem(container, row, column);
            page = container;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child == page ? View.VISIBLE : View.GONE);
        }
        mCurrentRow = row;
        mCurrentColumn = column;
        if (mIndicator != null) {
            mIndicator.requestLayout();
            mIndicator.invalidate();
        }
    }

    /** The page a drag from the down point to event leads to, as {row, column}, or null if none. */
    private int[] pageForDrag(MotionEvent event) {
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        if (Math.max(Math.abs(dx), Math.abs(dy)) <= mTouchSlop) {
            return null;
        }
        int row = mCurrentRow;
        int column = mCurrentColumn;
        if (Math.abs(dx) > Math.abs(dy)) {
            column += dx < 0 ? 1 : -1;
        } else {
            row += dy < 0 ? 1 : -1;
            column = 0;
        }
        if (row < 0 || row >= mAdapter.getRowCount()
                || column < 0 || column >= mAdapter.getColumnCount(row)) {
            return null;
        }
        return new int[] {row, column};
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                return pageForDrag(event) != null;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                int[] page = pageForDrag(event);
                if (page != null) {
                    showPage(page[0], page[1]);
                }
                break;
        }
        return true;
    }
}
