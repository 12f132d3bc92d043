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
     * Null when C0() returns null; every read below goes through ?. and then yields null.
     */
    private val inCallPreferences by lazy {
        C0()?.let { InCallPreferences(it.applicationContext) }
    }

    private val miniDialerComponentName by lazy {
        J0()?.let { ComponentName(it.applicationContext, MiniDialerActivity::class.java) }
    }

    private val enableMiniDialerPreference by lazy {
        val preference: Preference? = D("enable_mini_dialer")
        preference as ThemeSwitchPreference
    }

    private val contactsProviderTestPreference by lazy {
        val preference: Preference? = D("contacts_provider_test")
        preference as ThemePreference
    }

    private val forceScreenOrientation by lazy {
        val preference: Preference? = D("force_screen_orientation")
        preference as ThemeListPreference
    }

    /**
     * DEFAULT's Int.MIN_VALUE is also what an unparsable new value is stored as, so such input
     * reads back as DEFAULT.
     */
    enum class Orientation(val label: String, val value: Int) {
        DEFAULT("Default", Int.MIN_VALUE),
        LANDSCAPE("Landscape", SCREEN_ORIENTATION_LANDSCAPE),
        PORTRAIT("Portrait", SCREEN_ORIENTATION_PORTRAIT),
        SENSOR("Sensor", SCREEN_ORIENTATION_SENSOR),
    }

    private fun updateOrientationPreference() {
        val orientationValue = inCallPreferences?.getForceScreenOrientation()
        // A stored value matching no entry, or a null inCallPreferences, passes a null label.
        val currentOrientation = Orientation.entries.find { it.value == orientationValue }
        forceScreenOrientation.w0(currentOrientation?.label)
    }

    private var isMiniDialerEnabled: Boolean
        get() {
            // Without a component name the mini dialer reports as disabled.
            val componentName = miniDialerComponentName ?: return false
            return J0()?.packageManager?.getComponentEnabledSetting(componentName) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
        set(value) {
            val enableState = if (value) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
            // DONT_KILL_APP keeps this app's process alive while the component state changes.
            miniDialerComponentName?.let { componentName ->
                J0()?.packageManager?.setComponentEnabledSetting(
                    componentName,
                    enableState,
                    PackageManager.DONT_KILL_APP
                )
            }
            // The switch takes the requested value even when the component call was skipped.
            enableMiniDialerPreference.G0(value)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = super.onCreateView(inflater, container, savedInstanceState).also {
        AsusResxUtils.m(this, it)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        g3(R.xml.develop_settings)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The switch is reset from the component's real state every time the view is created.
        enableMiniDialerPreference.G0(isMiniDialerEnabled)
        forceScreenOrientation.apply {
            // Labels and values come from the same enum order, so index i pairs them, e.g.
            // "Default" with "-2147483648".
            U0(Orientation.entries.map { it.label }.toTypedArray())
            V0(Orientation.entries.map { it.value.toString() }.toTypedArray())
            // A null inCallPreferences becomes the string "null", which matches no entry value.
            W0(inCallPreferences?.getForceScreenOrientation().toString())
            s0(this@SettingsFragment)
        }
        updateOrientationPreference()
    }

    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        when (preference?.p()) {
            enableMiniDialerPreference.p() -> {
                // Toggles from the component's current state, not from the switch's checked state.
                isMiniDialerEnabled = !isMiniDialerEnabled
                Log.verbose(this, "enableMiniDialer=$isMiniDialerEnabled")
            }
            contactsProviderTestPreference.p() -> {
                d3(Intent(C0(), ContactsProviderTestActivity::class.java))
            }
            else -> {
                return super.onPreferenceTreeClick(preference)
            }
        }
        return true
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // Only the orientation list is accepted; changes to any other preference are rejected.
        when (preference.p()) {
            forceScreenOrientation.p() -> {
                // Non-numeric input is stored as Int.MIN_VALUE, the DEFAULT entry.
                inCallPreferences?.setForceScreenOrientation(
                    newValue.toString().toIntOrNull() ?: Int.MIN_VALUE
                )
                updateOrientationPreference()
                // Returning true lets the list keep the chosen value.
                return true
            }
            else -> return false
        }
    }
}
