/*
 * A plain Preference that recolors its row on each bind in dark mode: the title and summary take
 * the theme's primary and secondary text colors, and an optional icon_go view gets its background
 * tinted from the theme text color. Every constructor funnels into the four-argument one, with
 * preferenceStyle as the default style attribute.
 */
package com.teltario.asusincallui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.teltario.asusincallui.R
import com.teltario.asusincallui.externalstate.ContactsThemeState

class ThemePreference : Preference {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?)
            : this(context, attrs, R.attr.preferenceStyle)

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

            // icon_go may be absent, so it is looked up without !! and skipped when missing.
            val iconGo = holder.itemView.findViewById<ImageView>(R.id.icon_go)
            iconGo?.let {
                // mutate keeps the tint off other views that share this background's drawable
                // state; an alpha of 76 out of 255 gives about 30 percent opacity.
                val background = it.background?.mutate()
                background?.setTint(
                    ColorUtils.setAlphaComponent(themeState.textColor, 76))
                it.background = background
            }
        }
    }
}
