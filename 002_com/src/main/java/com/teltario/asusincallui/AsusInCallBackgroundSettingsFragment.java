/*
 * Settings screen for the in-call background, with a checkbox that turns the background off, a
 * source list where "0" is the default image and "1" is a user image, and a blur-degree row that
 * opens a separate activity. Choosing "1" is never accepted directly: it starts a chain of
 * permission request (code 104), image picker (101), optional crop (103) and then
 * copyUserBackground, which stores "1" only after the image is copied. onActivityResult routes
 * each step by request code. The blur degree lives in the default SharedPreferences, read with a
 * default of 4, and updateBlurPreference keeps the blur row in step with the other two settings.
 */
package com.teltario.asusincallui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;

import com.teltario.themesdk.FileUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AsusInCallBackgroundSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Set in onCreate and used for the package manager, private files and permission checks.
     */
    private Context mContext;
    private CheckBoxPreference noBackgroundPref;
    private ListPreference sourcePref;
    /**
     * Used only as a clickable row; clicks reach onPreferenceClick, which opens the blur activity.
     */
    private PreferenceScreen blurDegreePref;
    /**
     * Default SharedPreferences of the app; besides the preference values it holds the blur degree
     * as an int that this fragment writes itself.
     */
    private SharedPreferences prefs;

    /**
     * The blur row is enabled only when both flags are false. For example, noBackground=false and
     * defaultBackbround=true disables it and shows the default-blur text. The stored-degree
     * summary is still written when only noBackground disables the row.
     */
    private void updateBlurPreference(boolean noBackground, boolean defaultBackbround) {
        boolean isDisable = noBackground || defaultBackbround;
        Log.info(this, "noBackground:" + noBackground + ", defaultBackbround:" + defaultBackbround);
        blurDegreePref.setEnabled(!isDisable);
        
        if (defaultBackbround){
        	blurDegreePref.setSummary(R.string.asus_in_call_background_settings_default_blur_degree);
        }			
        else
        {
        	// 4 is the same default that onPreferenceClick and the background loader use, so all
        	// three agree before any degree is saved.
        	int blurDegree = prefs.getInt("asus_in_call_background_blur_degree", 4);
        	String msg = getString(R.string.asus_in_call_background_blur_degree_summary, blurDegree);
            blurDegreePref.setSummary(msg);
        }
    }

    /**
     * Asks for one openable, local image; the result comes back as request code 101. If no
     * activity can handle the intent nothing happens, and the source list keeps its old value.
     */
    private void launchImagePicker() {
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        galleryIntent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        if (galleryIntent.resolveActivity(mContext.getPackageManager()) != null) {
            startActivityForResult(galleryIntent, 101);
        }
    }

    /**
     * Reads the stored list value, so inside onPreferenceChange it still reports the value from
     * before the change; a null value counts as not default.
     */
    private boolean isDefaultSource(){
    	boolean isDefault="0".equals(sourcePref.getValue());
    	return isDefault ;
    }
    
    /**
     * Copies the picked or cropped image into the private file, then sets the source to "1". The
     * value changes only after the whole copy, so a failed copy leaves the earlier choice shown.
     * The copy goes to a temporary file that replaces the private file only when complete, so on
     * open or write errors the earlier image is kept and the temporary file is deleted; any other
     * exception is only logged.
     */
    private void copyUserBackground(Uri uri) {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = mContext.getContentResolver().openInputStream(uri);
            // The copy goes to a separate name, so a partly written file never takes the place of
            // the image in use.
            outputStream = mContext.openFileOutput("AsusInCallBackground.tmp", Context.MODE_PRIVATE);  // opening file caused FileNotFoundException

            int length;
            byte[] buffer = new byte[1024];
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);  // writing output caused IOException
            }
            // Closed before the rename so the whole image is written out when it is moved; the
            // finally block closes both again quietly for paths that leave early.
            inputStream.close();
            outputStream.close();
            // renameTo only reports failure by returning false, so it is turned into an
            // IOException to reach the clean-up that deletes the temporary file.
            if (!mContext.getFileStreamPath("AsusInCallBackground.tmp").renameTo(mContext.getFileStreamPath("AsusInCallBackground"))) {
                throw new IOException("AsusInCallBackground");
            }
            // ListPreference.setValue stores the value without calling onPreferenceChange, so this
            // does not start the picker flow again.
            sourcePref.setValue("1");
            CharSequence name=sourcePref.getEntry();
            sourcePref.setSummary(name);
            updateBlurPreference(noBackgroundPref.isChecked(), isDefaultSource());
        } catch (FileNotFoundException e) {
            Log.debug(this, "onActivityResult: FileNotFoundException, e == " + e.getLocalizedMessage());
            e.printStackTrace();
            mContext.deleteFile("AsusInCallBackground.tmp");
        } catch (IOException e) {
            Log.debug(this, "onActivityResult: IOException, e == " + e.getLocalizedMessage());
            e.printStackTrace();
            mContext.deleteFile("AsusInCallBackground.tmp");
        }catch (Exception e){
        	Log.info(this, "other exception:" + e.toString());
        } finally {
            FileUtils.closeQuietly(inputStream);
            FileUtils.closeQuietly(outputStream);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri;

        Log.debug(this, "onActivityResult: requestCode == " + requestCode);

        switch (requestCode) {
        case 101:
            Log.debug(this, "onActivityResult: REQUEST_CODE_GET_IMAGE, resultCode == " + resultCode);

            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // The screen size in pixels sets both the crop ratio and the output size; a 1080x1920
            // display gives aspect 1080:1920 and a 1080x1920 result that fits the screen.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // If no crop activity resolves, the picked image is copied uncropped.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setData(data.getData());
            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("aspectX", width);
            intent.putExtra("aspectY", height);
            intent.putExtra("outputX", width);
            intent.putExtra("outputY", height);
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                startActivityForResult(intent, 103);
            } else {
                copyUserBackground(data.getData());
            }
            break;
        case 102:
            Log.debug(this, "onActivityResult: REQUEST_CODE_SET_BLUR_DEGREE, resultCode == " + resultCode);

            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // Only a result that carries the degree extra updates the stored value and the
            // summary.
            if (!data.hasExtra("com.teltario.asusincallui.AsusInCallBackgroundBlurDegreeSettings.EXTRA_BLUR_DEGREE")) {
                return;
            }
            Bundle bundle = data.getExtras();
            int newBlurDegree = bundle.getInt("com.teltario.asusincallui.AsusInCallBackgroundBlurDegreeSettings.EXTRA_BLUR_DEGREE");

            SharedPreferences.Editor ed;
            ed = prefs.edit();
            ed.putInt("asus_in_call_background_blur_degree", newBlurDegree);
            // apply writes to disk in the background, but the new value is visible at once to
            // later getInt calls.
            ed.apply();

            String msg = getString(R.string.asus_in_call_background_blur_degree_summary, newBlurDegree);
            blurDegreePref.setSummary(msg);

            break;
        case 103:
            Log.debug(this, "onActivityResult: REQUEST_CROP_COVER, resultCode == " + resultCode);

            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            uri = data.getData();
            copyUserBackground(uri);
            break;
        case 104:
            Log.debug(this, "onActivityResult: REQUEST_STORAGE_PERMISSION, resultCode == " + resultCode);

            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // A RESULT_OK from the permission activity is not taken as proof, so the grant is
            // checked again before the picker opens.
            int readPermissionCheck = mContext.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readPermissionCheck == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * All three preferences must be looked up before updateBlurPreference runs, because it uses
     * them. The source summary starts as the entry text of the stored value.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this.getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        addPreferencesFromResource(R.xml.asus_in_call_background_settings);

        noBackgroundPref = (CheckBoxPreference) findPreference("asus_in_call_background_no_background");
        noBackgroundPref.setOnPreferenceChangeListener(this);

        sourcePref = (ListPreference) findPreference("asus_in_call_background_source");
        CharSequence name=sourcePref.getEntry();
        sourcePref.setSummary(name);
        sourcePref.setOnPreferenceChangeListener(this);

        blurDegreePref = (PreferenceScreen) findPreference("asus_in_call_background_blur_degree");
        blurDegreePref.setOnPreferenceClickListener(this);

        updateBlurPreference(noBackgroundPref.isChecked(),isDefaultSource());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean handled = true;
        final String key = preference.getKey();

        if (key.contentEquals("asus_in_call_background_no_background")) {
            Log.debug(this, "onPreferenceChange: PREF_NO_BACKGROUND, newValue=" + newValue);
            // The checkbox does not hold the new state yet, so newValue is passed on instead of
            // isChecked().
            updateBlurPreference((Boolean) newValue, isDefaultSource());
        }

        if (key.contentEquals("asus_in_call_background_source")) {
            String newValueString = newValue.toString();

            Log.debug(this, "onPreferenceChange: PREF_SOURCE, newValueString == " + newValueString);

            if (newValueString.contentEquals("0")) {  // Default background is selected
                Log.debug(this, "onPreferenceChange: PREF_SOURCE, SOURCE_DEFAULT");
                // clean the user selected background.
                mContext.deleteFile("AsusInCallBackground");
                sourcePref.setSummary(R.string.asus_in_call_background_settings_source_summary_default);
                // true is passed directly because getValue still returns the old source until this
                // method returns true.
                updateBlurPreference(noBackgroundPref.isChecked(), true);
            } else if (newValueString.contentEquals("1")) {  // Custom background is selected
                int readPermissionCheck;
                Log.debug(this, "onPreferenceChange: PREF_SOURCE, SOURCE_USER_SELECTED");

                // Check if permission is already acquired.
                readPermissionCheck = mContext.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                Log.debug(this, "READ_EXTERNAL_STORAGE permissionCheck == "+ readPermissionCheck);
                if (readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                    String permissionArray[] = {
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    };

                    // Permission is requested through a separate activity that receives the
                    // permission list as an extra; its result returns as code 104 and opens the
                    // picker.
                    final Intent intent = new Intent(mContext, RequestPermissionActivity.class);
                    intent.putExtra("permission_array", permissionArray);
                    startActivityForResult(intent, 104);

                    // User selected background is not changed now until user grant storage permission later.
                    handled = false;
                } else {
                    launchImagePicker();

                    // User selected background is not changed now until user select a new one later.
                    handled = false;
                }
            } else {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = false;
        final String key = preference.getKey();

        if (key.contentEquals("asus_in_call_background_blur_degree")) {
            handled = true;

            Intent intent = new Intent(mContext, AsusInCallBackgroundBlurDegreeSettings.class);
            int blurDegree = prefs.getInt("asus_in_call_background_blur_degree", 4);
            intent.putExtra("com.teltario.asusincallui.AsusInCallBackgroundBlurDegreeSettings.EXTRA_BLUR_DEGREE", blurDegree);

            if (sourcePref.getValue().contentEquals("1"))
                intent.putExtra("com.teltario.asusincallui.AsusInCallBackgroundBlurDegreeSettings.EXTRA_USER_SELECTED_BACKGROUND_FILE_NAME", "AsusInCallBackground");
            startActivityForResult(intent, 102);
        }

        return handled;
    }
}
