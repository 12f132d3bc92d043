/*
 * Stores the selected theme pack's package name and key in the "theme_app" shared preferences.
 * Reads go through the pack getter and writes through savePack.
 */
package com.teltario.asusincallui.theme

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager

class ThemeSettings(private val context: Context) {

    /**
     * Preferences open only once the user is unlocked; before that pack returns an empty pack and
     * savePack does nothing.
     */
    private var preferences: SharedPreferences? = null
        get() {
            if (field == null && context.getSystemService(UserManager::class.java)!!.isUserUnlocked) {
                field = context.getSharedPreferences("theme_app", 0)
            }
            return field
        }

    val pack: ThemePack
        get() {
            // Missing entries read as empty strings, giving the empty pack.
            val packageName = preferences?.getString(KEY_PACKAGE_NAME, "").orEmpty()
            val key = preferences?.getString(KEY_KEY, "").orEmpty()
            return ThemePack(packageName, key)
        }

    fun savePack(value: ThemePack) {
        preferences?.edit()?.run {
            putString(KEY_PACKAGE_NAME, value.packageName)
            putString(KEY_KEY, value.key)
            // apply writes asynchronously, so a read right after sees the in-memory value.
            apply()
        }
    }

    private companion object {
        const val KEY_PACKAGE_NAME = "package_name"
        const val KEY_KEY = "key"
    }
}
