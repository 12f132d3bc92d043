/*
 * A SwitchPreference that recolors its row on each bind in dark mode: the title and summary take
 * the theme's primary and secondary text colors, and the switch's thumb and track take the theme's
 * tint lists. The constructors chain to the four-argument one, with switchPreferenceStyle as the
 * default style attribute.
 */
package com.teltario.asusincallui.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.Switch
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreference
import com.teltario.asusincallui.R
import com.teltario.asusincallui.externalstate.ContactsThemeState

class ThemeSwitchPreference : SwitchPreference {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?)
            : this(context, attrs, R.attr.switchPreferenceStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : this(context, attrs, defStyleAttr, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    private val themeStateLazy by lazy { ContactsThemeState(context) }

    private val themeState: ContactsThemeState
        get() = themeStateLazy

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        if (themeState.isDarkMode && holder != null) {
            val title = holder.itemView.findViewById<TextView>(android.R.id.title)!!
            title.setTextColor(themeState.getPrimaryTextColorList())
            val summary = holder.itemView.findViewById<TextView>(android.R.id.summary)!!
            summary.setTextColor(themeState.getSecondaryTextColorList())

            // The row layout must contain android.R.id.switch_widget, or this throws in dark mode.
            val switchWidget = holder.itemView.findViewById<Switch>(android.R.id.switch_widget)!!
            switchWidget.thumbTintList = themeState.getThumbColorList()
            switchWidget.trackTintList = themeState.getTrackColorList()
            // SRC_IN replaces the track's own color with the tint instead of blending with it.
            switchWidget.trackTintMode = PorterDuff.Mode.SRC_IN
        }
    }
}
