/*
 * Lays out call buttons in a paged grid inside a ViewPager and keeps an optional row of page
 * indicator dots in step with it. New entries arrive through updateEntries: createButtonViews
 * reuses or creates one CallButton per entry id and binds its state, and splitIntoPages cuts the
 * buttons into pages of rowCount times columnCount. Pages that are currently instantiated then get
 * their rows refilled before the ViewPager is notified. A PageViewHolder exists only between
 * instantiateItem and destroyItem, and the pager height is derived from the row count and
 * dimension resources.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.teltario.asusincallui.widget.CallButton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The adapter is also the click listener of every button it creates and the page-change listener
 * whose onPageSelected moves the indicator selection.
 */
public class CallButtonPagerAdapter extends PagerAdapter implements
        ViewPager.OnPageChangeListener, View.OnClickListener{
    /**
     * One live page: a vertical container holding row layouts, tied through its fixed pageIndex to
     * the matching entry of pageInfos.
     */
    private class PageViewHolder {
        final List<ViewGroup> rows = new ArrayList<>();
        final int pageIndex;
        final LinearLayout container;

        PageViewHolder(Context context, int pageIndex) {
            this.pageIndex = pageIndex;
            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        /**
         * Drops any previous rows and their children first, so it can be called again after a grid
         * change; rowHeight and rowInterval are read at call time.
         */
        void buildRows(int rowCount) {
            container.removeAllViews();
            rows.clear();
            for (int i = 0; i < rowCount; i++) {
                final LinearLayout rowView = new LinearLayout(container.getContext());
                final LinearLayout.LayoutParams rowParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
                if (i > 0) {
                    // Only rows after the first get the gap, which matches the rowInterval times
                    // (rowCount - 1) term in updatePagerHeight.
                    rowParams.topMargin = rowInterval;
                }
                container.addView(rowView, rowParams);
                rows.add(rowView);
            }
        }
    }

    /**
     * Buttons assigned to one page, in display order.
     */
    private class PageInfo {
        List<View> buttons = new ArrayList<>();
    }

    private ViewPager viewPager;
    private ViewGroup indicatorContainer;
    private LayoutInflater inflater;
    private int rowHeight;
    private int buttonHeight;
    private int rowInterval;
    private boolean showIndicators;
    private boolean pagerVisible = true;
    private int currentPage = 0;
    /**
     * The index in this list is the page position, and its size is the page count reported by
     * getCount.
     */
    private final List<PageInfo> pageInfos = new ArrayList<>();
    /**
     * Holds only pages the ViewPager has instantiated and not yet destroyed, so refreshes touch
     * just the visible or cached pages.
     */
    private final List<PageViewHolder> pageHolders = new LinkedList<>();
    /**
     * Keyed by entry id so the same CallButton survives repeated updates and updateButton can
     * rebind it in place.
     */
    private final SparseArray<CallButton> buttonsById = new SparseArray<>();
    private int rowCount, columnCount;

    public CallButtonPagerAdapter(Context context,
            ViewPager viewPager, ViewGroup indicatorContainer) {

        inflater = LayoutInflater.from(context);
        this.viewPager = viewPager;
        this.indicatorContainer = indicatorContainer;
        // Runs before setGridSize, so its updatePagerHeight sees rowCount 0 and the pager is sized
        // to its padding until a grid is set.
        setIndicatorsEnabled(false);
        setGridSize(0, 3);
    }

    private static void updateHolderRows(int rowCount, PageViewHolder holder) {
        holder.buildRows(rowCount);
    }

    /**
     * Reloads the dimensions each time before sizing; for example 2 rows give 2 times rowHeight
     * plus one rowInterval plus top and bottom padding, and Math.max keeps 0 rows from adding a
     * negative gap.
     */
    private void updatePagerHeight() {
        final Resources res = viewPager.getResources();
        buttonHeight = res.getDimensionPixelSize(R.dimen.asus_call_button_button_height);;
        rowHeight = res.getDimensionPixelSize(R.dimen.call_button_row_height);
        rowInterval = res.getDimensionPixelSize(R.dimen.call_button_row_interval);
        final ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        final int contentHeight = rowHeight * rowCount
                + rowInterval * Math.max(rowCount - 1, 0);
        params.height = contentHeight + viewPager.getPaddingTop() + viewPager.getPaddingBottom();
        viewPager.setLayoutParams(params);
    }

    private void refreshHolders() {
        for (PageViewHolder holder : pageHolders) {
            populateHolder(holder);
        }
    }

    private void updateIndicators() {
        // Indicators appear only when the pager is visible and they are enabled; a single page or
        // none leaves them INVISIBLE, keeping their space.
        if (pagerVisible && showIndicators) {
            if (getCount() <= 1) {
                indicatorContainer.setVisibility(View.INVISIBLE);
                return;
            }

            indicatorContainer.setVisibility(View.VISIBLE);

            // Children are added or removed until there is one per page; for example 3 pages and 5
            // existing dots give -2, so the first two dots are removed.
            final int countDiff = getCount() - indicatorContainer.getChildCount();
            if (countDiff > 0) {
                for (int i = 0; i < countDiff; i++) {
                     inflater.inflate(R.layout.pager_indicator, indicatorContainer, true);
                }
            } else {
                indicatorContainer.removeViews(0, -countDiff);
            }
            for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                final View indicator = indicatorContainer.getChildAt(i);
                indicator.setSelected(i == currentPage);
            }
        } else {
            indicatorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Empties every row first, so the buttons can be moved here from wherever they were last
     * placed.
     */
    private void populateHolder(PageViewHolder holder) {
        for (ViewGroup row : holder.rows) {
            row.removeAllViews();
        }
        final int pageIndex = holder.pageIndex;
        // A holder for a page index past the current page list stays with empty rows.
        if (pageInfos.size() <= pageIndex) {
            return;
        }
        final PageInfo pageInfo = pageInfos.get(pageIndex);
        final int buttonCount = pageInfo.buttons.size();
        // Applies only when the first page has exactly five buttons on a 2 by 3 grid; any other
        // count uses the general fill below.
        if (pageIndex == 0 && buttonCount == 5 && holder.rows.size() == 2 && columnCount == 3) {
            // Two buttons with a gap between them on the first row, three on the second.
            final ViewGroup row1 = holder.rows.get(0);
            final ViewGroup row2 = holder.rows.get(1);
            final Space space = new Space(row1.getContext());
            addButtonToGroup(row1, pageInfo.buttons.get(0));
            addButtonToGroup(row1, space);
            addButtonToGroup(row1, pageInfo.buttons.get(1));
            addButtonToGroup(row2, pageInfo.buttons.get(2));
            addButtonToGroup(row2, pageInfo.buttons.get(3));
            addButtonToGroup(row2, pageInfo.buttons.get(4));

        } else {
            // Ceiling division: 7 buttons in 3 columns give 7 / 3 + 1 = 3 rows, capped to the
            // holder's row count.
            int rowsNeededForButton = (buttonCount % columnCount != 0) ?
                    (buttonCount / columnCount + 1) : buttonCount / columnCount;
            if (rowsNeededForButton > holder.rows.size()) {
                rowsNeededForButton = holder.rows.size();
            }
            for (int i = 0; i < rowsNeededForButton; i++) {
                for (int j = 0; j < columnCount; j++) {
                    final ViewGroup row = holder.rows.get(i);
                    final int buttonIndex = columnCount * i + j;
                    // Slots past the last button get a blank View, so each row keeps columnCount
                    // equal shares; for example 4 buttons in 3 columns leave slots 4 and 5 blank.
                    View button = new View(row.getContext());
                    if (buttonIndex < buttonCount) {
                        button = pageInfo.buttons.get(buttonIndex);
                    }
                    addButtonToGroup(row, button);
                }
            }
        }
    }

    /**
     * Binds the details of this CallButtonEntry to the state of the UI.
     */
    private void bindButton(CallButton button, CallButtonEntry entry) {
        button.setChangeColorForSelect(entry.isChecked());
        button.setImageResource(entry.getPriority());
        button.setText(entry.getLabel());
        button.setViewEnabled(entry.isEnabled());
        button.setSelected(entry.isCustomLabelEnabled());
        button.setAnimationImageResource(entry.getIconResId());
        // The animation runs only when the entry has its custom label enabled and is itself
        // enabled.
        button.setAnimationRunning(entry.isCustomLabelEnabled() && entry.isEnabled());
        // onClick reads this tag back to find the entry to act on.
        button.setTag(entry);
    }

    /**
     * Reuses existing PageInfo objects by clearing them; for example 8 buttons on a 2 by 3 grid
     * give one page of 6 and one of 2.
     */
    private void splitIntoPages(List<View> views) {
        PageInfo page = null;
        int pageCount = 0;
        for (View view : views) {
            // A new page starts on the first button and whenever the current page holds rowCount
            // times columnCount buttons.
            if ((page == null) || (page.buttons.size() == (columnCount * rowCount))) {
                if (pageInfos.size() <= pageCount) {
                    page = new PageInfo();
                    pageInfos.add(page);
                } else {
                    page = pageInfos.get(pageCount);
                    page.buttons.clear();
                }
                pageCount++;
            }
            page.buttons.add(view);
        }
        // Drops pages left over from a longer earlier list; with no views at all every page is
        // removed and the count becomes 0.
        while (pageCount < pageInfos.size()) {
            pageInfos.remove(pageCount);
        }
    }

    /**
     * Package-level static access to the row height and row gap fields.
     */
    static int getRowHeight(CallButtonPagerAdapter callButtonPagerAdapter) {
        return callButtonPagerAdapter.rowHeight;
    }

    static int getRowInterval(CallButtonPagerAdapter callButtonPagerAdapter) {
        return callButtonPagerAdapter.rowInterval;
    }

    private void addButtonToGroup(ViewGroup row, View button) {
        // A View can have only one parent, so a button moved between rows or pages is detached
        // before it is added; width 0 with weight 1 gives every slot the same width.
        ViewGroup parent = (ViewGroup)button.getParent();
        if(parent != null) {
            parent.removeView(button);
        }
        //Add each button with same width
        row.addView(button, new LinearLayout.LayoutParams(0,
                buttonHeight, 1f));
    }

    /**
     * Returns buttons in entry order; an unknown id creates a button that uses this adapter as its
     * click listener.
     */
    private List<View> createButtonViews(List<CallButtonEntry> entries) {
        List<View> views = new ArrayList<>(entries.size());
        for (CallButtonEntry entry : entries) {
            CallButton button = buttonsById.get(entry.getId());
            if (button == null) {
                button = new CallButton(viewPager.getContext());
                button.setId(entry.getId());
                button.setOnClickListener(this);
                buttonsById.put(entry.getId(), button);
            }
            bindButton(button, entry);
            views.add(button);
        }
        return views;
    }

    public void updateEntries(List<CallButtonEntry> entries, boolean limitPagination) {
        // Nothing is rebuilt when limitPagination is false; otherwise pages are split before
        // holders refresh, and indicators are updated before the ViewPager is told the data
        // changed.
        if (limitPagination) {
            splitIntoPages(createButtonViews(entries));
            refreshHolders();
            updateIndicators();
            notifyDataSetChanged();
        }
    }

    public void setGridSize(int rowCount, int columnCount) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        updatePagerHeight();
        // Live holders get fresh empty rows here; buttons return on the next refreshHolders or
        // instantiateItem.
        pageHolders.forEach((h) -> updateHolderRows(rowCount, h));
    }

    public void setPagerVisible(boolean visible) {
        // Indicators are updated first, so hiding the pager also sets them to GONE.
        pagerVisible = visible;
        updateIndicators();
        viewPager.setVisibility(pagerVisible ? View.VISIBLE : View.GONE);
    }

    public void setIndicatorsEnabled(boolean enabled) {
        showIndicators = enabled;
        updateIndicators();
        updatePagerHeight();
    }

    public void updateButton(CallButtonEntry entry) {
        // Entries whose id has no button yet are ignored; only an existing button is rebound.
        CallButton button = buttonsById.get(entry.getId());
        if (button == null) {
            return;
        }

        bindButton(button, entry);
    }

    @Override
    public void onPageScrolled(int position, float offset, int pixelOffset) {
        // Do nothing.
    }

    @Override
    public void onPageSelected(int position) {
        // Remembered so updateIndicators can mark the matching dot as selected.
        currentPage = position;
        updateIndicators();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing.
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The holder is matched by its container, which is the key instantiateItem returned, so
        // later refreshes stop touching the removed page.
        pageHolders.removeIf((h) -> h.container == object);
    }

    @Override
    public int getCount() {
        return pageInfos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Context context = container.getContext();
        final PageViewHolder holder = new PageViewHolder(context, position);
        // Rows are built and the holder is registered before it is filled, so a page past the
        // current list simply stays empty.
        holder.buildRows(rowCount);
        final LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(holder.container, lp);
        pageHolders.add(holder);
        populateHolder(holder);
        // The container itself is the page key, which isViewFromObject compares by identity.
        return holder.container;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Belongs to View.onClickListener, fired a button click
     */
    @Override
    public void onClick(View view) {
        CallButtonEntry entry = ((CallButtonEntry)view.getTag());
        // The click is handed to the bound entry, and haptic feedback follows.
        entry.performClick();
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
}
