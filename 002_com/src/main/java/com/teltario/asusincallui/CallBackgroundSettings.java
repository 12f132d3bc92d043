/*
 * Lets the user choose the in-call background: the stock picture or a user picked one, a blur
 * degree, and a dark background option. Each choice is kept in the private "incallui" preferences.
 * onCreate inflates the preference XML and captures three preferences, onResume restores their
 * enabled state and summaries from the stored values, and the change and click callbacks write new
 * values back. Picking a picture runs as a chain of activity results: the gallery picker, then a
 * cropper if the picked file cannot be decoded. Each step writes to a fresh temporary file whose
 * name is held in mCurrentPhotoFile between launch and result. The blur degree is chosen on a
 * separate screen and comes back as a result extra.
 */
package com.teltario.asusincallui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;

public class CallBackgroundSettings extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    private static final String LOG_TAG = "[INCALL][CallBackgroundSettings]";
    private static final boolean DBG = true;

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell apart the
     * gallery pick (10), crop (11) and blur screen (200) results. They must stay distinct because
     * each branch there is a separate if.
     */
    private static final int REQUEST_CODE_PHOTO_PICKED_WITH_DATA = 10;
    private static final int REQUEST_CODE_PHOTO_CROP_WITH_DATA = 11;
    private static final int REQUEST_CODE_BLUR_DEGREE_ID = 200;

    private static final String BUTTON_SHOW_DARK_BACKGROUND_KEY = "button_show_dark_background_key";
    private static final String BUTTON_SELECT_CALL_BACKGROUND_SETTING_KEY = "select_call_background_setting_key";
    private static final String BUTTON_SET_BLURRED_CALL_BACKGROUND_KEY = "set_blurred_call_background_key";
    private static final String CALL_BACKGROUND_SETTINGS_CATEGORY_KEY = "call_background_settings_category_key";

    private CheckBoxPreference mButtonShowDarkBackground;
    private ListPreference mButtonSelectBackgroundSetting;
    private PreferenceScreen mButtonBlurBackgroundSetting;

    // current temp file name
    private String mCurrentPhotoFile = "";

    /**
     * Analytics events sent when the user chooses the stock background or a user defined one; both
     * share category and action and differ only in their label.
     */
    private GoogleAnalyticsString mGASetDefaultCallBackground = new GoogleAnalyticsString(
            "InCallUI Setting",
            "set call gackground photo",
            "Default",
            null);
    private GoogleAnalyticsString mGASetUserDefineCallBackground = new GoogleAnalyticsString(
            "InCallUI Setting",
            "set call gackground photo",
            "User Define",
            null);


    /**
     * Handles a new value for the dark background checkbox or the background list; returning true
     * lets the preference keep the new value itself.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        if (DBG) Log.d(LOG_TAG,"[onPreferenceChange]");

        if (preference == mButtonShowDarkBackground) {
            // Stores the checkbox state as 1 or 0. When it is on, the picture and blur choices are
            // disabled so they cannot be changed while it is set; the checkbox itself stays
            // enabled either way.
            int showDarkBackground  = mButtonShowDarkBackground.isChecked() ? 1:0;
            SharedPreferences sp = getSharedPreferences("incallui",MODE_PRIVATE);
            sp.edit().putInt("show_dark_background_option",showDarkBackground).apply();

            if(showDarkBackground != 0) {
                if (DBG) Log.d(LOG_TAG,"[onPreferenceChange] showDarkBackground = " + showDarkBackground);
                mButtonShowDarkBackground.setEnabled(true);
                mButtonBlurBackgroundSetting.setEnabled(false);
                mButtonSelectBackgroundSetting.setEnabled(false);
            }else {
                if (DBG) Log.d(LOG_TAG,"[onPreferenceChange] showDarkBackground = " + showDarkBackground);
                mButtonShowDarkBackground.setEnabled(true);
                mButtonBlurBackgroundSetting.setEnabled(true);
                mButtonSelectBackgroundSetting.setEnabled(true);
            }

        }else if (preference == mButtonSelectBackgroundSetting) {
            if (DBG) Log.d(LOG_TAG,"[onPreferenceChange] mButtonSelectBackgroundSetting");
            // The list values are numeric strings; index 1 is the user defined picture and any
            // other value counts as the stock background.
            int mSelectBackgroundSettingIndex = Integer.parseInt((String)objValue);

            if (mSelectBackgroundSettingIndex == 1)
            {
                // user define
                try {
						GoogleAnalyticsTracker.getInstance(
                        getApplicationContext()).uploadGoogleEventToServiceReport(mGASetUserDefineCallBackground);
                        // Only launches the picker; a successful pick stores index 1 later in
                        // onActivityResult, once the picked image decodes.
                        startPickFromGalleryActivity();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                GoogleAnalyticsTracker.getInstance(getApplicationContext()).uploadGoogleEventToServiceReport(
                	mGASetDefaultCallBackground);
                if (DBG) Log.d(LOG_TAG,"[onPreferenceChange] mButtonSelectBackgroundSetting: mSelectBackgroundSettingIndex="
                     +mSelectBackgroundSettingIndex);

            }
            // The choice is recorded only while a previously saved cover file still exists on
            // disk. For example, choosing index 0 with no saved cover path leaves
            // "select_incall_background_setting" and the summary untouched.
            SharedPreferences sp = getSharedPreferences("incallui",MODE_PRIVATE);
            String defaultCoverPath = sp.getString("incall_background_selected_cover_path", null);
            if(defaultCoverPath != null && !defaultCoverPath.isEmpty()) {
                File imgFile = new File(defaultCoverPath);
                if(imgFile.exists()) {
                    sp.edit().putInt(
                         "select_incall_background_setting",mSelectBackgroundSettingIndex).apply();
                    updateSelectInCallBackgroundSummary(mSelectBackgroundSettingIndex);
                }
            }
        }

        return true;
    }

    /**
     * The dark background checkbox is saved and the other choices toggled exactly as in
     * onPreferenceChange. The blur entry opens BlurDegreeScreen for a result. Both return true to
     * mark the tap as handled; any other preference returns false.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (DBG) Log.d(LOG_TAG,"[onPreferenceTreeClick]");
        boolean ret = false;
        if (preference == mButtonShowDarkBackground) {
            int showDarkBackground  = mButtonShowDarkBackground.isChecked() ? 1:0;
            SharedPreferences sp = getSharedPreferences("incallui",MODE_PRIVATE);
            sp.edit().putInt("show_dark_background_option",showDarkBackground).apply();
            ret = true;

            if(showDarkBackground != 0) {
                if (DBG) Log.d(LOG_TAG,"[onPreferenceTreeClick] showDarkBackground = " + showDarkBackground);
                mButtonShowDarkBackground.setEnabled(true);
                mButtonBlurBackgroundSetting.setEnabled(false);
                mButtonSelectBackgroundSetting.setEnabled(false);
            }else {
                if (DBG) Log.d(LOG_TAG,"[onPreferenceTreeClick] showDarkBackground = " + showDarkBackground);
                mButtonShowDarkBackground.setEnabled(true);
                mButtonBlurBackgroundSetting.setEnabled(true);
                mButtonSelectBackgroundSetting.setEnabled(true);
            }
        } else if (preference == mButtonBlurBackgroundSetting) {
            // The chosen degree comes back through onActivityResult under
            // REQUEST_CODE_BLUR_DEGREE_ID.
            Intent i = new Intent(CallBackgroundSettings.this, BlurDegreeScreen.class);
            startActivityForResult(i,REQUEST_CODE_BLUR_DEGREE_ID);
            ret = true;
        }

        return ret;
}

    /**
     * Completes the three flows started from this screen. A pick or crop whose output file decodes
     * stores index 1, refreshes the summary and saves that file's path. A failed decode instead
     * crops the URI the picker returned, which re-enters here with the crop request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DBG) Log.d(LOG_TAG,"onActivityResult: requestCode: " + requestCode +
                ", resultCode: " + resultCode + ", data: " + data);

        if (requestCode == REQUEST_CODE_PHOTO_PICKED_WITH_DATA) {
            // An empty mCurrentPhotoFile means no pick was started by this instance, so there is
            // no output file to look for.
            if (resultCode != RESULT_OK || mCurrentPhotoFile.isEmpty()) {
                Log.d(LOG_TAG,"onActivityResult: picture selection failed: resultCode="
                        + resultCode + " mCurrentPhotoFile=" + mCurrentPhotoFile);
                return;
            }

            // The path is derived from the temp name set in startPickFromGalleryActivity. Decoding
            // it checks both that the picker wrote a file there and that it is a readable image.
            String path = BlurDegreeUtils.pathForCroppedPhoto(CallBackgroundSettings.this,
                    mCurrentPhotoFile);

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        if (uri != null) {
                            // doCropPhotoOther replaces mCurrentPhotoFile, so the crop result is
                            // looked for in a new file rather than this one.
                            doCropPhotoOther(uri);
                        } else {
                            Log.d(LOG_TAG,"uri is null");
                        }
                    } catch (NullPointerException e) {
                        Log.d(LOG_TAG,"data.getData() is null");
                    }
                } else {
                    Log.d(LOG_TAG,"data is null");
                }
                Log.d(LOG_TAG,"The app did not save file at path");
            } else {
                // Switch to the user defined background and remember its path
                SharedPreferences sp = getSharedPreferences("incallui",MODE_PRIVATE);
                // The bitmap is used only as a check. The saved path lets onPreferenceChange later
                // find an existing cover file before it records a list choice.
                int mSelectBackgroundSettingIndex = 1;
                sp.edit().putInt("select_incall_background_setting", mSelectBackgroundSettingIndex).apply();
                updateSelectInCallBackgroundSummary(mSelectBackgroundSettingIndex);
                sp.edit().putString("incall_background_selected_cover_path", path).apply();
            }
        }

        // Unlike the pick branch, resultCode is not checked here; whether the crop worked is
        // judged only by whether its output file decodes.
        if (requestCode == REQUEST_CODE_PHOTO_CROP_WITH_DATA) {
            if (mCurrentPhotoFile.isEmpty()) {
                Log.d(LOG_TAG,"onActivityResult: No current photo file! "
                        + "mCurrentPhotoFile is null or empty");
                return;
            }

            String path = BlurDegreeUtils.pathForCroppedPhoto(CallBackgroundSettings.this,
                    mCurrentPhotoFile);

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (DBG) Log.d(LOG_TAG,"cropped image path: " + path);
            if (bitmap == null) {
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        if (uri != null) {
                            // Same fallback as the pick branch: crop the returned URI into another
                            // new temp file.
                            doCropPhotoOther(uri);
                        } else {
                            Log.d(LOG_TAG,"uri is null");
                        }
                    } catch (NullPointerException e) {
                        Log.d(LOG_TAG,"data.getData() is null");
                    }
                } else {
                    Log.d(LOG_TAG,"data is null");
                }
                Log.d(LOG_TAG,"The app did not save file at path");
            } else {
                // Switch to the user defined background and remember its path
                SharedPreferences sp = getSharedPreferences("incallui",MODE_PRIVATE);
                int mSelectBackgroundSettingIndex = 1;
                sp.edit().putInt("select_incall_background_setting", mSelectBackgroundSettingIndex).apply();
                updateSelectInCallBackgroundSummary(mSelectBackgroundSettingIndex);
                sp.edit().putString("incall_background_selected_cover_path", path).apply();
            }
        }
        // With no result intent, data.getIntExtra throws NullPointerException and the degree is
        // read from the stored preference instead, defaulting to 0. Either way only the summary is
        // refreshed here, not the stored value.
        if (requestCode == REQUEST_CODE_BLUR_DEGREE_ID){
            int mSelectBlurSettingIndex = 0;
            try {
                mSelectBlurSettingIndex = data.getIntExtra("blurDegree", 0);
            } catch (NullPointerException e){
                SharedPreferences sp = getSharedPreferences("incallui",MODE_PRIVATE);
                mSelectBlurSettingIndex = sp.getInt("select_incall_background_blur_degree", 0);
            }
            if (DBG) Log.d(LOG_TAG,"[CallBlurSetting] mSelectBlurSettingIndex = " + mSelectBlurSettingIndex);
            updateSelectInCallBlurSummary(mSelectBlurSettingIndex);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DBG) Log.d(LOG_TAG,"onCreate()");
        super.onCreate(savedInstanceState);

        PreferenceScreen prefSet = getPreferenceScreen();
        if (prefSet != null) {
            // Clears any preferences already on the screen so that inflating the XML does not add
            // them twice.
            prefSet.removeAll();
        }

        addPreferencesFromResource(R.xml.asus_call_background_setting);

        prefSet = getPreferenceScreen();
        // These keys must match the XML. findPreference returns null for a missing key, which the
        // null checks in onResume guard. A different preference type in the XML makes these casts
        // throw ClassCastException.
        mButtonShowDarkBackground =
                (CheckBoxPreference) findPreference(BUTTON_SHOW_DARK_BACKGROUND_KEY);
        mButtonSelectBackgroundSetting =
                (ListPreference) findPreference(BUTTON_SELECT_CALL_BACKGROUND_SETTING_KEY);
        mButtonBlurBackgroundSetting =
                (PreferenceScreen) findPreference(BUTTON_SET_BLURRED_CALL_BACKGROUND_KEY);

    }

    /**
     * Restores the screen from stored values each time it is shown, including on return from the
     * picker, cropper or blur screen.
     */
    @Override
    protected void onResume() {
        if (DBG) Log.d(LOG_TAG,"onResume()");
        super.onResume();

        if (mButtonShowDarkBackground != null) {
            // The enabled state here is read from the "incallui" preference
            // "show_dark_background_option", with 0 (off) when unset. Dark background on disables
            // both the picture and the blur choices.
            int showDarkBackground = getSharedPreferences("incallui",MODE_PRIVATE).getInt("show_dark_background_option", 0);

            if(showDarkBackground != 0) {
                mButtonBlurBackgroundSetting.setEnabled(false);
                mButtonSelectBackgroundSetting.setEnabled(false);
            }else {
                mButtonBlurBackgroundSetting.setEnabled(true);
                mButtonSelectBackgroundSetting.setEnabled(true);
            }
        }

        // The list is wired up only when its feature bool resource is true; otherwise it gets no
        // change listener and keeps its XML state.
        if (mButtonSelectBackgroundSetting != null && getResources().getBoolean(
                R.bool.select_call_background_setting)) {
            mButtonSelectBackgroundSetting.setOnPreferenceChangeListener(this);
            SharedPreferences sp = getSharedPreferences("incallui",MODE_PRIVATE);
            // The stored index defaults to 0, the stock background, and indexes the entries array
            // directly. For example, 1 shows the second entry's text as the summary; an index past
            // the array's end throws here.
            int setIndex =  sp.getInt("select_incall_background_setting", 0);
            String setSummary[] = getResources().getStringArray(R.array.select_call_background_setting_entries);
            mButtonSelectBackgroundSetting.setValueIndex(setIndex);
            mButtonSelectBackgroundSetting.setSummary(setSummary[setIndex]);
            if (DBG) Log.d(LOG_TAG,"[onResume] setValueIndex=" + setIndex + " setSummary=" + setSummary[setIndex]);
        }

        if (mButtonBlurBackgroundSetting != null && getResources().getBoolean(
                R.bool.blur_call_background_setting)) {
            mButtonBlurBackgroundSetting.setOnPreferenceChangeListener(this);
            SharedPreferences sp = getSharedPreferences("incallui",MODE_PRIVATE);
            // The blur degree defaults to 4 when unset. The summary formatted here only feeds the
            // log, since updateSelectInCallBlurSummary formats and sets the same string.
            int setIndex =  sp.getInt("select_incall_background_blur_degree", 4);
            String setSummary =getResources().getString(R.string.set_blurred_call_background_summary);
            setSummary = String.format(setSummary, setIndex);
            updateSelectInCallBlurSummary(setIndex);
            if (DBG) Log.d(LOG_TAG,"[onResume] setBlurIndex=" + setIndex + " setSummary=" + setSummary);
        }

        // Removes the dark background checkbox from its category on every resume, after the stored
        // option has already been applied above. The field keeps its reference, so the enable and
        // disable code still runs on it.
        if (mButtonShowDarkBackground != null) {
            PreferenceCategory mPreferenceCategory = (PreferenceCategory) findPreference(
                    CALL_BACKGROUND_SETTINGS_CATEGORY_KEY);
            mPreferenceCategory.removePreference(mButtonShowDarkBackground);
        }


    }

    /**
     * A new temp name is made before launching so that onActivityResult can find the picker's
     * output. If the intent is null, nothing launches but the new name stays set.
     */
    private void startPickFromGalleryActivity() {
        // Set the temporary file where the photo picker will save the high resolution picture
        mCurrentPhotoFile = BlurDegreeUtils.generateTempPhotoFileName();

        // Create intent to spawn the photo picker
        Intent intent = BlurDegreeUtils.getPhotoPickIntent(CallBackgroundSettings.this,
                mCurrentPhotoFile);

        Log.d(LOG_TAG,"[startPickFromGalleryActivity] startActivityForResult: mCurrentPhotoFile="
                + mCurrentPhotoFile);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_PHOTO_PICKED_WITH_DATA);
        }
    }

    /**
     * Starts the cropper on the given URI, writing to a fresh temp file. Its name replaces
     * mCurrentPhotoFile, so the crop branch of onActivityResult decodes the cropped output rather
     * than the earlier pick file.
     */
    private void doCropPhotoOther(Uri uri) {

        // hold on to the current photo file as the temporary cropping result
        // will go here
        mCurrentPhotoFile = BlurDegreeUtils.generateTempPhotoFileName();
        String path = BlurDegreeUtils.pathForCroppedPhoto(CallBackgroundSettings.this,
                mCurrentPhotoFile);

        Intent intent = BlurDegreeUtils.getCropImageIntent(CallBackgroundSettings.this, uri, path);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_PHOTO_CROP_WITH_DATA);
        }
    }

    /**
     * Sets both the list value and the summary for the given index. Any exception, such as an
     * index past the entries array, is caught and only logged, leaving the list unchanged.
     */
    private void updateSelectInCallBackgroundSummary(int currentIndex) {
        try {
            String setSummary[] = getResources().getStringArray(R.array.select_call_background_setting_entries);

            if (mButtonSelectBackgroundSetting != null) {
                mButtonSelectBackgroundSetting.setValueIndex(currentIndex);
                mButtonSelectBackgroundSetting.setSummary(setSummary[currentIndex]);
                if (DBG) Log.d(LOG_TAG,"updateSelectInCallBackgroundSummary: current index => "
                        + currentIndex + " summary => " + setSummary[currentIndex]);
            } else {
                Log.d(LOG_TAG,"[updateSelectInCallBackgroundSummary] Error: mButtonSelectBackgroundSetting is null!");
            }
        } catch (Exception e) {
            Log.d(LOG_TAG,"[updateSelectInCallBackgroundSummary] 'SELECT_INCALL_BACKGROUND_SETTING' setting not found!");
        }
    }

    /**
     * Fills the blur summary template with the degree; for example, 4 puts 4 in the template's
     * placeholder. Resource or format errors are caught and only logged.
     */
    private void updateSelectInCallBlurSummary(int currentIndex) {
        if (DBG) Log.d(LOG_TAG,"[updateSelectInCallBlurSummary] ");
        try {
            if (mButtonBlurBackgroundSetting != null) {
                String setSummary = getResources().getString(R.string.set_blurred_call_background_summary);
                setSummary = String.format(setSummary, currentIndex);
                mButtonBlurBackgroundSetting.setSummary(setSummary);
                if (DBG) Log.d(LOG_TAG,"[updateSelectInCallBlurSummary] " + setSummary);
            } else {
                Log.d(LOG_TAG,"[updateSelectInCallBlurSummary] Error: mButtonSelectBlurSetting is null!");
            }
        } catch (Exception e) {
            Log.d(LOG_TAG,"[updateSelectInCallBlurSummary] 'SELECT_INCALL_BLUR_SETTING' setting not found!");
        }
    }

    /**
     * The action bar home button closes this screen; other items go to the superclass.
     */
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
