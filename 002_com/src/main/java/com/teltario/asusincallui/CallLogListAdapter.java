/*
 * Binds call-log bundles to rows of a WearableListView and adds one loading row after the last
 * entry while more can be loaded. getItemCount and getItemViewType both read canLoadMore, so after
 * setCallLog or setLoadMoreEnabled the caller must notify the list of a data change to keep rows
 * and counts in step. Entry rows read their fields from the bundle by the
 * CallLogBundleExtraConstants keys, fill the views, and keep the name, numbers and
 * lastNineDigitImsi on the ItemViewHolder for the click handler.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CallLogListAdapter
    extends WearableListView.Adapter {

  private final static String LOG_TAG = "CallLogListAdapter";

  /**
   * The adapter's own copy of the entries; setCallLog refills it instead of keeping the caller's
   * list.
   */
  private ArrayList<Bundle> mCallLogArrayList = new ArrayList<Bundle>();

  /**
   * Starts true, so a new adapter shows a loading row until it is told otherwise.
   */
  private boolean canLoadMore = true;

  private static final int ITEM_VIEW_TYPE_CALL_LOG = 0;
  private static final int ITEM_VIEW_TYPE_LOADING_MORE = 1;

  @Override
  public int getItemViewType(int position) {
    int itemViewType;
    // With 5 entries and canLoadMore, the count is 6, so position 5 is the loading row and
    // positions 0 to 4 are entries; with canLoadMore false, every position is an entry.
    if (canLoadMore && position == getItemCount() - 1) {
      itemViewType = ITEM_VIEW_TYPE_LOADING_MORE;
    } else {
      itemViewType = ITEM_VIEW_TYPE_CALL_LOG;
    }
    return itemViewType;
  }

  @Override
  public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Log.v(LOG_TAG, "onCreateViewHolder(), viewType == " + viewType);
    // Stays null for any view type other than the two known ones.
    WearableListView.ViewHolder viewHolder = null;
    final Context context = parent.getContext();
    final LayoutInflater layoutInflater = LayoutInflater.from(context);
    View view;
    switch (viewType) {
      case ITEM_VIEW_TYPE_CALL_LOG:
        Log.v(LOG_TAG, "onCreateViewHolder(), viewType == ITEM_VIEW_TYPE_CALL_LOG");
        view = layoutInflater.inflate(
                R.layout.list_item_call_log, null);
        viewHolder = new ItemViewHolder(view);
        break;
      case ITEM_VIEW_TYPE_LOADING_MORE:
        Log.v(LOG_TAG, "onCreateViewHolder(), viewType == ITEM_VIEW_TYPE_LOADING_MORE");
        view = layoutInflater.inflate(
                R.layout.list_item_loading_more, null);
        viewHolder = new WearableListView.ViewHolder(view);
        break;
      default:
        Log.v(LOG_TAG, "onCreateViewHolder(), unexpected viewType");
        break;
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(WearableListView.ViewHolder viewHolder, int i) {
    Log.v(LOG_TAG, "onBindViewHolder()");
    // The type comes from the holder created for this position, so it matches what getItemViewType
    // returned.
    int itemViewType = viewHolder.getItemViewType();
    Log.v(LOG_TAG, "onBindViewHolder(), itemViewType == " + itemViewType);
    switch (itemViewType) {
      case ITEM_VIEW_TYPE_CALL_LOG:
        ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
        // Entries take positions 0 to size - 1 and the loading row comes after them, so the
        // position indexes the list directly.
        Bundle callLog = mCallLogArrayList.get(i);
        int type = callLog.getInt(CallLogBundleExtraConstants.INT_TYPE);
        String formattedDate = callLog.getString(CallLogBundleExtraConstants.STRING_FORMATTED_DATE);
        String formattedTime = callLog.getString(CallLogBundleExtraConstants.STRING_FORMATTED_TIME);
        String name = callLog.getString(CallLogBundleExtraConstants.STRING_NAME);
        String formattedNumber = callLog.getString(CallLogBundleExtraConstants.STRING_FORMATTED_NUMBER);
        int duplicateCount =
                callLog.getInt(CallLogBundleExtraConstants.INT_DUPLICATE_COUNT);
        String number = callLog.getString(CallLogBundleExtraConstants.STRING_NUMBER);
        String lastNineDigitImsi =
            callLog.getString(CallLogBundleExtraConstants.STRING_LAST_NINE_DIGIT_IMSI);
        byte[] roundedThumbnailBytes = callLog.getByteArray(CallLogBundleExtraConstants.BYTE_ARRAY_ROUNDED_THUMBNAIL);
        // The bytes are decoded on every bind. Without bytes the default picture is set, so a
        // reused row does not keep an earlier contact's image.
        if (roundedThumbnailBytes != null) {
          Bitmap roundedThumbnail = BitmapFactory.decodeByteArray(
                  roundedThumbnailBytes, 0, roundedThumbnailBytes.length);
          itemViewHolder.mThumbnail.setImageBitmap(roundedThumbnail);
        } else {
          itemViewHolder.mThumbnail.setImageResource(
                  R.drawable.asus_zw_call_default);
        }
        // Only incoming, outgoing and missed types set an icon. Any other type clears the icon.
        switch (type) {
          case CallLog.Calls.INCOMING_TYPE:
            itemViewHolder.mType.setImageResource(
                    R.drawable.asus_zw_call_call_in);
            break;
          case CallLog.Calls.OUTGOING_TYPE:
            itemViewHolder.mType.setImageResource(
                    R.drawable.asus_zw_call_call_out);
            break;
          case CallLog.Calls.MISSED_TYPE:
            itemViewHolder.mType.setImageResource(
                    R.drawable.asus_zw_call_call_miss_call);
            break;
          default:
            itemViewHolder.mType.setImageDrawable(null);
            break;
        }
        String nameOrFormattedNumber;
        // When there is no name, the formatted number is shown instead.
        if (name != null) {
          nameOrFormattedNumber = name;
        } else {
          nameOrFormattedNumber = formattedNumber;
        }
        // A count of 1, or a missing count read as 0, adds no suffix; a count of 3 turns "Work"
        // into "Work (3)".
        if (duplicateCount > 1) {
          nameOrFormattedNumber = nameOrFormattedNumber + " (" + String.valueOf(duplicateCount) + ")";
        }
        itemViewHolder.mNameOrFormattedNumber.setText(nameOrFormattedNumber);
        itemViewHolder.mDate.setText(formattedDate);
        itemViewHolder.mTime.setText(formattedTime);
        // The raw values, not the displayed label, are kept on the holder so
        // CallLogFragment.onClick can pass them on; the name may be null here.
        itemViewHolder.setNameTag(name);
        itemViewHolder.setFormattedNumberTag(formattedNumber);
        itemViewHolder.setNumberTag(number);
        itemViewHolder.setLastNineDigitImsi(lastNineDigitImsi);
        break;
      case ITEM_VIEW_TYPE_LOADING_MORE:
        break;
    }
  }

  @Override
  public int getItemCount() {
    Log.v(LOG_TAG, "getItemCount()");
    int itemCount = mCallLogArrayList.size();
    Log.v(LOG_TAG, "getItemCount(), callLogSize == " + itemCount);
    Log.v(LOG_TAG, "getItemCount(), canLoadMore == " + canLoadMore);
    // extra item for the loading-more row
    if (canLoadMore) {
      itemCount++;
    }
    return itemCount;
  }

  /**
   * Copies the elements so later changes to the caller's list do not reach the adapter; notifying
   * the list is left to the caller.
   */
  public void setCallLog(ArrayList<Bundle> callLog) {
    Log.v(LOG_TAG, "setCallLog()");
    mCallLogArrayList.clear();
    mCallLogArrayList.addAll(callLog);
  }

  /**
   * Changes the item count by one, so the caller must notify the list afterwards, as
   * CallLogFragment.setCallLog does.
   */
  public void setLoadMoreEnabled(boolean canLoadMore) {
    Log.v(LOG_TAG, "setLoadingMoreEnabled(), enabled == " + canLoadMore);
    this.canLoadMore = canLoadMore;
  }

  /**
   * Looks up the row's views once and carries the values the last bind stored, which are read back
   * when the row is tapped.
   */
  public static class ItemViewHolder
          extends WearableListView.ViewHolder {

    private ImageView mThumbnail;
    private ImageView mType;
    private TextView mNameOrFormattedNumber;
    private TextView mDate;
    private TextView mTime;
    /**
     * Overwritten on each entry bind, so they describe the entry the row currently shows.
     */
    private String mNameTag;
    private String mFormattedNumberTag;
    private String mNumberTag;
    private String mLastNineDigitImsi;

    public ItemViewHolder(View view) {
      super(view);
      mThumbnail = (ImageView) view.findViewById(
              R.id.list_item_call_log_thumbnail);
      mType = (ImageView) view.findViewById(
              R.id.list_item_call_log_type);
      mNameOrFormattedNumber = (TextView) view.findViewById(
              R.id.list_item_call_log_name_or_formatted_number);
      mDate = (TextView) view.findViewById(
              R.id.list_item_call_log_date);
      mTime = (TextView) view.findViewById(
              R.id.list_item_call_log_time);
    }

    public String getNameTag() {
      return mNameTag;
    }

    public void setNameTag(String nameTag) {
      mNameTag = nameTag;
    }

    public String getFormattedNumberTag() {
      return mFormattedNumberTag;
    }

    public void setFormattedNumberTag(String formattedNumberTag) {
      mFormattedNumberTag = formattedNumberTag;
    }

    public String getNumberTag() {
      return mNumberTag;
    }

    public void setNumberTag(String numberTag) {
      mNumberTag = numberTag;
    }

    public String getLastNineDigitImsi() {
      return mLastNineDigitImsi;
    }

    public void setLastNineDigitImsi(String lastNineDigitImsi) {
      this.mLastNineDigitImsi = lastNineDigitImsi;
    }
  }
}
