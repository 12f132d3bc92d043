/*
 * Shows one call-log list on a wearable and pages in more entries as the user scrolls. setCallLog
 * stores the newest list and whether more can be loaded. onCentralPositionChanged and setCallLog
 * both call loadMoreCallLog once the centred row reaches the last entry, and that method asks the
 * CallLogLoader for 30 more than the last request, picking the VIP or normal call by isVip. A tap
 * on an entry hands its stored name and numbers to the hosting activity when that activity is a
 * CallMaker.
 */
package com.teltario.asusincallui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CallLogFragment extends Fragment
    implements WearableListView.ClickListener,
      WearableListView.OnCentralPositionChangedListener {

  private WearableListView mListView;

  private static String LOG_TAG = CallLogFragment.class.getSimpleName();

  private CallLogListAdapter mCallLogListAdapter;

  /**
   * Chooses which CallLogLoader method loadMoreCallLog calls; the pager adapter sets it once when
   * it builds the fragment.
   */
  private boolean isVip;

  /**
   * The fragment's own copy of the latest list, kept even before the view exists so onCreateView
   * can hand it to a new adapter.
   */
  private ArrayList<Bundle> mCallLogBundleArrayList = new ArrayList<Bundle>();
  private boolean canLoadMoreCallLog = true;
  private CallLogLoader mCallLogLoader;
  /**
   * Last centred list position. It starts at 0, so a list that arrives with at most one entry and
   * more available triggers a load at once in setCallLog.
   */
  private int mCurrentCentralPosition = 0;
  /**
   * Highest total already requested. loadMoreCallLog skips any total not above it, so repeated
   * scroll events at the end send a single request.
   */
  private int mPreviousUpdateRequestCount = 0;
  /**
   * Total the caller says the current list was requested with; the next request asks for this plus
   * 30.
   */
  private int mPreviousRequestCount;
  /**
   * Number of real entries, not counting the adapter's loading row.
   */
  private int mCallLogSize;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent,
      Bundle savedInstanceState) {
    View view = inflater.inflate(
        R.layout.fragment_call_log, parent, false);

    mListView = (WearableListView) view.findViewById(
        R.id.fragment_call_log_wearable_list_view);
    mListView.setGreedyTouchMode(true);
    mListView.setClickListener(this);
    mListView.addOnCentralPositionChangedListener(this);
    mCallLogListAdapter = new CallLogListAdapter();
    // The adapter copies the list, so later changes reach it only through the adapter calls in
    // setCallLog.
    mCallLogListAdapter.setCallLog(mCallLogBundleArrayList);
    mCallLogListAdapter.setLoadMoreEnabled(canLoadMoreCallLog);
    mListView.setAdapter(mCallLogListAdapter);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Removes the listener added in onCreateView so a destroyed view stops reporting positions.
    mListView.removeOnCentralPositionChangedListener(this);
  }

  @Override
  public void onClick(WearableListView.ViewHolder viewHolder) {
    // Only entry rows carry call data, so a tap on the loading row does nothing.
    if (viewHolder instanceof CallLogListAdapter.ItemViewHolder) {

      CallLogListAdapter.ItemViewHolder itemViewHolder = (CallLogListAdapter.ItemViewHolder) viewHolder;

      String name = itemViewHolder.getNameTag();

      String formattedNumber = itemViewHolder.getFormattedNumberTag();

      String number = itemViewHolder.getNumberTag();

      String lastNineDigitImsi = itemViewHolder.getLastNineDigitImsi();

      Activity activity = getActivity();

      // If the activity does not implement CallMaker, the tap is dropped.
      if (activity instanceof CallMaker) {

        CallMaker callMaker = (CallMaker) activity;

        callMaker.callOnPhone(name, formattedNumber, number, lastNineDigitImsi);
      }
    }
  }

  @Override
  public void onTopEmptyRegionClick() {

  }

  @Override
  public void onCentralPositionChanged(int i) {

    Log.v(LOG_TAG, "onCentralPositionChanged(), i == " + i);

    mCurrentCentralPosition = i;

    Log.v(LOG_TAG, "onCentralPositionChanged(), canLoadMoreCallLog == " + canLoadMoreCallLog);

    if (canLoadMoreCallLog) {

      int callLogSize = mCallLogSize;

      int lastCallLogItemIndex = callLogSize - 1;

      Log.v(LOG_TAG, "onCentralPositionChanged(), lastCallLogItemIndex == " + lastCallLogItemIndex);

      // The loading row sits at index size, one past the last entry, so reaching it also triggers
      // a load; with 30 entries, position 29 or 30 loads more.
      if (i >= lastCallLogItemIndex) {

        loadMoreCallLog();

      }
    }
  }

  public void setVip(boolean isVip) {
    this.isVip = isVip;
  }

  public void setCallLogLoader(CallLogLoader callLogLoader) {
    mCallLogLoader = callLogLoader;
  }

  public void setCallLog(int previousRequestCount,
      ArrayList<Bundle> callLog, boolean canLoadMoreCallLog) {
    Log.v(LOG_TAG, "setCallLog()");
    Log.v(LOG_TAG, "setCallLog(), canLoadMoreCallLog == " + canLoadMoreCallLog);
    mPreviousRequestCount = previousRequestCount;
    // The incoming list replaces the old one entirely, so callers must pass every entry to show,
    // not just the new ones.
    mCallLogBundleArrayList.clear();
    mCallLogBundleArrayList.addAll(callLog);
    mCallLogSize = mCallLogBundleArrayList.size();
    this.canLoadMoreCallLog = canLoadMoreCallLog;
    // Checks the position right away, because a short reply can leave the centred row at the end
    // with no further scroll event to trigger a load.
    if (canLoadMoreCallLog) {
      int callLogSize = mCallLogSize;
      int lastCallLogItemIndex = callLogSize - 1;
      if (mCurrentCentralPosition >= lastCallLogItemIndex) {
        loadMoreCallLog();
      }
    }
    // The adapter is null until onCreateView runs; that method then passes the stored list and
    // flag itself.
    if (mCallLogListAdapter != null) {
      mCallLogListAdapter.setCallLog(mCallLogBundleArrayList);
      mCallLogListAdapter.setLoadMoreEnabled(this.canLoadMoreCallLog);
      mCallLogListAdapter.notifyDataSetChanged();
    }
  }

  private void loadMoreCallLog() {
    Log.v(LOG_TAG, "loadMoreCallLog()");
    // With mPreviousRequestCount 30 this asks for 60. A second call before the next setCallLog
    // computes 60 again, which is not above 60, so nothing is sent.
    int updateRequestCount = mPreviousRequestCount + 30;
    Log.v(LOG_TAG, "loadMoreCallLog(), mPreviousUpdateRequestCount == " + mPreviousUpdateRequestCount);
    Log.v(LOG_TAG, "loadMoreCallLog(), updateRequestCount == " + updateRequestCount);
    // request each larger count only once
    if (mPreviousUpdateRequestCount < updateRequestCount) {
      mPreviousUpdateRequestCount = updateRequestCount;
      // Without a loader the total is still recorded, so that total is not asked for later.
      if (mCallLogLoader != null) {
        if (isVip) {
          mCallLogLoader.loadMoreVipCallLog(updateRequestCount);
        } else {
          mCallLogLoader.loadMoreCallLog(updateRequestCount);
        }
      }
    }
  }
}
