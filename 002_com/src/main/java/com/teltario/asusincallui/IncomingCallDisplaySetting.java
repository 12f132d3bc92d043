/*
 * Lets the user choose between full-screen and heads-up display for incoming calls, using two
 * radio buttons of which exactly one is checked. onCreate inflates the content into the base
 * layout, adjusts the heads-up label once its line count is known, recolours texts and the info
 * icon in dark mode, and wires each radio to write InCallPreferences. onStart loads the saved
 * choice into the radios and starts observing a system setting, and onStop stops observing, so the
 * observer is live only between those two calls. Whenever that setting changes, the observer
 * re-reads the preference and mirrors it into the radios.
 */
package com.teltario.asusincallui;

import android.Manifest;
import android.database.ContentObserver;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltario.asusincallui.util.PermissionsUtil;

public class IncomingCallDisplaySetting extends BigTitleBaseActivity {
    private final String tag = "IncomingCallDisplaySetting";
    private RadioButton floatScreenRadio;
    private RadioButton fullScreenRadio;
    private ImageView infoIcon;
    /**
     * Built with a main-looper Handler so onChange is delivered on the UI thread, where the radio
     * buttons may be touched; registered in onStart and unregistered in onStop.
     */
    ContentObserver headsUpObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Re-reads the value through InCallPreferences instead of reading the changed URI
            // directly, so the radios show what the preference reports.
            final InCallPreferences preferences = new InCallPreferences(getApplicationContext());
            boolean isHeadsUpNotificationEnabled = preferences.isHeadsUpNotificationEnabled();
            Log.debugTagged(tag,
                    "Global value changed, isHeadsUpNotificationEnabled = " + isHeadsUpNotificationEnabled);
            // The two setters are always complementary: true leaves heads-up checked and full
            // screen unchecked, false the reverse.
            fullScreenRadio.setChecked(!isHeadsUpNotificationEnabled);
            floatScreenRadio.setChecked(isHeadsUpNotificationEnabled);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        collapsingToolbar.setTitle(getResources().getString(R.string.incoming_call_display));
        toolbar.setTitle(getResources().getString(R.string.incoming_call_display));

        final LayoutInflater inflater = LayoutInflater.from(this);
        // Inflates into contentFrame from the base activity, which must happen before the
        // findViewById calls below can find this screen's views.
        inflater.inflate(R.layout.activity_incoming_call_display_setting, contentFrame);

        fullScreenRadio = (RadioButton) findViewById(R.id.fullscreen);
        floatScreenRadio = (RadioButton) findViewById(R.id.floatscreen);
        infoIcon = (ImageView) findViewById(R.id.info_icon);
        TextView headsUpText = (TextView)findViewById(R.id.headsupText);
        TextView fullscreenText = (TextView)findViewById(R.id.fullscreenText);
        TextView illustrateText = (TextView)findViewById(R.id.heads_up_notification_illustrate);
        // Being selected lets a marquee scroll without the view holding focus; it only has an
        // effect if the deferred check below turns the label into a marquee.
        headsUpText.setSelected(true);
        // getLineCount is only meaningful after the text has been laid out, so the check is posted
        // to run later. Example: a label wrapping to 2 lines is capped at 2 and the full-screen
        // label is forced to exactly 2 lines so both rows match; 3 or more lines collapse into one
        // scrolling line; 1 line is left unchanged.
        headsUpText.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = headsUpText.getLineCount();
                if (lineCount == 2) {
                    headsUpText.setMaxLines(2);
                    fullscreenText.setLines(2);
                } else if (lineCount > 2) {
                    headsUpText.setSingleLine(true);
                    headsUpText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    // -1 repeats the marquee without end; the focusable flags are set because
                    // marquee scrolling also depends on focus.
                    headsUpText.setMarqueeRepeatLimit(-1);
                    headsUpText.setFocusable(true);
                    headsUpText.setFocusableInTouchMode(true);
                }
            }
        });
        // Dark theme only; in light mode the layout's own colours are kept.
        if (!this.getThemeState().isLightMode()) {
            headsUpText.setTextColor(
                    this.getColor(R.color.commonres_palette_dynamic_neutral95));
            fullscreenText.setTextColor(
                    this.getColor(R.color.commonres_palette_dynamic_neutral95));

            int accentDark80Lc50Color = this.getColor(R.color.commonres_palette_dynamic_neutral_variant80);
            illustrateText.setTextColor(accentDark80Lc50Color);

            Drawable infoIconDrawable = this.getDrawable(R.drawable.ic_infomation);
            // SRC_IN keeps the icon's alpha shape but replaces its colour with the illustration
            // text colour, so the icon and text match.
            ColorFilter infoIconColorFilter = new PorterDuffColorFilter(accentDark80Lc50Color,
                    PorterDuff.Mode.SRC_IN);
            infoIconDrawable.setColorFilter(infoIconColorFilter);
            infoIcon.setImageDrawable(infoIconDrawable);
        }

        // Each listener sets both radios itself so only one stays checked, then persists the
        // choice, here false for heads-up.
        fullScreenRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fullScreenRadio.setChecked(true);
                floatScreenRadio.setChecked(false);
                final InCallPreferences preferences = new InCallPreferences(getApplicationContext());
                preferences.setHeadsUpNotificationEnabled(false);
                Log.debugTagged(tag, "setIncomingCallDisplaySetting: fullscreen");
            }
        });

        floatScreenRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                floatScreenRadio.setChecked(true);
                fullScreenRadio.setChecked(false);
                final InCallPreferences preferences = new InCallPreferences(getApplicationContext());
                preferences.setHeadsUpNotificationEnabled(true);
                Log.debugTagged(tag, "setIncomingCallDisplaySetting: headsup");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home (up) button closes this screen instead of passing the item to the
            // base class.
            case android.R.id.home:
                Log.verbose(this, "onOptionsItemSelected: android.R.id.home");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without notification permission the screen closes. finish() does not end this method, so
        // the radios are still loaded and the observer still registered, and onStop later
        // unregisters it.
        if (!PermissionsUtil.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
            finish();
        }

        final InCallPreferences preferences = new InCallPreferences(this);
        boolean isHeadsUpNotificationEnabled = preferences.isHeadsUpNotificationEnabled();
        fullScreenRadio.setChecked(!isHeadsUpNotificationEnabled);
        floatScreenRadio.setChecked(isHeadsUpNotificationEnabled);

        // register content observer
        Uri globalAsusModeUri = Settings.System.getUriFor("asus_mode_incoming_call");
        // notifyForDescendants is false, so only changes to this exact setting URI fire the
        // observer.
        getContentResolver().registerContentObserver(globalAsusModeUri, false, headsUpObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unregister content observer
        getContentResolver().unregisterContentObserver(headsUpObserver);
    }
}
