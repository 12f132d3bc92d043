// Stand-in for FragmentGridPagerAdapter of the old Wear UI library (android.support.wearable, not
// served): a GridPagerAdapter whose pages are fragments, added to the page's container by the
// activity's FragmentManager when the page is first shown.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {

    private final FragmentManager mFragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    @Override
    protected void instantiateItem(ViewGroup container, int row, int column) {
        mFragmentManager.beginTransaction().add(container.getId(), getFragment(row, column)).commit();
    }
}
