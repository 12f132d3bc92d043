/*
 * Builds a developer preference screen from R.xml.develop_settings and handles three of its keys:
 * a switch that enables or disables the MiniDialerActivity component, an item that opens
 * ContactsProviderTestActivity, and a list that stores a forced screen orientation. The preference
 * objects are looked up lazily by key, so they must not be touched before onCreatePreferences has
 * added the XML. Clicks arrive through onPreferenceTreeClick. Orientation changes arrive through
 * onPreferenceChange, which this fragment registers on the list in onViewCreated. Both handlers
 * write the new state and then refresh the shown check mark or summary.
 */
package com.teltario.asusincallui.develop

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import com.teltario.asusincallui.InCallPreferences
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.SettingBasePreferenceFragment
import com.teltario.asusincallui.R
import com.teltario.asusincallui.widget.ThemeListPreference
import com.teltario.asusincallui.widget.ThemePreference
import com.teltario.asusincallui.widget.ThemeSwitchPreference
import com.teltario.commonresx.AsusResxUtils

class SettingsFragment : SettingBasePreferenceFragment(), Preference.OnPreferenceChangeListener {

    /**
     * Null when activity is null; every read below goes through ?. and then yields null.
     */
    private val inCallPreferences by lazy {
        activity?.let { InCallPreferences(it.applicationContext) }
    }

    /**
     * Points at MiniDialerActivity inside this app; it is null while no context is attached, and
     * then the getter below reports false and the setter skips the package manager.
     */
    private val miniDialerComponentName by lazy {
        context?.let { ComponentName(it.applicationContext, MiniDialerActivity::class.java) }
    }

    /**
     * The nullable result of findPreference is cast to a non-null type, so a missing key or a
     * different preference class throws on first access.
     */
    private val enableMiniDialerPreference by lazy {
        val preference: Preference? = findPreference("enable_mini_dialer")
        preference as ThemeSwitchPreference
    }

    private val contactsProviderTestPreference by lazy {
        val preference: Preference? = findPreference("contacts_provider_test")
        preference as ThemePreference
    }

    private val forceScreenOrientation by lazy {
        val preference: Preference? = findPreference("force_screen_orientation")
        preference as ThemeListPreference
    }

    /**
     * Each value is what gets stored and matched. DEFAULT uses Int.MIN_VALUE, which lies outside
     * the three orientation constants listed here, and it is also the fallback when a list value
     * cannot be parsed.
     */
    enum class Orientation(val label: String, val value: Int) {
        DEFAULT("Default", Int.MIN_VALUE),
        LANDSCAPE("Landscape", SCREEN_ORIENTATION_LANDSCAPE),
        PORTRAIT("Portrait", SCREEN_ORIENTATION_PORTRAIT),
        SENSOR("Sensor", SCREEN_ORIENTATION_SENSOR),
    }

    private fun updateOrientationPreference() {
        val orientationValue = inCallPreferences?.getForceScreenOrientation()
        // A stored value that matches no entry, or a null from a missing inCallPreferences, yields
        // a null label and so clears the summary.
        val currentOrientation = Orientation.entries.find { it.value == orientationValue }
        forceScreenOrientation.setSummary(currentOrientation?.label)
    }

    /**
     * Reads and writes the real enabled state of the component rather than a stored preference.
     * COMPONENT_ENABLED_STATE_DEFAULT, returned when nothing has been set yet, counts as false
     * here.
     */
    private var isMiniDialerEnabled: Boolean
        get() {
            val componentName = miniDialerComponentName ?: return false
            return context?.packageManager?.getComponentEnabledSetting(componentName) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
        set(value) {
            val enableState = if (value) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
            // DONT_KILL_APP keeps this process running while the component setting changes.
            miniDialerComponentName?.let { componentName ->
                context?.packageManager?.setComponentEnabledSetting(
                    componentName,
                    enableState,
                    PackageManager.DONT_KILL_APP
                )
            }
            // Keeps the switch in step with the value that was written.
            enableMiniDialerPreference.setChecked(value)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = super.onCreateView(inflater, container, savedInstanceState).also {
        AsusResxUtils.setupFragmentView(this, it)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        addPreferencesFromResource(R.xml.develop_settings)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The initial check mark comes from the component state, not from saved preference data.
        enableMiniDialerPreference.setChecked(isMiniDialerEnabled)
        forceScreenOrientation.apply {
            setEntries(Orientation.entries.map { it.label }.toTypedArray())
            // Entry values are the Int values as text; for example, DEFAULT becomes "-2147483648".
            // That is why setValue below and onPreferenceChange use the same toString and
            // toIntOrNull round trip.
            setEntryValues(Orientation.entries.map { it.value.toString() }.toTypedArray())
            // When inCallPreferences is null this passes the string "null", which matches no entry
            // value.
            setValue(inCallPreferences?.getForceScreenOrientation().toString())
            setOnPreferenceChangeListener(this@SettingsFragment)
        }
        updateOrientationPreference()
    }

    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        when (preference?.getKey()) {
            enableMiniDialerPreference.getKey() -> {
                // Toggles from the live component state, not from the switch's own checked value;
                // the log then reads that state again after the write.
                isMiniDialerEnabled = !isMiniDialerEnabled
                Log.verbose(this, "enableMiniDialer=$isMiniDialerEnabled")
            }
            contactsProviderTestPreference.getKey() -> {
                startActivity(Intent(activity, ContactsProviderTestActivity::class.java))
            }
            else -> {
                // Other keys fall through to the base class and return its result; the handled
                // keys return true to mark the click as consumed.
                return super.onPreferenceTreeClick(preference)
            }
        }
        return true
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        when (preference.getKey()) {
            forceScreenOrientation.getKey() -> {
                inCallPreferences?.setForceScreenOrientation(
                    newValue.toString().toIntOrNull() ?: Int.MIN_VALUE
                )
                updateOrientationPreference()
                // Returning true lets the list accept and show the chosen value.
                return true
            }
            else -> return false
        }
    }
}
