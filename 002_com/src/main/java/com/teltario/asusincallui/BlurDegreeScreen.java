/*
 * Lets the user choose how strongly the in-call background picture is blurred and previews the
 * result. On creation it reads the saved degree and background choice from the "incallui"
 * preferences, then decodes either a bundled drawable at reduced size or the saved cover file into
 * one source bitmap. The seek bar and the plus and minus buttons change mBlurDegree, and the
 * preview is blurred again from that source. Choosing apply saves the degree, returns it in the
 * result intent and closes the screen.
 */
package com.teltario.asusincallui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BlurDegreeScreen extends Activity {

    private static final String LOG_TAG = "BlurDegreeScreen";

    /**
     * Passed to setResult as the result code when the degree is applied.
     */
    private static final int REQUEST_CODE_BLUR_DEGREE_ID = 200;

    private SeekBar mSeekBar;
    private ImageButton mAddBlurDegreeButton;
    private ImageButton mReduceBlurDegreeButton;
    private ImageView mResultView;
    private TextView mBlurStatus;

    /**
     * Current degree, kept between 0 and the seek bar maximum by the load-time clamp and by the
     * button handlers.
     */
    private int mBlurDegree;
    private int mOriginalBlurDegree;

    /**
     * Unblurred source image, decoded once in setDefaultValue, so each preview blurs the original
     * rather than an earlier result; stays null when no image could be decoded.
     */
    private Bitmap customizedCoverBitmap;

    private static final int APPLY_ID = 1;

    /**
     * Analytics event sent each time the user applies a degree.
     */
    private GoogleAnalyticsString mGASetBlurDegree = new GoogleAnalyticsString("InCallUI Setting",
            "set Call Background photo blur degree", "", null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "[CallBlurSetting] onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_blur_degree_screen);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mReduceBlurDegreeButton = (ImageButton)findViewById(R.id.reduceBlurDegree);
        mAddBlurDegreeButton = (ImageButton)findViewById(R.id.addBlurDegree);
        mBlurStatus = (TextView)findViewById(R.id.blurStatus);
        mResultView = (ImageView)findViewById(R.id.resultView);
        mSeekBar = (SeekBar)findViewById(R.id.primarySeekBar);

        // Must run after the views are looked up, because it reads the seek bar maximum and writes
        // to the seek bar, label and preview.
        setDefaultValue();
        addListener();
    }

    private void setDefaultValue() {

        SharedPreferences preferences = getSharedPreferences("incallui", Context.MODE_PRIVATE);
        // Falls back to 4 when nothing is stored; a stored value above the seek bar maximum is
        // lowered to it, e.g. a stored 12 with a maximum of 10 starts the screen at 10.
        mBlurDegree = preferences.getInt("select_incall_background_blur_degree", 4);
        if (mBlurDegree > mSeekBar.getMax()) {
            mBlurDegree = mSeekBar.getMax();
        }
        mOriginalBlurDegree = mBlurDegree;

        int isBackgroundSelect = preferences.getInt("select_incall_background_setting", 0);
        String defaultCoverPath = preferences.getString("incall_background_selected_cover_path", null);
        // defaultImage
        if (isBackgroundSelect == 0) {
            Log.d(LOG_TAG, "[CallBlurSetting] onCreate(): defaultImage");
            InputStream is = null;
            try {
                is = this.getResources().openRawResource(R.drawable.contact_cover_1_port);
            } catch (Resources.NotFoundException e) {
                Log.d(LOG_TAG, "[CallBlurSetting] onCreate(): openRawResource FileNotFoundException");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // Decodes at a quarter of the width and height, e.g. 1080x1920 becomes 270x480, which
            // makes each later blur much cheaper.
            options.inSampleSize = 4;
            if (is != null) {
                try {
                    customizedCoverBitmap = BitmapFactory.decodeStream(is, null, options);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "[CallBlurSetting] onCreate(): close IOException");
                    }
                }
            }
        } else if (defaultCoverPath != null && !defaultCoverPath.isEmpty()) {
            // Cleared first so that a missing file leaves no source image.
            customizedCoverBitmap = null;
            File imgFile = new File(defaultCoverPath);
            if (imgFile.exists()) {
                Log.d(LOG_TAG, "[CallBlurSetting] onCreate(): customizedImage");
                customizedCoverBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            }
        }

        Bitmap DefaultBackground = null;
        if (customizedCoverBitmap != null) {
            // The preview is only built when a source image exists; otherwise the view is given
            // null and shows nothing.
            DefaultBackground = BlurDegreeUtils.gaussianBlur(customizedCoverBitmap, mBlurDegree);
        }

        String tip = this.getResources().getString(R.string.set_blurred_call_background_tip);
        // The degree is inserted as a string into the tip's format text.
        tip = String.format(tip, String.valueOf(mBlurDegree));

        mSeekBar.setProgress(mBlurDegree);
        mBlurStatus.setText(tip);
        mResultView.setImageBitmap(DefaultBackground);
    }

    private void addListener() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Called for user drags and also for the setProgress calls in the button handlers; it
            // only refreshes the label, leaving the costly blur until the drag ends.
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                Log.d(LOG_TAG, "[CallBlurSetting] onProgressChanged: customizedImage");
                mBlurDegree = progresValue;

                String tip = BlurDegreeScreen.this.getResources().getString(R.string.set_blurred_call_background_tip);
                tip = String.format(tip, String.valueOf(mBlurDegree));

                mBlurStatus.setText(tip);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(LOG_TAG, "[CallBlurSetting] onStartTrackingTouch");
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(LOG_TAG, "[CallBlurSetting] onStopTrackingTouch");

                Bitmap background = BlurDegreeUtils.gaussianBlur(customizedCoverBitmap, mBlurDegree);
                mResultView.setImageBitmap(background);
            }
        });

        mAddBlurDegreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "[CallBlurSetting] addBlurDegree");

                // At the maximum the degree stays put, but the preview is still blurred again at
                // the same degree.
                if (mBlurDegree < mSeekBar.getMax()) {
                    mBlurDegree = mBlurDegree + 1;
                }
                // Moving the seek bar triggers onProgressChanged, which updates the label text.
                mSeekBar.setProgress(mBlurDegree);

                Bitmap background = BlurDegreeUtils.gaussianBlur(customizedCoverBitmap, mBlurDegree);
                mResultView.setImageBitmap(background);
            }
        });

        mReduceBlurDegreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "[CallBlurSetting] reduceBlurDegree");

                // Zero is the lower bound, matching the seek bar minimum.
                if (mBlurDegree > 0) {
                    mBlurDegree = mBlurDegree - 1;
                }
                mSeekBar.setProgress(mBlurDegree);

                Bitmap background = BlurDegreeUtils.gaussianBlur(customizedCoverBitmap, mBlurDegree);
                mResultView.setImageBitmap(background);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Blurs the preview again from the source image at the current degree.
        Bitmap background = BlurDegreeUtils.gaussianBlur(customizedCoverBitmap, mBlurDegree);
        mResultView.setImageBitmap(background);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the apply item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.blur_degreee_screen_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // The up button closes the screen without saving or setting a result.
            finish();
            break;
        case R.id.apply_menu_item:
            Log.d(LOG_TAG, "[CallBlurSetting] apply item");

            GoogleAnalyticsTracker.getInstance(getApplicationContext()).uploadGoogleEventToServiceReport(mGASetBlurDegree);

            SharedPreferences preferences = getSharedPreferences("incallui", Context.MODE_PRIVATE);
            // apply() writes the preference asynchronously, so the screen can finish without
            // waiting for the write.
            preferences.edit().putInt("select_incall_background_blur_degree", mBlurDegree).apply();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("blurDegree", mBlurDegree);
            // Uses 200 as the result code rather than RESULT_OK; the caller reads the degree from
            // the "blurDegree" extra.
            setResult(REQUEST_CODE_BLUR_DEGREE_ID, returnIntent);

            finish();
            break;
        default:
            // Unhandled items go to the default handling, whose return value is passed on.
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
}
