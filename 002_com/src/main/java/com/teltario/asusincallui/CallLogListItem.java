/*
 * A call-log row layout that restyles itself as the WearableListView moves it into or out of the
 * centre. The thumbnail and label views are found once after inflation. The two proximity
 * callbacks then switch the thumbnail scale, the label typeface and the label colour between a
 * centred style and a plain style.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CallLogListItem extends RelativeLayout
    implements WearableListView.OnCenterProximityListener {

  private ImageView mThumbnail;
  private TextView mNameOrFormattedNumber;

  public CallLogListItem(Context context) {
    super(context);
  }

  public CallLogListItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CallLogListItem(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Looked up here because child views exist only once inflation has finished; both callbacks
    // below depend on these fields being set.
    mThumbnail = (ImageView) findViewById(R.id.list_item_call_log_thumbnail);
    mNameOrFormattedNumber = (TextView) findViewById(R.id.list_item_call_log_name_or_formatted_number);
  }

  /**
   * Centred style: the thumbnail is enlarged to 1.2 times its size, and the label uses the regular
   * condensed face with the centre colour.
   */
  @Override
  public void onCenterPosition(boolean isCenterPosition) {
    Resources resources = getResources();
    mThumbnail.setScaleX(1.2f);
    mThumbnail.setScaleY(1.2f);
    Typeface nameOrFormattedNumberTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    mNameOrFormattedNumber.setTypeface(nameOrFormattedNumberTypeface);
    int nameOrFormattedNumberTextColor = resources.getColor(R.color.text_color_list_item_call_log_name_or_formatted_number_center);
    mNameOrFormattedNumber.setTextColor(nameOrFormattedNumberTextColor);
  }

  /**
   * Restores scale 1.0, the light face and the normal colour, undoing each change the centred
   * style made.
   */
  @Override
  public void onNonCenterPosition(boolean isCenterPosition) {
    Resources resources = getResources();
    mThumbnail.setScaleX(1.0f);
    mThumbnail.setScaleY(1.0f);
    Typeface nameOrFormattedNumberTypeface = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
    mNameOrFormattedNumber.setTypeface(nameOrFormattedNumberTypeface);
    int nameOrFormattedNumberTextColor = resources.getColor(R.color.text_color_list_item_call_log_name_or_formatted_number);
    mNameOrFormattedNumber.setTextColor(nameOrFormattedNumberTextColor);
  }
}
