/*
 * Shows the screen for the auto display dialpad setting. onCreate puts the same title on the
 * collapsing toolbar and the plain toolbar, then places AutoDisplayDialpadSettingsFragment in the
 * content frame, and the toolbar's home button closes the activity.
 */
package com.teltario.asusincallui.ivr;

import android.os.Bundle;
import android.view.MenuItem;

import com.teltario.asusincallui.BigTitleBaseActivity;
import com.teltario.asusincallui.R;

/**
 * Hosts AutoDisplayDialpadSettingsFragment.
 */
public class AutoDisplayDialpadSettings extends BigTitleBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getResources().getString(R.string.auto_display_dialpad);
        collapsingToolbar.setTitle(title);
        toolbar.setTitle(title);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new AutoDisplayDialpadSettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow finishes this activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
