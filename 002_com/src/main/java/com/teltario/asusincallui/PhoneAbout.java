/*
 * Activity showing a fixed about screen from its layout, with web addresses in the attribution
 * notice made clickable; the action bar home button closes it.
 */
package com.teltario.asusincallui;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

public class PhoneAbout extends Activity {
    private static final String LOG_TAG = "[INCALL][PHONE_ABOUT]";
    private static final boolean DBG = true;

    private TextView mAttributionNoticeContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DBG) android.util.Log.d(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asus_phone_about);

        mAttributionNoticeContent = (TextView)findViewById(R.id.attribution_notice_content_textview);
        // A missing text view or a Linkify failure is logged and skipped, so the screen still
        // shows its text without links.
        if (mAttributionNoticeContent != null) {
            try {
                Linkify.addLinks(mAttributionNoticeContent,Linkify.WEB_URLS);
            } catch (Exception e) {
                if (DBG) android.util.Log.d(LOG_TAG, "onCreate(): Failed to add links to web urls since "+e.toString());
            }
        }
    }

    @Override
    protected void onResume() {
        if (DBG) android.util.Log.d(LOG_TAG, "onResume()");
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Home finishes this activity instead of navigating up, returning to whatever screen
            // started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
