/*
 * Lets the user pick how strongly a chosen in-call background image is blurred, and hands the
 * degree back to the calling screen. onCreate reads the starting degree, clamps it to the seek
 * bar's range, and loads the background file named in the intent; if nothing loads, the screen
 * finishes at once. The seek bar, the two step buttons and the label all meet in the shared
 * currentDegree field. The buttons only move the seek bar, and its listener updates the field, the
 * label and the blurred preview. The apply menu item returns the degree as a result extra with
 * RESULT_OK.
 */
package com.teltario.asusincallui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.IOException;

public class AsusInCallBackgroundBlurDegreeSettings extends Activity {

	// Key to store current degree
	public static final String EXTRA_BLUR_DEGREE = "com.teltario.asusincallui.AsusInCallBackgroundBlurDegreeSettings.EXTRA_BLUR_DEGREE";

	/**
	 * Names the background file that onCreate passes to AsusUtils.loadBackgroundBitmap; a missing
	 * or empty value makes the screen finish without showing anything.
	 */
	public static final String EXTRA_USER_SELECTED_BACKGROUND_FILE_NAME = "com.teltario.asusincallui.AsusInCallBackgroundBlurDegreeSettings.EXTRA_USER_SELECTED_BACKGROUND_FILE_NAME";

	// Default blur degree
	int currentDegree = 4;

	/**
	 * Shows a blurred copy of backgroundBitmap; each redraw blurs the unmodified original again
	 * instead of the previous preview.
	 */
	ImageView previewView;

	/**
	 * Its progress is the degree itself, so its max is the upper bound used for clamping and by
	 * the increase button.
	 */
	SeekBar seekBar;

	private ImageButton decreaseButton;

	private ImageButton increaseButton;

	/**
	 * Shows the incall_background_blur_degree_title string formatted with the current degree.
	 */
	TextView degreeText;

	// Background bitmap
	Bitmap backgroundBitmap = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.trace(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incall_background_blur_degree_settings);

        this.previewView = (ImageView) this.findViewById(R.id.preview_view);
        this.seekBar = (SeekBar) this.findViewById(R.id.seek_bar);
        this.decreaseButton = (ImageButton) this.findViewById(R.id.decrease_button);
        this.increaseButton = (ImageButton) this.findViewById(R.id.increase_button);
        this.degreeText = (TextView) this.findViewById(R.id.degree_text_view);

        Intent intent = this.getIntent();

        // Read current degree from the intent, or from the saved state if recreated
        if (savedInstanceState == null) {
            // On first launch the caller's extra wins, falling back to the default of 4 when
            // absent.
            this.currentDegree =
                    intent.getIntExtra(EXTRA_BLUR_DEGREE,
                            this.currentDegree);
        } else {
            // After recreation the value stored by onSaveInstanceState is used, so a degree that
            // was moved but not applied survives a rotation.
            this.currentDegree =
                    savedInstanceState.getInt(EXTRA_BLUR_DEGREE,
                            this.currentDegree);
        }

        // Clamps the degree to 0..max so the field matches what the seek bar will show; with max
        // 10, an extra of 15 becomes 10 and -2 becomes 0.
        int max = this.seekBar.getMax();

        if (this.currentDegree < 0) {
            this.currentDegree = 0;
        } else if (this.currentDegree > max) {
            this.currentDegree = max;
        }

        // Read background
        String backgroundFileName = intent
                .getStringExtra(EXTRA_USER_SELECTED_BACKGROUND_FILE_NAME);

