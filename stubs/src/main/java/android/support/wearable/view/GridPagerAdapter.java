// Stand-in for GridPagerAdapter of the old Wear UI library (android.support.wearable, not served):
// the pages that a GridViewPager shows, in rows of columns.
package android.support.wearable.view;

import android.view.ViewGroup;

public abstract class GridPagerAdapter {

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Puts the page at row, column into container, an empty page of the GridViewPager. */
    protected abstract void instantiateItem(ViewGroup container, int row, int column);
}
