/*
 * Opens the settings screens under Robolectric and reads their visible texts through
 * InCallHost.texts. It checks that what a screen writes is what InCallPreferences reads, and that
 * the app's content provider reports and accepts the same settings. setUp waits for the
 * application to start, grants notification permission and sets the reported device memory. open
 * builds and sets up an activity, then drains the main looper before views are read. Only the
 * dialpad test builds an InCallHost, because the copy to the dialer goes through it, and that test
 * closes the host itself.
 */
package com.teltario.asusincallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.teltario.asusincallui.develop.SettingsActivity;
import com.teltario.asusincallui.ivr.AutoDisplayDialpadSettings;
import com.teltario.asusincallui.ivr.IvrNumberListActivity;
import com.teltario.asusincallui.license.LicenseListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.Arrays;

/** The settings screens, the settings they write as the in-call code reads them, the dialer's provider. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the settings back after a screen changes them; every check of a written value goes
     * through this object.
     */
    private final InCallPreferences preferences = new InCallPreferences(app);

    @Before
    public void setUp() {
        // Waits for the application to start before a screen opens.
        InCallHost.awaitApplicationStart();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Total memory is 4L << 30 = 4294967296 bytes, 4 GiB, for every screen opened here.
        memory.totalMem = 4L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    /**
     * Points the intent at the screen class, runs the activity through setup (create, start,
     * resume, visible) and drains the main looper, so posted work is done before views are read.
     */
    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent.setClass(
                RuntimeEnvironment.getApplication(), screen)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Joins every text of the opened screen with "|" into one string that assertShows can search;
     * the same string serves as the failure message.
     */
    private static String texts(Class<? extends Activity> screen, Intent intent) {
        return String.join("|", InCallHost.texts(open(screen, intent)));
    }

    /**
     * Passes only if each expected text is a substring of the joined texts; with no expected texts
     * it always passes.
     */
    private static void assertShows(String texts, String... expected) {
        for (String text : expected) {
            assertTrue(texts, texts.contains(text));
        }
    }

    @Test
    public void eachScreenOpensWithItsItems() throws Exception {
        assertShows(texts(AsusInCallSettings.class, new Intent()), "Incoming call and call screen",
                "Incoming call display",
                "Show dialpad automatically", "Open source licences");
        assertShows(texts(IncomingCallDisplaySetting.class, new Intent()), "Incoming call display",
                "Heads-up notification", "Full screen");
        assertShows(texts(AutoDisplayDialpadSettings.class, new Intent()), "Show dialpad automatically",
                "Manage IVR numbers");
        assertShows(texts(IvrNumberListActivity.class, new Intent()), "Manage IVR numbers");
        assertShows(texts(LicenseListActivity.class, new Intent()), "Open source licences");
        // The developer screen shows its items only when opened with the extra Im=Developer;
        // without it, it finishes at once.
        assertShows(texts(SettingsActivity.class, new Intent().putExtra("Im", "Developer")),
                "Contacts provider test", "Force screen orientation");
        assertTrue(open(SettingsActivity.class, new Intent()).isFinishing());
        assertShows(texts(CallingScreenFeaturesSetting.class, new Intent()), "Call background",
                "Proximity sensor", "About");
        assertShows(texts(CallBackgroundSettings.class, new Intent()), "Background picture", "Blur degree: 4");
        assertShows(texts(BlurDegreeScreen.class, new Intent()), "Blur degree");
        // The background settings fragment is a framework fragment, so it goes into a plain
        // Activity through getFragmentManager and is committed at once.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content,
                new AsusInCallBackgroundSettingsFragment()).commitNow();
        ShadowLooper.idleMainLooper();
        assertShows(String.join("|", InCallHost.texts(host)), "No background", "Blur degree");
        // i % 100 is the column, so every row is black in columns 0 to 49 and white in columns 50
        // to 99.
        int[] halves = new int[100 * 100];
        for (int i = 0; i < halves.length; i++) {
            halves[i] = i % 100 < 50 ? Color.BLACK : Color.WHITE;
        }
        try (OutputStream out = app.openFileOutput("AsusInCallBackground", 0)) {
            Bitmap.createBitmap(halves, 100, 100, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The blur screen gets the picture's file name by extra and opens at blur degree 4.
        Activity blur = open(AsusInCallBackgroundBlurDegreeSettings.class, new Intent().putExtra(
                AsusInCallBackgroundBlurDegreeSettings.EXTRA_USER_SELECTED_BACKGROUND_FILE_NAME,
                "AsusInCallBackground"));
        assertEquals("Blur degree: 4",
                ((TextView) blur.findViewById(R.id.degree_text_view)).getText().toString());
        // The preview is the picture blurred by degree 4: grey at the edge, black far from it.
        Bitmap preview = ((BitmapDrawable) ((ImageView) blur.findViewById(R.id.preview_view))
                .getDrawable()).getBitmap();
        // The test expects (0, 50) to stay pure black, out of the blur's reach. The pixel at (49,
        // 50), next to the white half, must be a grey with red strictly between 0 and 255.
        assertEquals(Color.BLACK, preview.getPixel(0, 50));
        int edge = Color.red(preview.getPixel(49, 50));
        assertTrue(String.valueOf(edge), edge > 0 && edge < 255);
        TextView about = open(PhoneAbout.class, new Intent())
                .findViewById(R.id.attribution_notice_content_textview);
        assertEquals("https://developer.android.com/jetpack/androidx", about.getUrls()[0].getURL());
        // Finishes as soon as it is set up.
        Activity transparent = open(TransparentActivity.class, new Intent());
        assertTrue(transparent.isFinishing());
        // POST_NOTIFICATIONS was granted in setUp, so of the two permissions passed, only
        // READ_MEDIA_IMAGES is requested.
        Activity request = open(RequestPermissionActivity.class, new Intent().putExtra("permission_array",
                new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES}));
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES), Arrays.asList(
                shadowOf(request).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void genericDialogShowsItsContent() {
        // The content extra becomes the message of the alert dialog the screen shows.
        open(GenericDialog.class, new Intent().putExtra("content", "SIM card changed"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("SIM card changed",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void incomingCallDisplayChoiceIsWhatHeadsUpReads() {
        Activity screen = open(IncomingCallDisplaySetting.class, new Intent());
        // Choosing full screen stores heads-up as off.
        screen.findViewById(R.id.fullscreen).performClick();
        assertFalse(preferences.isHeadsUpNotificationEnabled());
        // The call screen settings' row (a phone first shipped with Android 12) shows the choice.
        FragmentActivity settings = (FragmentActivity) open(AsusInCallSettings.class, new Intent());
        // The preference fragment sits in content_frame; the row's summary names the current
        // choice, here the full-screen label.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(app.getString(R.string.full_screen), fragment.findPreference(
                "asus_enable_heads_up_notification_for_first_api_s").getSummary().toString());
        // Choosing the floating option turns heads-up back on.
        screen.findViewById(R.id.floatscreen).performClick();
        assertTrue(preferences.isHeadsUpNotificationEnabled());
    }

    @Test
    public void proximitySwitchIsWhatProximitySensorReads() {
        PreferenceActivity screen = (PreferenceActivity) open(CallingScreenFeaturesSetting.class, new Intent());
        android.preference.Preference proximity = screen.findPreference("button_proximity_key");
        // The change listener is called directly with false, as a toggle would call it, and the
        // value must reach InCallPreferences.
        proximity.getOnPreferenceChangeListener().onPreferenceChange(proximity, false);
        assertFalse(preferences.isProximitySensorEnabled());
    }

    @Test
    public void autoDisplayDialpadSwitchIsWhatDialpadReadsAndIsCopiedToDialer() throws Exception {
        // Built here so the dialer side exists to receive the copied setting; it is closed at the
        // end of the test.
        InCallHost host = new InCallHost();
        FragmentActivity screen = (FragmentActivity) open(AutoDisplayDialpadSettings.class, new Intent());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A click turns the switch off, as the following read shows.
        fragment.findPreference("asus_auto_display_dialpad").performClick();
        assertFalse(preferences.isAutoDisplayDialpad());
        // The copy reaches the dialer asynchronously. The loop waits up to 100 rounds of 20 ms (2
        // s), idling the main looper each round, until the dialer holds false.
        for (int i = 0; i < 100 && !Boolean.FALSE.equals(host.dialer.settings.get("asus_auto_display_dialpad")); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(false, host.dialer.settings.get("asus_auto_display_dialpad"));
        host.close();
    }

    @Test
    public void providerAnswersHeadsUpAndTakesAutoDisplayDialpad() {
        // Registers the provider under its authority so the content resolver routes the base URI
        // to it.
        Robolectric.setupContentProvider(AsusIncallProvider.class, "com.teltario.asusincallui.asusincallprovider");
        Uri base = Uri.parse("content://com.teltario.asusincallui.asusincallprovider");
        // With heads-up off, the boot-completed query must return a row whose
        // asus_enable_heads_up_notification column is 0.
        preferences.setHeadsUpNotificationEnabled(false);
        try (Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(base,
                "action_notify_incall_boot_completed"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(cursor.getColumnIndex("asus_enable_heads_up_notification")));
        }
        // An update on the base URI with asus_auto_display_dialpad false must turn that preference
        // off.
        ContentValues values = new ContentValues();
        values.put("asus_auto_display_dialpad", false);
        app.getContentResolver().update(base, values, null, null);
        assertFalse(preferences.isAutoDisplayDialpad());
    }
}
