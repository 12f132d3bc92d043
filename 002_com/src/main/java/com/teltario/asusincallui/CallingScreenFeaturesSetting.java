/*
 * Shows the calling screen features settings. It inflates the XML, drops the call background entry
 * on low memory devices, and keeps the proximity checkbox in step with the system setting
 * "proximity_sensor". That setting is read on each resume and written on each change of the
 * checkbox.
 */
package com.teltario.asusincallui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.MenuItem;

/**
 * Calling Screen Features Setting screen.
 */
public class CallingScreenFeaturesSetting extends PreferenceActivity
    implements Preference.OnPreferenceChangeListener {
    private static final String LOG_TAG = "[INCALL][CallingScreenFeaturesSetting]";

    private static final String BUTTON_PROXIMITY_KEY = "button_proximity_key";

    //Preference references
    private Preference mPhoneAboutPreference;

    private Preference mCallBackgroundPreference;

    private  CheckBoxPreference mButtonProximity;

    private static void log(String msg) {
        android.util.Log.d(LOG_TAG, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate(). Intent: " + getIntent());

        addPreferencesFromResource(R.xml.calling_screen_features_setting);

        mCallBackgroundPreference = findPreference("call_background_settings");
        // The device RAM check runs before the low memory query. When the query is true, the call
        // background entry is removed from the screen.
        AsusInCallUIUtils.checkDeviceTotalRAM(this);
        if (AsusInCallUIUtils.isLowMemoryDevice()) {
            getPreferenceScreen().removePreference(mCallBackgroundPreference);
        }

        mPhoneAboutPreference = findPreference("phone_about");

        mButtonProximity = (CheckBoxPreference)findPreference(BUTTON_PROXIMITY_KEY);
        if(mButtonProximity != null) {
            mButtonProximity.setOnPreferenceChangeListener(this);
        }
    }


    @Override
    protected void onResume() {
        if(mButtonProximity != null) {
            // An unset "proximity_sensor" defaults to 1, so the checkbox shows as checked with the
            // on summary until something writes 0.
            boolean checked = Settings.System.getInt(getContentResolver(),
                    "proximity_sensor", 1) == 1;
            mButtonProximity.setChecked(checked);
            mButtonProximity.setSummary(checked ? R.string.proximity_on_summary : R.string.proximity_off_summary);
        }
        super.onResume();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        if(preference == mButtonProximity) {
            // The checkbox delivers its new value as a Boolean. It is written to the system
            // setting as 1 or 0, and returning true lets the checkbox accept the change.
            boolean proximityOn = (Boolean) objValue;
            Settings.System.putInt(getContentResolver(),
                    "proximity_sensor", proximityOn ? 1 : 0);
            mButtonProximity.setSummary(proximityOn ? R.string.proximity_on_summary : R.string.proximity_off_summary);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
