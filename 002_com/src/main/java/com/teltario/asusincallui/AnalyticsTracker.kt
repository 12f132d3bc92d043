/*
 * Sends in-call UI usage events to AppCenter Analytics. Each Event constant carries the event
 * name, the map key and the value (its action) that hitEvent sends, and trackEvent is hitEvent
 * with no extras. init creates and starts an AppCenterController, which starts AppCenter, pauses
 * or resumes Analytics by charging state, and calls logEventPeriodically when charging begins.
 * Once the user is unlocked, that method spawns a thread. The thread reports the current settings
 * as events when a week has passed since the time stored in default shared preferences, then
 * stores the new time.
 */
package com.teltario.asusincallui

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.UserManager
import android.preference.PreferenceManager
import androidx.annotation.WorkerThread
import com.teltario.asusincallui.theme.ThemeSettings
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics

class AnalyticsTracker {

    companion object {
        private const val TAG = "AnalyticsTracker"

        /**
         * Marked for a worker thread, and logEventPeriodically runs it on a new Thread. The key
         * GA_TRACKER_TIMESTAMP holds the last send time in milliseconds, and a missing key reads
         * as 0.
         */
        @WorkerThread
        private fun logEventPeriodicallyInBackground(context: Context, tracker: AnalyticsTracker) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val lastTime = prefs.getLong("GA_TRACKER_TIMESTAMP", 0L)
            val currentTime = System.currentTimeMillis()
            // 604800000 ms is 7 × 24 × 3600 × 1000, one week. Example: with the last send at T and
            // now at T + 6 days, this is false and nothing is sent. At T + 7 days or later, or
            // with no stored time (0), it is true.
            val isStart = ((lastTime == 0L) || (currentTime - lastTime >= 604800000L)) // One week

            Log.debugTagged(
                TAG, "logEventPeriodically(): last time = $lastTime, current time = " +
                        "$currentTime, isStart = $isStart")

            if (isStart) {
                val inCallPrefs = InCallPreferences(context)
                // The animation and theme events are sent only when shouldUseZenUiLayout is true.
                // The heads-up, proximity and dialpad settings below are reported either way.
                if (AsusUtils.shouldUseZenUiLayout(context)) {
                    tracker.hitEvent(if (inCallPrefs.isIncomingCallAnimationEnabled())
                        Event.INCOMING_CALL_ANIMATION_ON else Event.INCOMING_CALL_ANIMATION_OFF, null)

                    val themePackage = ThemeSettings(context).pack.packageName
                    if (themePackage.isNotEmpty()) {
                        // Writes the package name into the mutable action of the shared
                        // THEME_PACKAGE constant, so hitEvent sends it as the value under key
                        // theme_package. The value stays on the constant after this call.
                        Event.THEME_PACKAGE.also { it.action = themePackage }.let {
                            tracker.hitEvent(it, null)
                        }
                    }
                }
                tracker.hitEvent(if (inCallPrefs.isHeadsUpNotificationEnabled())
                    Event.HEADS_UP_NOTIFICATION_ON else Event.HEADS_UP_NOTIFICATION_OFF, null)

                tracker.hitEvent(if (inCallPrefs.isProximitySensorEnabled())
                    Event.PROXIMITY_SENSOR_ON else Event.PROXIMITY_SENSOR_OFF, null)

                tracker.hitEvent(if (inCallPrefs.isAutoDisplayDialpad())
                    Event.AUTO_DISPLAY_DIALPAD_ON else Event.AUTO_DISPLAY_DIALPAD_OFF, null)

                // Stored only after every event call above returns, and with the time taken at the
                // start of this run. If anything throws before this line, no time is saved, so the
                // next call sends again.
                prefs.edit().putLong("GA_TRACKER_TIMESTAMP", currentTime).apply()
            }
        }
    }

    /**
     * group and action build toString. eventName is the AppCenter event name, key is the single
     * map key, and action is usually the value. Many constants share eventName and key: most
     * buttons send key click, the audio buttons send key audio, and answer, reject and new all use
     * event name common.
     */
    enum class Event(
        private val group: String,
        var action: String,
        val eventName: String,
        val key: String
    ) {

        ///////////////////////////////
        // Event Click
        ///////////////////////////////

        BUTTON_CLICKED_ADD("click", "add", "click", "click"),
        BUTTON_CLICKED_MUTE("click", "mute", "click", "click"),
        BUTTON_CLICKED_UNMUTE("click", "unmute", "click", "click"),
        BUTTON_CLICKED_MERGE("click", "merge", "click", "click"),
        BUTTON_CLICKED_UNHOLD("click", "unhold", "click", "click"),
        BUTTON_CLICKED_HOLD("click", "hold", "click", "click"),
        BUTTON_CLICKED_SWAP("click", "swap", "click", "click"),
        BUTTON_CLICKED_SWAP_CONFERENCE("click", "swap_conference", "click", "click"),
        BUTTON_CLICKED_END("click", "end", "click", "click"),
        BUTTON_CLICKED_CALL_RECORDING_ON("click", "call_recording_on", "click", "click"),
        BUTTON_CLICKED_CALL_RECORDING_OFF("click", "call_recording_off", "click", "click"),
        BUTTON_CLICKED_DIALPAD_ON("click", "dialpad_on", "click", "click"),
        BUTTON_CLICKED_DIALPAD_OFF("click", "dialpad_off", "click", "click"),
        BUTTON_CLICKED_AUTO_REDIAL("click", "auto_redial", "click", "click"),
        BUTTON_CLICKED_CONTACTS("click", "contacts", "click", "click"),
        BUTTON_CLICKED_AUDIO_SPEAKER("click", "audio_speaker", "click", "audio"),
        BUTTON_CLICKED_AUDIO_EARPIECE("click", "audio_earpiece", "click", "audio"),
        BUTTON_CLICKED_AUDIO_BLUETOOTH("click", "audio_bluetooth", "click", "audio"),
        BUTTON_CLICKED_AUDIO_WIRED_HEADSET("click", "audio_wired_headset", "click", "audio"),
        BUTTON_CLICKED_UPGRADE_TO_VIDEO("click", "upgrade_to_video", "click", "click"),
        BUTTON_CLICKED_TRANSLATION("click", "translation", "click", "click"),

        ///////////////////////////////
        // Event Answer
        ///////////////////////////////

        ANSWER_BY_SWIPE("answer", "swipe", "common", "answer"),
        ANSWER_BY_FINGERPRINT("answer", "fingerprint", "common", "answer"),
        ANSWER_BY_NOTIFICATION("answer", "notification", "common", "answer"),
        ANSWER_BY_LONG_PRESS("answer", "long_press", "common", "answer"),
        ANSWER_BY_GAME_GENIE("answer", "game_genie", "common", "answer"),
        ANSWER_BY_BUTTON("answer", "button", "common", "answer"),

        ///////////////////////////////
        // Event Reject
        ///////////////////////////////

        REJECT_BY_SWIPE("reject", "swipe", "common", "reject"),
        REJECT_BY_NOTIFICATION("reject", "notification", "common", "reject"),
        REJECT_BY_MESSAGE("reject", "message", "common", "reject"),
        REJECT_BY_NEW_MESSAGE("reject", "new_message", "common", "reject"),
        REJECT_BY_GAME_GENIE("reject", "game_genie", "common", "reject"),

        ///////////////////////////////
        // Event New
        ///////////////////////////////

        NEW_CALL_INCOMING("new", "incoming", "common", "new"),
        NEW_CALL_OUTGOING("new", "outgoing", "common", "new"),

        ///////////////////////////////
        // Event RejectMessage
        ///////////////////////////////

        REJECT_MESSAGE_ON("reject_message", "drawer_on", "common", "reject_message"),

        ///////////////////////////////
        // GameGenie External
        ///////////////////////////////

        HANG_UP_BY_GAME_GENIE("game_genie", "hang_up", "game_genie", "game_genie"),
        SHOW_VIEW("game_genie", "show_view", "game_genie", "game_genie"),
        CHANGE_TO_FULL_SCREEN("game_genie", "to_full_screen", "game_genie", "game_genie"),
        BUTTON_CLICKED_SPEAKER_ACTIVE("game_genie", "speaker_active", "game_genie", "game_genie"),
        BUTTON_CLICKED_SPEAKER_INACTIVE("game_genie", "speaker_inactive", "game_genie", "game_genie"),
        CALL_DISCONNECTED_ROUTE_EARPIECE("game_genie", "route_earpiece", "game_genie", "game_genie"),
        CALL_DISCONNECTED_ROUTE_SPEAKER("game_genie", "route_speaker", "game_genie", "game_genie"),
        CALL_DISCONNECTED_ROUTE_WIRED_HEADSET("game_genie", "route_wired_headset", "game_genie", "game_genie"),
        CALL_DISCONNECTED_ROUTE_BLUETOOTH("game_genie", "route_bluetooth", "game_genie", "game_genie"),
        CLICK_FLOATING("game_genie", "click_floating", "game_genie", "game_genie"),
        EVOKE_FULL_SCREEN("game_genie", "evoke_full_screen", "game_genie", "game_genie"),

        ///////////////////////////////
        // Event End Call
        ///////////////////////////////

        END_CALL_INCOMING("end", "incoming", "", ""),

        ///////////////////////////////
        // Event Settings
        ///////////////////////////////

        INCOMING_CALL_ANIMATION_ON("settings", "incoming_call_animation_on", "settings", "settings"),
        INCOMING_CALL_ANIMATION_OFF("settings", "incoming_call_animation_off", "settings", "settings"),
        HEADS_UP_NOTIFICATION_ON("settings", "heads_up_notification_on", "settings", "settings"),
        HEADS_UP_NOTIFICATION_OFF("settings", "heads_up_notification_off", "settings", "settings"),
        PROXIMITY_SENSOR_ON("settings", "proximity_sensor_on", "settings", "settings"),
        PROXIMITY_SENSOR_OFF("settings", "proximity_sensor_off", "settings", "settings"),
        AUTO_DISPLAY_DIALPAD_ON("settings", "auto_display_dialpad_on", "settings", "settings"),
        AUTO_DISPLAY_DIALPAD_OFF("settings", "auto_display_dialpad_off", "settings", "settings"),

        ///////////////////////////////
        // Event Call Recording
        ///////////////////////////////

        CALL_RECORDING_AUTO_ON_END_ON("call_recording", "auto_on_end_on", "call_recording", "call_recording"),
        CALL_RECORDING_AUTO_ON_END_OFF("call_recording", "auto_on_end_off", "call_recording", "call_recording"),
        CALL_RECORDING_AUTO_OFF_END_ON("call_recording", "auto_off_end_on", "call_recording", "call_recording"),
        CALL_RECORDING_AUTO_OFF_END_OFF("call_recording", "auto_off_end_off", "call_recording", "call_recording"),
        CALL_RECORDING_OFF("call_recording", "off", "call_recording", "call_recording"),

        ///////////////////////////////
        // Event Incoming Animation
        ///////////////////////////////

        TIME_BEFORE_ANSWER("incoming_animation", "", "incoming_animation", "time_before_answer"),
        THEME_PACKAGE("incoming_animation", "", "incoming_animation", "theme_package"),

        IGNORE_INCOMING_CALL("ignore_incoming_call", "ignore_incoming_call", "common", "ignore_incoming_call");

        /**
         * Example: BUTTON_CLICKED_MUTE gives click_mute. THEME_PACKAGE, after its action is set,
         * gives incoming_animation_ followed by the package name.
         */
        override fun toString(): String {
            return "$group" + "_" + action
        }
    }

    /**
     * Null until init. stop uses a safe call, so it does nothing before init.
     */
    var appCenterController: AppCenterController? = null
        private set

    /**
     * Each call creates and starts a fresh controller and stores it here.
     */
    fun init(context: Context, application: Application) {
        appCenterController = AppCenterController(context, application)
        appCenterController?.start()
    }

    fun stop() {
        appCenterController?.stop()
    }

    fun trackEvent(event: Event) {
        hitEvent(event, null)
    }

    /**
     * Nothing is sent unless AppCenter.isConfigured() returns true. Each event goes out as eventName with a
     * map holding exactly one pair, key to value.
     */
    fun hitEvent(event: Event, extra: Bundle?) {
        if (AppCenter.isConfigured()) {
            // The value is event.action, unless action equals game_genie and an extra bundle is
            // passed. In that case the speaker flag is appended: game_genie_speaker_on for true,
            // and game_genie_speaker_off for false or a missing key, since getBoolean defaults to
            // false.
            val keyValue = when {
                event.action == "game_genie" && extra != null -> {
                    "${event.action}_speaker_${ if (extra.getBoolean("speaker")) "on" else "off" }"
                }

                else -> {
                    event.action
                }
            }

            Log.verboseTagged(TAG, "hitEvent -> AppCenter: event: ${event.eventName} key: " +
                    "${event.key} value: $keyValue")
            // Example: BUTTON_CLICKED_AUDIO_SPEAKER becomes trackEvent("click",
            // {audio=audio_speaker}), and ANSWER_BY_SWIPE becomes trackEvent("common",
            // {answer=swipe}).
            val keyValueMap = mutableMapOf<String, String>()
            keyValueMap[event.key] = keyValue
            Analytics.trackEvent(event.eventName, keyValueMap)
        }
    }

    /**
     * Does nothing while the user is locked, because default shared preferences live in
     * credential-encrypted storage, which Android makes readable only after unlock. Each call made
     * while unlocked starts a new Thread, and the week check inside decides whether anything is
     * sent.
     */
    fun logEventPeriodically(context: Context) {
        context.getSystemService(UserManager::class.java)!!.apply {
            if (isUserUnlocked) {
                val tracker = this@AnalyticsTracker
                Thread { logEventPeriodicallyInBackground(context, tracker) }.start()
            }
        }
    }
}
