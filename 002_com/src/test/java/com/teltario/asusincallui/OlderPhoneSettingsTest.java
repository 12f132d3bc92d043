/*
 * Checks, on a phone whose first API level is before S, that opening the call settings while
 * notification permission is denied leaves the heads-up choice on. Once the permission is granted,
 * the settings screen must show its heads-up switch checked.
 */
package com.teltario.asusincallui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The call screen settings of a phone first shipped before Android 12, where heads-up is a switch:
 * its own surefire run, whose getprop says so (002_com/pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class OlderPhoneSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openingSettingsWithoutNotificationPermissionKeepsHeadsUpChoice() {
        // Waits for the application to start before AsusUtils.isFirstApiLevelS is read, since this
        // run expects it false.
        InCallHost.awaitApplicationStart();
        assertFalse(AsusUtils.isFirstApiLevelS);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The first opening, with the permission denied, must not turn the preference off.
        Robolectric.buildActivity(AsusInCallSettings.class).setup();
        assertTrue(new InCallPreferences(app).isHeadsUpNotificationEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FragmentActivity settings = Robolectric.buildActivity(AsusInCallSettings.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The switch is found by its preference key and must be checked, matching the stored
        // choice.
        assertTrue(((SwitchPreference) fragment.findPreference("asus_enable_heads_up_notification")).isChecked());
    }
}
