/*
 * Theme helpers that read a theme's resolved accent color and report dark mode from a system
 * setting, but only when AsusUtils.isZenUiRog is true.
 */
package com.teltario.asusincallui.util

import android.content.Context
import android.content.res.Resources
import android.provider.Settings
import android.util.TypedValue
import com.teltario.asusincallui.AsusUtils

fun Resources.Theme.getThemeAccentColor(): Int {
    val typedValue = TypedValue()
    resolveAttribute(android.R.attr.colorAccent, typedValue, true)
    return typedValue.data
}

fun isDarkTheme(context: Context): Boolean {
    if (!AsusUtils.isZenUiRog(context)) {
        return false
    }

    val themeType = Settings.System.getInt(context.contentResolver, "system_theme_type", 0)
    // A missing setting defaults to 0, which counts as dark; only 1 means light.
    val isLightTheme = themeType == 1
    return !isLightTheme
}
