/*
 * Preference fragment base that applies the contacts theme's list divider only when that theme
 * reports dark mode. Its onCreatePreferences adds no preferences.
 */
package com.teltario.asusincallui

import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceFragmentCompat
import com.teltario.asusincallui.externalstate.ContactsThemeState

open class SettingBasePreferenceFragment : PreferenceFragmentCompat() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no attached context the state is null, and the divider is left unchanged.
        val state = context?.let { ContactsThemeState(it) }
        if (state?.isDarkMode == true) {
            setDivider(state.getListDivider())
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }
}
