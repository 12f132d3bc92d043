/*
 * A ListPreference that follows the dark theme from ContactsThemeState. In dark mode each
 * constructor recolors the dialog title and both dialog button texts once, and every bind recolors
 * the row's title and summary. In light mode nothing is recolored and the inherited styling is
 * left as it is.
 */
package com.teltario.asusincallui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import com.teltario.asusincallui.externalstate.ContactsThemeState

class ThemeListPreference : ListPreference {

    /**
     * Created on first use, inside a constructor right after super, when context is already
     * available.
     */
    private val themeStateLazy by lazy { ContactsThemeState(context) }

    private val themeState: ContactsThemeState
        get() = themeStateLazy

    constructor(context: Context) : super(context) {
        // Runs after super has read the attributes, so it colors the texts from XML or the
        // defaults; texts set later through these properties are not recolored.
        if (themeState.isDarkMode) {
            dialogTitle = themeState.colorizeTitle(dialogTitle)
            positiveButtonText = themeState.colorizeTitle(positiveButtonText)
            negativeButtonText = themeState.colorizeTitle(negativeButtonText)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (themeState.isDarkMode) {
            dialogTitle = themeState.colorizeTitle(dialogTitle)
            positiveButtonText = themeState.colorizeTitle(positiveButtonText)
            negativeButtonText = themeState.colorizeTitle(negativeButtonText)
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        if (themeState.isDarkMode) {
            dialogTitle = themeState.colorizeTitle(dialogTitle)
            positiveButtonText = themeState.colorizeTitle(positiveButtonText)
            negativeButtonText = themeState.colorizeTitle(negativeButtonText)
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        if (themeState.isDarkMode && holder != null) {
            // With dark mode on, a row layout lacking a title or summary view throws here because
            // of the !!.
            val title = holder.itemView.findViewById<TextView>(android.R.id.title)!!
            title.setTextColor(themeState.getPrimaryTextColorList())
            val summary = holder.itemView.findViewById<TextView>(android.R.id.summary)!!
            summary.setTextColor(themeState.getSecondaryTextColorList())
        }
    }
}
