// Stand-in for WearableListView of the old Wear UI library (android.support.wearable, not served),
// built on androidx RecyclerView: a vertical list whose rows snap to the middle of the view. The
// row nearest the middle is the central one: the listeners added are told when its position
// changes, and each row view that is an OnCenterProximityListener is told whether it is central.
// A tap on a row goes to the ClickListener's onClick, a tap above the first row to
// onTopEmptyRegionClick.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class WearableListView extends RecyclerView {

    private final List<OnCentralPositionChangedListener> mOnCentralPositionChangedListeners =
            new ArrayList<>();
    private ClickListener mClickListener;
    private int mCentralPosition = NO_POSITION;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public LayoutParams generateDefaultLayoutParams() {
                return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        });
        // Half the height above the first row and below the last lets every row reach the middle.
        setClipToPadding(false);
        new LinearSnapHelper().attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateCentralPosition();
            }
        });
        final GestureDetector gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        View child = findChildViewUnder(event.getX(), event.getY());
                        if (child != null) {
                            mClickListener.onClick((ViewHolder) getChildViewHolder(child));
                        } else if (getChildCount() == 0 || event.getY() < getChildAt(0).getTop()) {
                            mClickListener.onTopEmptyRegionClick();
                        }
                        return true;
                    }
                });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        setPadding(getPaddingLeft(), height / 2, getPaddingRight(), height / 2);
    }

    /**
     * RecyclerView already keeps from its parent the touches of a drag it has started, which is
     * the greedy touch mode the app asks for.
     */
    public void setGreedyTouchMode(boolean greedy) {
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void addOnCentralPositionChangedListener(OnCentralPositionChangedListener listener) {
        mOnCentralPositionChangedListeners.add(listener);
    }

    public void removeOnCentralPositionChangedListener(OnCentralPositionChangedListener listener) {
        mOnCentralPositionChangedListeners.remove(listener);
    }

    private void updateCentralPosition() {
        int middle = getHeight() / 2;
        View central = null;
        int centralDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getTop() + child.getBottom()) / 2 - middle);
            if (distance < centralDistance) {
                central = child;
                centralDistance = distance;
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnCenterProximityListener) {
                if (child == central) {
                    ((OnCenterProximityListener) child).onCenterPosition(false);
                } else {
                    ((OnCenterProximityListener) child).onNonCenterPosition(false);
                }
            }
        }
        int position = central == null ? NO_POSITION : getChildAdapterPosition(central);
        if (position != NO_POSITION && position != mCentralPosition) {
            mCentralPosition = position;
            for (OnCentralPositionChangedListener listener : mOnCentralPositionChangedListeners) {
                listener.onCentralPositionChanged(position);
            }
        }
    }

    public interface ClickListener {

        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnCentralPositionChangedListener {

        void onCentralPositionChanged(int centralPosition);
    }

    /** Implemented by a row view that changes its look when it is, or stops being, central. */
    public interface OnCenterProximityListener {

        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