        // A missing name skips loading, and a failed load is only logged; either way
        // backgroundBitmap stays null.
        if (!TextUtils.isEmpty(backgroundFileName)) {
            try {
                this.backgroundBitmap =
                        AsusUtils
                                .loadBackgroundBitmap(this, backgroundFileName);
            } catch (IOException e) {
                Log.trace(this, "onCreate: IOException, e == "
                        + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        // No background set --> finish.
        if (this.backgroundBitmap == null) {
            Log.d(this, "mBackgroundBitmap == null");
            // Returning here keeps the listeners below from being set up around a null bitmap.
            this.finish();
            return;
        }

        // Init view
        Bitmap backgroundBlurBitmap =
                AsusUtils.blurBitmap(
                        this.backgroundBitmap, this.currentDegree);
        this.previewView.setImageBitmap(backgroundBlurBitmap);

        // The listener is attached only after this call, so this first setProgress does not
        // trigger it; the preview and label are set up directly instead.
        this.seekBar.setProgress(this.currentDegree);
        this.seekBar.setOnSeekBarChangeListener(
                new OnSeekBarChangeListener() {

                    // Kept so the listener can read and write the activity's shared degree, views
                    // and bitmap.
                    private AsusInCallBackgroundBlurDegreeSettings settings =
                            AsusInCallBackgroundBlurDegreeSettings.this;

                    // True between the start and end of a drag; while it is set, blurring is
                    // deferred to onStopTrackingTouch.
                    private boolean touching = false;

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progressValue, boolean fromUser) {
                        Log.trace(this, "onProgressChanged, progresValue == "
                                + progressValue);
                        Log.trace(this,
                                "onProgressChanged, mCurrentDegree == "
                                        + this.settings.currentDegree);

                        // Repeated reports of the same value do nothing, including no redraw.
                        if (this.settings.currentDegree != progressValue) {
                            this.settings.currentDegree = progressValue;

                            Log.trace(this, "onProgressChanged, fromUser == "
                                    + fromUser);

                            // Button presses and non-drag changes redraw at once; during a drag
                            // only the label follows. Dragging from 4 to 9 updates the label at 5,
                            // 6, 7, 8 and 9, and the preview is blurred once, when the drag ends.
                            if (!fromUser || !this.touching) {
                                Bitmap backgroundBlurBitmap =
                                        AsusUtils
                                                .blurBitmap(this.settings.backgroundBitmap, this.settings.currentDegree);
                                this.settings.previewView
                                        .setImageBitmap(backgroundBlurBitmap);
                            }

                            String text =
                                    this.settings.getString(
                                            R.string.incall_background_blur_degree_title,
                                            this.settings.currentDegree);
                            this.settings.degreeText.setText(text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        Log.trace(this, "onStartTrackingTouch");
                        this.touching = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Log.trace(this, "onStopTrackingTouch");
                        this.touching = false;
                        int progressValue = seekBar.getProgress();
                        Log.trace(this, "onStopTrackingTouch: progressValue == "
                                + progressValue);
                        Log.trace(
                                this,
                                "onStopTrackingTouch, mCurrentDegree == "
                                        + settings.currentDegree);

                        // Usually onProgressChanged has already stored the final value during the
                        // drag, so the else branch does the single deferred blur for it.
                        if (this.settings.currentDegree != progressValue) {
                            this.settings.seekBar
                                    .setProgress(progressValue);
                        } else {
                            Bitmap backgroundBlurBitmap =
                                    AsusUtils
                                            .blurBitmap(this.settings.backgroundBitmap, this.settings.currentDegree);
                            this.settings.previewView
                                    .setImageBitmap(backgroundBlurBitmap);
                        }
                    }
                });

        this.decreaseButton.setOnClickListener(new OnClickListener() {

            private AsusInCallBackgroundBlurDegreeSettings settings =
                    AsusInCallBackgroundBlurDegreeSettings.this;

            @Override
            public void onClick(View v) {
                // Stops at 0; setProgress calls onProgressChanged with fromUser false, which
                // stores the new degree and redraws the label and preview, e.g. 4 becomes 3.
                if (this.settings.currentDegree != 0) {
                    this.settings.seekBar
                            .setProgress(this.settings.currentDegree - 1);
                }
            }
        });

        this.increaseButton.setOnClickListener(new OnClickListener() {

            private AsusInCallBackgroundBlurDegreeSettings settings =
                    AsusInCallBackgroundBlurDegreeSettings.this;

            @Override
            public void onClick(View v) {
                // Stops at the seek bar's max; otherwise it goes up by one through the same
                // onProgressChanged path.
                int max = this.settings.seekBar.getMax();
                if (this.settings.currentDegree != max) {
                    this.settings.seekBar
                            .setProgress(this.settings.currentDegree + 1);
                }
            }
        });

        // Sets the label directly, because the listener was not called for the starting progress.
        String degreeString =
                this.getString(R.string.incall_background_blur_degree_title,
                        this.currentDegree);
        this.degreeText.setText(degreeString);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.asus_incall_background_blur_degree_settings_menu,
                menu);
        // Returning true makes the inflated menu, including the apply item, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.apply_menu_item:
                Log.trace(this, "onOptionsItemSelected: R.id.apply_menu_item");
                Intent intent = new Intent();
                // The caller reads the chosen degree back under the same key it used to pass the
                // starting one.
                intent.putExtra(EXTRA_BLUR_DEGREE, this.currentDegree);
                this.setResult(RESULT_OK, intent);
                this.finish();
                return true;
            case android.R.id.home:
                // Finishes without calling setResult, so the caller gets RESULT_CANCELED and the
                // unapplied degree is dropped.
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by the savedInstanceState branch of onCreate when the activity is recreated.
        outState.putInt(EXTRA_BLUR_DEGREE, this.currentDegree);
    }

}
