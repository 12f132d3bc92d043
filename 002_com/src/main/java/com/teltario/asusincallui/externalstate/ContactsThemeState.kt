/*
 * Reports the contacts app theme by reading global settings on every access, and notifies
 * registered listeners when a theme-change-completed broadcast arrives. The receiver, the listener
 * set and the last change time live in the companion, so all instances share them. The first
 * addListener registers the receiver, and removing the last listener unregisters it. Each
 * broadcast records the elapsed-realtime time returned by getElapsedTime and then calls every
 * listener.
 */
package com.teltario.asusincallui.externalstate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.provider.Settings
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.util.ColorUtil

class ContactsThemeState(context: Context) : ThemeState(context) {

    override fun getElapsedTime(): Long
        = lastThemeChangeTime

    /**
     * True for any custom theme package; "default", a missing setting and the listed dark package
     * all give false.
     */
    override val isDarkMode: Boolean
        get() = themePackageName !in arrayOf("default", "com.teltario.contacts.theme.dark")

    override val isLightMode: Boolean
        get() {
            // A custom theme takes its light flag from its own global setting, where 1 means
            // light. Otherwise "default" counts as light and the dark package does not.
            return if (isDarkMode) {
                Settings.Global.getInt(
                    contentResolver,
                    "asus_contacts_light_status_bar",
                    0
                ) == 1
            } else {
                themePackageName != "com.teltario.contacts.theme.dark"
            }
        }

    override val accentColor: Int
        get() = try {
            Settings.Global.getInt(contentResolver, "asus_contacts_theme_color")
        } catch (e: Settings.SettingNotFoundException) {
            0
        }

    val highlightColor: Int
        get() = try {
            Settings.Global.getInt(contentResolver, "asus_contacts_highlight_color")
        } catch (e: Settings.SettingNotFoundException) {
            0
        }

    override val textColor: Int
        get() = try {
            Settings.Global.getInt(contentResolver, "asus_contacts_text_color")
        } catch (e: Settings.SettingNotFoundException) {
            0
        }

    override val backgroundColor: Int
        get() = try {
            Settings.Global.getInt(contentResolver, "asus_contacts_background_color")
        } catch (e: Settings.SettingNotFoundException) {
            0
        }

    private val themePackageName: String
        get() {
            return Settings.Global.getString(
                contentResolver,
                "asus_contacts_theme_package_name"
            ) ?: "default"
        }

    private val isObserving: Boolean
        get() = themeObserver != null

    private fun startObserving() {
        // The guard stops a second call from registering a second receiver; RECEIVER_EXPORTED lets
        // broadcasts from other apps reach it.
        if (themeObserver == null) {
            val receiver = ThemeObserver()
            context.registerReceiver(
                receiver,
                IntentFilter("asus.intent.action.THEME_CHANGE_COMPLETED"),
                Context.RECEIVER_EXPORTED
            )
            themeObserver = receiver
        }
    }

    private fun stopObserving() {
        themeObserver?.also {
            context.unregisterReceiver(it)
            themeObserver = null
        }
    }

    override fun addListener(listener: ThemeState.Listener) {
        // The HashSet ignores a duplicate listener, so a single removeListener call drops it.
        listeners.add(listener)
        if (!isObserving) {
            startObserving()
        }
    }

    override fun removeListener(listener: ThemeState.Listener) {
        // Unregisters only when a removal empties the set; removing an unknown listener changes
        // nothing.
        if (listeners.remove(listener) && listeners.isEmpty() && isObserving) {
            stopObserving()
        }
    }

    /**
     * Colors are listed only for a custom theme, in the order accent, highlight, text, background,
     * followed by the light flag.
     */
    override fun toString(): String = if (isDarkMode) {
        "ContactsThemeState($themePackageName: "
            .plus("${ColorUtil.toHexString(accentColor)}, ")
            .plus("${ColorUtil.toHexString(highlightColor)}, ")
            .plus("${ColorUtil.toHexString(textColor)}, ")
            .plus("${ColorUtil.toHexString(backgroundColor)}, ")
            .plus("$isLightMode)")
    } else "ContactsThemeState(default)"

    companion object {
        private var themeObserver: ThemeObserver? = null
        private val listeners = HashSet<ThemeState.Listener>()
        private var lastThemeChangeTime = 0L

        private fun notifyThemeChanged() {
            // The time is recorded before listeners run, so a listener reading getElapsedTime sees
            // this change's time; 0 means no change has been seen in this process.
            lastThemeChangeTime = SystemClock.elapsedRealtime()
            listeners.forEach { it.onThemeChanged() }
        }
    }

    private class ThemeObserver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.verboseTagged("ContactsThemeState", "onReceive: $intent")
            notifyThemeChanged()
        }
    }
}
