package com.teltario.asusincallui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceFragmentCompat
import com.teltario.asusincallui.externalstate.ContactsThemeState

/**
 * Base class for preference fragments; hides the list divider and enables nested
 * scrolling of the list in dark mode.
 */
open class BasePreferenceFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Intentionally empty.
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context
        val themeState = context?.let { ContactsThemeState(it) }
        // A null context (detached fragment) leaves nested scrolling unchanged.
        if (themeState?.isDarkMode == true) {
            listView.isNestedScrollingEnabled = true
        }
        // The divider is hidden in every mode, not just dark mode.
        setDivider(ColorDrawable(Color.TRANSPARENT))
        setDividerHeight(0)
    }
}
