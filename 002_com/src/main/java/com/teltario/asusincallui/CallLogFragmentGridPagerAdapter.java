/*
 * Supplies two call-log fragments to a one-row wearable grid pager: column 0 holds the normal list
 * and column 1 the VIP list, and both share the given CallLogLoader. Lists that arrive for each
 * side are routed by index to the matching fragment through setCallLog and setVipCallLog. The
 * column count starts at 1, so the VIP page stays out of view until setFirstRowColumnCount raises
 * it to 2.
 */
package com.teltario.asusincallui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.util.Log;

import java.util.ArrayList;

public class CallLogFragmentGridPagerAdapter
    extends FragmentGridPagerAdapter {

  private static final String LOG_TAG =
      CallLogFragmentGridPagerAdapter.class.getSimpleName();

  private ArrayList<CallLogFragment> mCallLogFragmentArrayList;

  private static final int ROW_COUNT = 1;

  private int mFirstRowColumnCount = 1;

  public CallLogFragmentGridPagerAdapter(
      FragmentManager fragmentManager, CallLogLoader callLogLoader) {
    super(fragmentManager);

    // Insertion order fixes the indices: getFragment and setCallLog rely on the normal fragment at
    // 0, and setVipCallLog relies on the VIP fragment at 1.
    mCallLogFragmentArrayList = new ArrayList<CallLogFragment>();

    // normal call log fragment
    CallLogFragment callLogFragment = new CallLogFragment();
    callLogFragment.setVip(false);
    callLogFragment.setCallLogLoader(callLogLoader);
    mCallLogFragmentArrayList.add(callLogFragment);

    // vip call log fragment
    CallLogFragment vipCallLogFragment = new CallLogFragment();
    vipCallLogFragment.setVip(true);
    vipCallLogFragment.setCallLogLoader(callLogLoader);
    mCallLogFragmentArrayList.add(vipCallLogFragment);
  }

  @Override
  public Fragment getFragment(int i, int i1) {
    Log.v(LOG_TAG, "getFragment(), i == " + i + ", i1 == " + i1);
    // The row index is not used because there is one row; the column index alone picks the
    // fragment.
    return mCallLogFragmentArrayList.get(i1);
  }

  @Override
  public int getRowCount() {
    Log.v(LOG_TAG, "getRowCount(), ROW_COUNT == " + ROW_COUNT);
    return ROW_COUNT;
  }

  @Override
  public int getColumnCount(int i) {
    Log.v(LOG_TAG, "getColumnCount(), i == " + i +
        ", mFirstRowColumnCount == " + mFirstRowColumnCount);
    // Every row reports the same count; with the single row, this is the number of pages the user
    // can swipe through.
    return mFirstRowColumnCount;
  }

  public void setFirstRowColumnCount(int firstRowColumnCount) {
    Log.v(LOG_TAG, "setFirstRowColumnCount()");
    this.mFirstRowColumnCount = firstRowColumnCount;
  }

  public void setCallLog(int previousRequestCount, ArrayList<Bundle> callLog,
      boolean canLoadMoreCallLog) {
    Log.v(LOG_TAG, "setCallLog()");
    CallLogFragment callLogFragment = mCallLogFragmentArrayList.get(0);
    callLogFragment.setCallLog(previousRequestCount, callLog, canLoadMoreCallLog);
  }

  public void setVipCallLog(int previousRequestCount, ArrayList<Bundle> vipCallLog,
      boolean canLoadMoreVipCallLog) {
    Log.v(LOG_TAG, "setVipCallLog()");
    CallLogFragment vipCallLogFragment = mCallLogFragmentArrayList.get(1);
    vipCallLogFragment.setCallLog(previousRequestCount, vipCallLog, canLoadMoreVipCallLog);
  }
}
