/*
 * Reads a theme from Settings.Global keys and notifies listeners whenever any of them changes. A
 * single ContentObserver, kept in the companion object together with the listener set and the last
 * change time, is shared by all instances. It is registered when the first listener is added and
 * unregistered when the last one is removed. Every change records SystemClock.elapsedRealtime
 * before calling the listeners, and the theme getters read the settings fresh on each access
 * rather than caching them.
 */
package com.teltario.asusincallui.externalstate

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.teltario.asusincallui.util.ColorUtil
import com.teltario.commonresx.AsusResxTheme

class SettingsThemeState constructor(context: Context) : ThemeState(context) {

    companion object {
        /**
         * Companion state shared across instances; the HashSet ignores a listener that is added
         * twice.
         */
        private val listeners = HashSet<ThemeState.Listener>()
        private var lastChangeTime : Long = 0L
        private var themeObserver: ThemeObserver? = null

        /**
         * The timestamp is taken before the listeners run, so getElapsedTime already returns the
         * new time inside the callbacks.
         */
        private fun dispatchThemeChanged() {
            lastChangeTime = SystemClock.elapsedRealtime()
            for (listener in listeners) {
                listener.onThemeChanged()
            }
        }
    }

    private fun getSystemThemeMode(): Int {
        return Settings.Global.getInt(contentResolver, "system_theme_mode", -1)
    }

    private fun isObserving(): Boolean {
        return themeObserver != null
    }

    private fun isThemeChanged(): Int {
        return Settings.Global.getInt(contentResolver, "is_theme_changed", 0)
    }

    /**
     * Registers the same observer for seven keys with notifyForDescendants false, so only those
     * exact URIs trigger it, and a change to any one of them dispatches.
     */
    private fun registerObservers() {
        val observer = ThemeObserver().apply {
            contentResolver.registerContentObserver(
                Settings.Global.getUriFor("is_theme_changed"),
                false, this
            )
            contentResolver.registerContentObserver(
                Settings.Global.getUriFor("system_theme_mode"),
                false, this
            )
            contentResolver.registerContentObserver(
                Settings.Global.getUriFor("theme_main_color"),
                false, this
            )
            contentResolver.registerContentObserver(
                Settings.Global.getUriFor("theme_highlight_color"),
                false, this
            )
            contentResolver.registerContentObserver(
                Settings.Global.getUriFor("theme_text_color"),
                false, this
            )
            contentResolver.registerContentObserver(
                Settings.Global.getUriFor("theme_background_color"),
                false, this
            )
            contentResolver.registerContentObserver(
                Settings.Global.getUriFor("is_light_theme"),
                false, this
            )
        }
        themeObserver = observer
    }

    /**
     * One unregister call detaches the observer from all seven URIs it was registered for.
     */
    private fun unregisterObserver() {
        themeObserver
            ?.also { contentObserver ->
                contentResolver.unregisterContentObserver(
                    contentObserver)
            }
            .apply {
                themeObserver = null
        }
    }

    /**
     * With system_theme_mode 0 or 1 this is false. With mode 2 it is true if any of the four
     * colours is nonzero, for example theme_text_color set while the rest are 0. Any other value,
     * including -1 when the key is absent, falls back to is_theme_changed == 1.
     */
    override val isDarkMode: Boolean get() {
        return when (getSystemThemeMode()) {
            0, 1 -> false
            2 -> (accentColor != 0
                    || getHighlightColor() != 0
                    || textColor != 0
                    || backgroundColor != 0)
            else -> isThemeChanged() == 1
        }
    }

    override val isLightMode: Boolean get() {
        return AsusResxTheme.isLightMode(context)
    }

    /**
     * The listener is added before the observer is registered; later calls skip registration while
     * the observer already exists.
     */
    override fun addListener(listener: ThemeState.Listener) {
        listeners.add(listener)
        if (!isObserving()) {
            registerObservers()
        }
    }

    /**
     * The observer is unregistered only when this call removed the last listener.
     */
    override fun removeListener(listener: ThemeState.Listener) {
        if (listeners.remove(listener) && listeners.isEmpty() && isObserving()) {
            unregisterObserver()
        }
    }

    /**
     * Returns milliseconds since boot at the last change, or 0 if no change has been seen since
     * the process started.
     */
    override fun getElapsedTime(): Long {
        return lastChangeTime
    }

    override val accentColor: Int get() {
        return Settings.Global.getInt(contentResolver,
            "theme_main_color", 0)
    }

    fun getHighlightColor(): Int {
        return Settings.Global.getInt(contentResolver,
            "theme_highlight_color", 0)
    }

    override val textColor: Int get() {
        return Settings.Global.getInt(contentResolver,
            "theme_text_color", 0)
    }

    override val backgroundColor: Int get() {
        return Settings.Global.getInt(contentResolver,
            "theme_background_color", 0)
    }

    /**
     * isDarkMode decides whether the four colours are printed or only "default" is shown.
     */
    override fun toString(): String {
        return if (isDarkMode) {
            "SettingsThemeState(" +
                    ColorUtil.toHexString(accentColor) + ", " +
                    ColorUtil.toHexString(getHighlightColor()) + ", " +
                    ColorUtil.toHexString(textColor) + ", " +
                    ColorUtil.toHexString(backgroundColor) +
                    ", light=" + isLightMode + ")"
        } else {
            "SettingsThemeState(default, light=" + isLightMode + ")"
        }
    }

    /**
     * Handler() binds to the Looper of the thread that constructs it, so onChange, and through it
     * the listener callbacks, run on the thread that first called addListener.
     */
    private class ThemeObserver : ContentObserver(Handler()) {

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            Log.v("SettingsThemeState", "onReceive: $uri")
            dispatchThemeChanged()
        }

    }
}
