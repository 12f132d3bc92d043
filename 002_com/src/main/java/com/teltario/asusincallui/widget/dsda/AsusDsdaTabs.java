/*
 * Shows two checkable tabs, one per SIM slot, inside a vertical LinearLayout. Each tab's label
 * comes from a global setting, with a fixed fallback. A tap on a tab is reported to one registered
 * listener as phone ID 0 or 1. Which tab looks checked is set only from outside, through
 * selectAtPhoneId; a tap does not change it.
 */
package com.teltario.asusincallui.widget.dsda;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;
import com.teltario.asusincallui.widget.CheckableLinearLayout;

/**
 * Serves as the click listener for both tabs and tells them apart by view ID in onClick.
 */
public class AsusDsdaTabs extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "AsusDsdaTabs";

    /**
     * Stays null until setOnDsdaTabClickListener is called, and tab taps are dropped while it is
     * null.
     */
    private OnDsdaTabClickListener mOnDsdaTabClickListener = null;

    private CheckableLinearLayout mSimOneTab;
    private ImageView mSimOneTabImageView;
    private TextView mSimOneTabTextView;
    private CheckableLinearLayout mSimTwoTab;
    private ImageView mSimTwoTabImageView;
    private TextView mSimTwoTabTextView;

    public AsusDsdaTabs(Context context) {
        super(context);
        Log.debugTagged(TAG, "Constructor(Context)");
        init(context);
    }

    public AsusDsdaTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.debugTagged(TAG, "Constructor(Context, AttributeSet)");
        init(context);
    }

    public AsusDsdaTabs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.debugTagged(TAG, "Constructor(Context, AttributeSet, int)");
        init(context);
    }

    public AsusDsdaTabs(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Log.debugTagged(TAG, "Constructor(Context, AttributeSet, int, int)");
        init(context);
    }

    /**
     * All four constructors call this, so every way of building the view gives the same children
     * and labels.
     */
    private void init(Context context) {
        Log.debugTagged(TAG, "init()");

        setOrientation(LinearLayout.VERTICAL);
        // Passing true for attachToRoot makes the inflated tabs children of this view, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.asus_dsda_tabs, this, true);
        mSimOneTab = (CheckableLinearLayout) findViewById(R.id.asus_dsda_sim_1_tab);
        // Both tabs use the same child IDs for icon and text, so each lookup goes through its own
        // tab to get that tab's views.
        mSimOneTabImageView = (ImageView) mSimOneTab.findViewById(R.id.asus_dsda_tab_item_icon);
        mSimOneTabTextView = (TextView) mSimOneTab.findViewById(R.id.asus_dsda_tab_item_text);
        mSimTwoTab = (CheckableLinearLayout) findViewById(R.id.asus_dsda_sim_2_tab);
        mSimTwoTabImageView = (ImageView) mSimTwoTab.findViewById(R.id.asus_dsda_tab_item_icon);
        mSimTwoTabTextView = (TextView) mSimTwoTab.findViewById(R.id.asus_dsda_tab_item_text);

        final Resources r = context.getResources();
        final ContentResolver cr = context.getContentResolver();

        mSimOneTab.setOnClickListener(this);
        mSimOneTabImageView.setImageResource(R.drawable.asus_dsda_sim_1_tab_icon);

        ColorStateList simOneTabTextColor = r.getColorStateList(R.color.asus_dsda_sim_one_tab_item_text_color);
        mSimOneTabTextView.setTextColor(simOneTabTextColor);

        // Returns null when the setting is absent.
        String simOneSlotName = Settings.Global.getString(cr, "multi_sim_one_slot_name");
        Log.debugTagged(TAG, "init(), simOneSlotName == " + simOneSlotName);

        // TextUtils.isEmpty covers both null and "", so a missing or blank setting shows "SIM 1";
        // a set value such as "Work" is shown as it is.
        if (TextUtils.isEmpty(simOneSlotName))
            simOneSlotName = "SIM 1";

        mSimOneTabTextView.setText(simOneSlotName);

        mSimTwoTab.setOnClickListener(this);
        mSimTwoTabImageView.setImageResource(R.drawable.asus_dsda_sim_2_tab_icon);

        ColorStateList simTwoTabTextColor = r.getColorStateList(R.color.asus_dsda_sim_two_tab_item_text_color);
        mSimTwoTabTextView.setTextColor(simTwoTabTextColor);

        String simTwoSlotName = Settings.Global.getString(cr, "multi_sim_two_slot_name");
        Log.debugTagged(TAG, "init(), simTwoSlotName == " + simTwoSlotName);

        if (TextUtils.isEmpty(simTwoSlotName))
            simTwoSlotName = "SIM 2";

        mSimTwoTabTextView.setText(simTwoSlotName);
    }

    public interface OnDsdaTabClickListener {
        void onTabClick(int phoneId);
    }

    /**
     * Holds a single listener; a later call replaces the earlier one, and null turns reporting
     * off.
     */
    public void setOnDsdaTabClickListener(OnDsdaTabClickListener onDsdaTabClickListener) {
        Log.debugTagged(TAG, "setOnTabClickListener()");
        mOnDsdaTabClickListener = onDsdaTabClickListener;
    }

    /**
     * Sets only the checked state and does not call the listener. For example, 0 checks the first
     * tab, 1 checks the second, and any other value, such as -1, unchecks both.
     */
    public void selectAtPhoneId(int phoneId) {
        Log.debugTagged(TAG, "selectAtPhoneId(), phoneId == " + phoneId);

        switch (phoneId) {
            case 0:
                mSimOneTab.setChecked(true);
                mSimTwoTab.setChecked(false);
                break;

            case 1:
                mSimOneTab.setChecked(false);
                mSimTwoTab.setChecked(true);
                break;

            default:
                Log.debugTagged(TAG, "selectAtPhoneId(), unexpected phone ID");
                mSimOneTab.setChecked(false);
                mSimTwoTab.setChecked(false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab reports its own fixed phone ID, 0 or 1, matching the values selectAtPhoneId
        // accepts; the checked state stays as it was until someone calls selectAtPhoneId.
        switch (v.getId()) {
            case R.id.asus_dsda_sim_1_tab:
                Log.debugTagged(TAG, "onClick(), v.getId() == R.id.asus_dsda_sim_1_tab");

                if (mOnDsdaTabClickListener != null) {
                    Log.debugTagged(TAG, "onClick(), v.getId() == R.id.asus_dsda_sim_1_tab, " +
                            "mOnTabClickListener != null");

                    mOnDsdaTabClickListener.onTabClick(0);
                }
                break;

            case R.id.asus_dsda_sim_2_tab:
                Log.debugTagged(TAG, "onClick(), v.getId() == R.id.asus_dsda_sim_2_tab");

                if (mOnDsdaTabClickListener != null) {
                    Log.debugTagged(TAG, "onClick(), v.getId() == R.id.asus_dsda_sim_2_tab, " +
                            "mOnTabClickListener != null");

                    mOnDsdaTabClickListener.onTabClick(1);
                }
                break;

            // Only the two tabs register this listener in init, so this branch just logs the view
            // and does nothing else.
            default:
                Log.debugTagged(TAG, "onClick(), unexpected view, v == " + v);
                break;
        }
    }
}
