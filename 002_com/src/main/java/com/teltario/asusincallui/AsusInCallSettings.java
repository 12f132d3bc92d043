package com.teltario.asusincallui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

/**
 * Hosts AsusInCallSettingsFragment under a title chosen by AsusUtils.isFirstApiLevelS.
 */
public class AsusInCallSettings extends BigTitleBaseActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title;
        if (AsusUtils.isFirstApiLevelS) {
            title = getResources().getString(R.string.settings_incoming_call_and_call_screen);
        } else {
            title = getResources().getString(R.string.settings_call_screen);
        }
        collapsingToolbar.setTitle(title);
        toolbar.setTitle(title);

        Fragment fragment = new AsusInCallSettingsFragment();
        Intent intent = getIntent();
        // need_highlight is passed on and defaults to false. Without an intent the fragment gets
        // no arguments.
        if (intent != null) {
            Bundle args = new Bundle();
            args.putBoolean("need_highlight", intent.getBooleanExtra("need_highlight", false));
            fragment.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen, and other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
