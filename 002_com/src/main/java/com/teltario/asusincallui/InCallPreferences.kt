/*
 * Reads and writes in-call settings, some in the app's default SharedPreferences and some in
 * Settings.System. The SharedPreferences handle is fetched lazily and only once the user is
 * unlocked. Until then, every SharedPreferences read returns its default and every
 * SharedPreferences write does nothing. The heads-up setting prefers the Settings.System value and
 * falls back to the stored preference only when the system value is unset.
 */
package com.teltario.asusincallui

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager
import android.preference.PreferenceManager
import android.provider.Settings

class InCallPreferences(private val context: Context) {
    /**
     * Cached after the first successful fetch; it stays null while the user is locked, so each
     * call checks the lock state again.
     */
    private var preferences: SharedPreferences? = null

    private fun getBoolean(key: String, default: Boolean): Boolean {
        return getPreferences()?.getBoolean(key, default) ?: default
    }

    private fun getInt(key: String, default: Int): Int {
        return this.getPreferences()?.getInt(key, default) ?: default
    }

    /**
     * Default SharedPreferences live in credential-encrypted storage, which cannot be read before
     * the user unlocks.
     */
    private fun getPreferences(): SharedPreferences? {
        if (preferences == null) {
            val userManager = context.getSystemService(UserManager::class.java)
            if (userManager!!.isUserUnlocked()) {
                preferences = PreferenceManager.getDefaultSharedPreferences(context)
            }
        }
        return preferences
    }

    private fun putInt(key: String, value: Int) {
        getPreferences()?.edit()?.putInt(key, value)?.apply()
    }

    /**
     * Returns Int.MIN_VALUE when nothing is stored or the user is still locked.
     */
    fun getForceScreenOrientation(): Int {
        return getInt("force_screen_orientation",
                Int.MIN_VALUE)
    }

    fun hasPostNotificationsPermission(): Boolean {
        return getBoolean("preference_has_post_notifications_permission", false)
    }

    fun isAutoDisplayDialpad(): Boolean {
        return getBoolean("asus_auto_display_dialpad", true)
    }

    fun isCallRecordingNeedConfirm(): Boolean {
        return getBoolean("asus_call_recording_need_confirm_before_start", true)
    }

    fun isHeadsUpNotificationEnabled(): Boolean {
        // Example: a system value of 1 gives true and 0 gives false. If the value is unset (-1),
        // the preference is used, defaulting to true, which maps to 1 and gives true. Any other
        // value, such as 2, gives false.
        var incomingCallDisplaySetting = Settings.System.getInt(context.contentResolver,
                "asus_mode_incoming_call", -1)
        if (incomingCallDisplaySetting == -1) {
            Log.debug(this, "incomingCallDisplaySetting not set at Global setting.")
            incomingCallDisplaySetting = if (getBoolean("asus_enable_heads_up_notification", true)) 1 else 0
        }
        return incomingCallDisplaySetting == 1
    }

    fun isIncomingCallAnimationEnabled(): Boolean {
        // The stored preference counts only when this layout check passes; otherwise the animation
        // is always reported as enabled.
        if (AsusUtils.shouldUseZenUiLayout(context)) {
            return getBoolean("asus_enable_incoming_call_animation", true)
        }
        return true
    }

    fun isProximitySensorEnabled(): Boolean {
        // This reads the system "proximity_sensor" value, treating unset as enabled. It does not
        // read the proximity key that sendAllPrefs sends.
        return Settings.System.getInt(context.contentResolver, "proximity_sensor", 1) == 1
    }

    fun setAutoDisplayDialpad(value: Boolean) {
        this.getPreferences()?.edit()?.putBoolean("asus_auto_display_dialpad", value)?.apply()
    }

    fun setCallRecordingNeedConfirm(value: Boolean) {
        getPreferences()?.edit()?.putBoolean("asus_call_recording_need_confirm_before_start", value)?.apply()
    }

    fun setForceScreenOrientation(value: Int) {
        putInt("force_screen_orientation", value)
    }

    fun setHasPostNotificationsPermission(value: Boolean) {
        getPreferences()?.edit()?.putBoolean("preference_has_post_notifications_permission", value)?.apply()
    }

    fun setHeadsUpNotificationEnabled(enabled: Boolean) {
        val value = if (enabled) 1 else 0
        // Writing here replaces the unset -1, so after any call isHeadsUpNotificationEnabled no
        // longer consults the stored preference fallback.
        Settings.System.putInt(context.contentResolver, "asus_mode_incoming_call", value)
    }

    companion object
}
