/*
 * Builds the in-call settings screen from an XML resource and wires its entries to activities and
 * stored preferences. onCreate drops the incoming-call animation switch unless the ZenUI layout
 * applies. It also keeps only one of two heads-up entries, chosen by whether the device first
 * shipped with API level S or later. Heads-up changes need the post-notifications permission:
 * without it, a click cancels a dialer notification and launches a permission request, and
 * permissionLauncher's callback then acts on the result. onStart refreshes the heads-up entry, and
 * the adapter highlights it unless the arguments turn highlighting off.
 */
package com.teltario.asusincallui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.asusincallui.ivr.AutoDisplayDialpadSettings;
import com.teltario.asusincallui.license.LicenseListActivity;
import com.teltario.asusincallui.util.PermissionsUtil;
import com.teltario.commonresx.AsusResxUtils;

public class AsusInCallSettingsFragment extends BasePreferenceFragment {
    private InCallPreferences preferences;
    private SwitchPreference headsUpSwitch;
    private Preference firstApiSHeadsUpPreference;
    private HighlightablePreferenceGroupAdapter highlightAdapter;
    /**
     * Defaults to true. When arguments exist, onCreateView replaces it with "need_highlight",
     * which is false if absent. The adapter receives its negation.
     */
    private Boolean needHighlight = true;

    /**
     * Registered as a field initialiser because registerForActivityResult must be called before
     * the fragment is created.
     */
    private ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Checks the actual permission state, not the result code, so any way of
                    // returning from the request is judged the same.
                    if (PermissionsUtil.hasPostNotificationsPermission(getContext())) {
                        if (AsusUtils.isFirstApiLevelS) {
                            Intent intent = new Intent(getContext(), IncomingCallDisplaySetting.class);
                            startActivity(intent);
                        } else {
                            headsUpSwitch.setChecked(preferences.isHeadsUpNotificationEnabled());
                            headsUpSwitch.setSummary("");
                        }
                    } else {
                        // On S-first devices the switch was removed from the screen, so only the
                        // older switch is reset.
                        if (!AsusUtils.isFirstApiLevelS) {
                            headsUpSwitch.setChecked(false);
                        }
                    }
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.asus_in_call_settings);

        preferences = new InCallPreferences(getContext());

        SwitchPreference incomingCallAnimation =
                (SwitchPreference) findPreference("asus_enable_incoming_call_animation");

        headsUpSwitch = (SwitchPreference) findPreference("asus_enable_heads_up_notification");
        firstApiSHeadsUpPreference = findPreference("asus_enable_heads_up_notification_for_first_api_s");

        // Removes the switch from the root screen, which here serves as the incoming-call style
        // group.
        if (!AsusUtils.shouldUseZenUiLayout(getContext())) {
            PreferenceGroup incomingCallStyleCategory =
                    (PreferenceGroup) getPreferenceScreen();
            incomingCallStyleCategory.removePreference(incomingCallAnimation);
        }

        // Only one of the two heads-up entries stays on screen.
        if (AsusUtils.isFirstApiLevelS) {
            getPreferenceScreen().removePreference(headsUpSwitch);
        } else {
            getPreferenceScreen().removePreference(firstApiSHeadsUpPreference);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        AsusResxUtils.setupFragmentView(this, view);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives false.
            needHighlight = bundle.getBoolean("need_highlight", false);
            Log.debugTagged("AsusInCallSettingsFragment", "mNeedHighLight = " + needHighlight);
        }
        return view;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Intent intent;
        // The keys lead to auto-display dialpad settings, S-style display settings, the heads-up
        // switch and the license list; any other key goes to the superclass.
        if ("asus_auto_display_dialpad_settings_entry".equals(preference.getKey())) {
            intent = new Intent(getContext(), AutoDisplayDialpadSettings.class);
        } else if ("asus_enable_heads_up_notification_for_first_api_s".equals(preference.getKey())) {
            if (PermissionsUtil.hasPostNotificationsPermission(getContext())) {
                intent = new Intent(getContext(), IncomingCallDisplaySetting.class);
            } else {
                closeNotification();

                intent = new Intent(getContext(), RequestPermissionActivity.class);
                intent.putExtra("permission_array",
                        new String[]{Manifest.permission.POST_NOTIFICATIONS});

                // Returns early because the launcher starts the activity and its callback handles
                // the outcome.
                permissionLauncher.launch(intent);
                return true;
            }
        } else if ("asus_enable_heads_up_notification".equals(preference.getKey())) {
            if (PermissionsUtil.hasPostNotificationsPermission(getContext())) {
                // Stores the switch's current checked state as the heads-up setting.
                preferences.setHeadsUpNotificationEnabled(headsUpSwitch.isChecked());
                return true;
            } else {
                closeNotification();
                // The switch is forced off until permission is granted; the callback then reloads
                // the stored value.
                headsUpSwitch.setChecked(false);

                intent = new Intent(getContext(), RequestPermissionActivity.class);
                intent.putExtra("permission_array",
                        new String[]{Manifest.permission.POST_NOTIFICATIONS});

                permissionLauncher.launch(intent);
                return true;
            }
        } else if ("open_source_license".equals(preference.getKey())) {
            intent = new Intent(getContext(), LicenseListActivity.class);
        } else {
            return super.onPreferenceTreeClick(preference);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        highlightPreferenceIfNeeded();
    }

    /**
     * Returns early while the fragment is detached, and skips highlighting until onCreateAdapter
     * has built the adapter.
     */
    private void highlightPreferenceIfNeeded() {
        if (!isAdded()) {
            return;
        }
        if (highlightAdapter != null) {
            highlightAdapter.requestHighlight(getView(), getListView());
        }
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen screen) {
        // Highlights whichever heads-up entry onCreate kept.
        highlightAdapter = new HighlightablePreferenceGroupAdapter(
                screen, AsusUtils.isFirstApiLevelS ? "asus_enable_heads_up_notification_for_first_api_s" : "asus_enable_heads_up_notification", !needHighlight);
        return highlightAdapter;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On S-first devices the summary shows heads-up or full screen; otherwise the switch
        // mirrors the stored value only while the permission is held.
        if (AsusUtils.isFirstApiLevelS && firstApiSHeadsUpPreference != null) {
            if (PermissionsUtil.hasPostNotificationsPermission(getContext())) {
                boolean enabled = preferences.isHeadsUpNotificationEnabled();
                firstApiSHeadsUpPreference.setSummary(enabled ? R.string.heads_up_notification : R.string.full_screen);
            } else {
                firstApiSHeadsUpPreference.setSummary(R.string.request_post_notifications_permission);
            }
        } else {
            if (PermissionsUtil.hasPostNotificationsPermission(getContext())) {
                headsUpSwitch.setChecked(preferences.isHeadsUpNotificationEnabled());
                headsUpSwitch.setSummary("");
            } else {
                headsUpSwitch.setChecked(false);
                headsUpSwitch.setSummary(R.string.request_post_notifications_permission);
            }
        }
    }

    private void closeNotification() {
        Log.debugTagged("AsusInCallSettingsFragment", "closeNotification");
        // With no context there is nothing to notify. The dialer notification is sent through the
        // application's executor.
        if (getContext() == null) {
            return;
        }
        // Runs on the application's executor, so notifyDialer runs there and not on the calling
        // thread.
        InCallApplication.Companion.getExecutor().execute(
                () -> cancelPostNotificationsPermissionNotification());
    }

    private void cancelPostNotificationsPermissionNotification() {
        CommunicateWithDialerHelper.notifyDialer(getContext(),
                "cancel_incall_post_notifications_permission_notification");
    }

}
