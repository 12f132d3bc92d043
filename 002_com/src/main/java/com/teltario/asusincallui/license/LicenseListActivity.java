/*
 * Shows the open source licence notice. onCreate titles both toolbars, inflates the about layout
 * into the content frame and makes web addresses in the notice text into links, and the home
 * button closes the activity.
 */
package com.teltario.asusincallui.license;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import com.teltario.asusincallui.BigTitleBaseActivity;
import com.teltario.asusincallui.R;

/**
 * Lists the open source software the app uses and the licences it comes under.
 */
public class LicenseListActivity extends BigTitleBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getResources().getString(R.string.open_source_license);
        collapsingToolbar.setTitle(title);
        toolbar.setTitle(title);

        getLayoutInflater().inflate(R.layout.asus_phone_about, contentFrame);
        TextView notice = findViewById(R.id.attribution_notice_content_textview);
        // Only web addresses become tappable links, while phone numbers and email addresses stay
        // plain text.
        Linkify.addLinks(notice, Linkify.WEB_URLS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
