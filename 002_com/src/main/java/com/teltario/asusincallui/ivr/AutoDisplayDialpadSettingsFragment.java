/*
 * Settings screen whose preferences are inflated from an XML resource. The superclass builds the
 * view, and AsusResxUtils styles it before it is returned. A click on the "manage_ivr_number"
 * preference opens IvrNumberListActivity. Every other click goes to the superclass.
 */
package com.teltario.asusincallui.ivr;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;

import com.teltario.asusincallui.BasePreferenceFragment;
import com.teltario.asusincallui.R;
import com.teltario.commonresx.AsusResxUtils;

/**
 * Show auto-display dialpad settings.
 */
public class AutoDisplayDialpadSettingsFragment extends BasePreferenceFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        AsusResxUtils.setupFragmentView(this, view);
        return view;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // s is the root key passed in by the framework, forwarded so that a nested screen can be
        // shown as the root.
        setPreferencesFromResource(R.xml.auto_display_dialpad_settings, s);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        final String key = preference.getKey();
        if ("manage_ivr_number".equals(key)) {
            final Intent intent = new Intent(getContext(),
                    IvrNumberListActivity.class);
            startActivity(intent);
            // Returning true marks the click as handled, so the superclass does not process it.
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }
}
