/*
 * Builds the Bundle that describes the ongoing-call notification for a system UI consumer. The
 * constructor picks an ordered list of buttons from SystemNotificationData, and each button pairs
 * an icon, a tag, a resolved color and a broadcast PendingIntent back to this package. toBundle
 * flattens that list into four parallel arrays that share the same index order, then adds the
 * content, time, location, call state, a tap intent and a swipe-up intent. When callId or content
 * is null, no buttons are added and all four arrays are null.
 */
package com.teltario.asusincallui.messagedata

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Parcelable
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.R
import com.teltario.asusincallui.additional.SystemNotificationManager
import com.teltario.asusincallui.call.State
import com.teltario.asusincallui.util.MoreStrings

class SystemNotification(private val context: Context, private val data: SystemNotificationManager.SystemNotificationData) {

    /**
     * Index order is significant, because entry i becomes element i of every action_* array in
     * toBundle.
     */
    private val actions: ArrayList<MessageAction> = ArrayList()

    init {
        // Without a call id or content, the list stays empty and the action arrays are sent as
        // null.
        if (data.callId != null && data.content != null) {
            addActions()
        }
    }

    /**
     * A video upgrade request takes priority over call state, then incoming calls are handled, and
     * every other state gets hang-up controls. For an incoming call Dismiss always comes first,
     * followed by one answer button, or two when speaker answering is allowed and the call is not
     * waiting. Example: incoming, allowAnswerVideo false, allowAnswerWithSpeaker true,
     * isWaitingCall true, isDefaultRouteSpeaker true gives Dismiss and
     * Answer_with_default_speaker.
     */
    private fun addActions() {
        if (data.isVideoUpgradeRequest) {
            actions.add(createAcceptVideoAction(context))
            actions.add(createDeclineVideoAction(context))
        } else if (data.state == State.INCOMING) {
            actions.add(createDismissAction(context))
            if (data.allowAnswerVideo) {
                actions.add(createAnswerVideoAction(context))
            } else if (data.allowAnswerWithSpeaker && !data.isWaitingCall) {
                actions.add(createAnswerWithSpeakerAction(context))
                actions.add(createAnswerEarpieceAction(context))
            } else if (data.isDefaultRouteSpeaker) {
                actions.add(createAnswerSpeakerAction(context))
            } else if (data.isDefaultRouteBluetooth) {
                actions.add(createAnswerBluetoothAction(context))
            } else {
                actions.add(createAnswerAction(context))
            }
        } else {
            actions.add(createHangUpAction(context))
            // Without speaker support, the only button is Hang up.
            if (!data.isSpeakerSupported) return
            // The toggle offers the opposite of the current mode, so Speaker_off is shown while
            // audio is on speaker.
            if (data.isAudioModeSpeaker) {
                actions.add(createSpeakerOffAction(context))
            } else {
                actions.add(createSpeakerOnAction(context))
            }
        }
    }

    private fun createHangUpAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_disconnect, "Hang up",
                    R.color.notification_disconnect_button_background_color,
                    "systemui.ACTION_HANG_UP_ONGOING_CALL")

    private fun createDismissAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_disconnect, "Dismiss",
                    R.color.notification_disconnect_button_background_color,
                    "systemui.ACTION_DECLINE_INCOMING_CALL")

    private fun createAnswerWithSpeakerAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_speaker, "Answer_with_speaker",
                    R.color.notification_unmute_button_background_color,
                    "systemui.ACTION_ANSWER_VOICE_INCOMING_CALL_SPEAKER")

    private fun createAnswerEarpieceAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_answer, "Answer_with_earpiece",
                    R.color.notification_answer_button_background_color,
                    "systemui.ACTION_ANSWER_VOICE_INCOMING_CALL_EARPIECE")

    /**
     * The answer, default-speaker and default-bluetooth buttons share one action string and differ
     * only in icon and tag, so a receiver sees the same broadcast for all three.
     */
    private fun createAnswerAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_answer, "Answer",
                    R.color.notification_answer_button_background_color,
                    "systemui.ACTION_ANSWER_VOICE_INCOMING_CALL")

    private fun createAnswerSpeakerAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_answer_speaker, "Answer_with_default_speaker",
                    R.color.notification_answer_button_background_color,
                    "systemui.ACTION_ANSWER_VOICE_INCOMING_CALL")

    private fun createAnswerBluetoothAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_answer_bluetooth, "Answer_with_default_bluetooth",
                    R.color.notification_answer_button_background_color,
                    "systemui.ACTION_ANSWER_VOICE_INCOMING_CALL")

    private fun createAnswerVideoAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_video, "Answer_video",
                    R.color.notification_answer_button_background_color,
                    "systemui.ACTION_ACTION_ANSWER_VIDEO_CALL")

    private fun createSpeakerOffAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_speaker, "Speaker_off",
                    R.color.notification_unmute_button_background_color,
                    "systemui.ACTION_SPEAKER_INACTIVE_CALL")

    private fun createSpeakerOnAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_speaker, "Speaker_on",
                    R.color.notification_mute_button_background_color,
                    "systemui.ACTION_SPEAKER_ACTIVE_CALL")

    private fun createAcceptVideoAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_video, "Accept",
                    R.color.notification_answer_button_background_color,
                    "systemui.ACTION_ACTION_ACCEPT_VIDEO_CALL")

    private fun createDeclineVideoAction(context: Context): MessageAction =
            MessageAction(context, R.drawable.asus_notification_btn_disconnect, "Decline",
                    R.color.notification_disconnect_button_background_color,
                    "systemui.ACTION_DECLINE_VIDEO_CALL")

    /**
     * Each get* helper returns null rather than an empty array, so all four action keys are null
     * together when the list is empty.
     */
    private fun getActionIcons(): Array<Icon>? {
        if (actions.isEmpty()) return null
        val icons = ArrayList<Icon>()
        for (action in actions) {
            icons.add(action.icon)
        }
        return icons.toTypedArray()
    }

    /**
     * Names are the MessageAction tags, which also serve as the button labels passed on.
     */
    private fun getActionNames(): Array<String>? {
        if (actions.isEmpty()) return null
        val names = ArrayList<String>()
        for (action in actions) {
            names.add(action.tag)
        }
        return names.toTypedArray()
    }

    private fun getActionIntents(): Array<Parcelable>? {
        if (actions.isEmpty()) return null
        val intents = ArrayList<Parcelable>()
        for (action in actions) {
            intents.add(action.intent)
        }
        return intents.toTypedArray()
    }

    /**
     * The colors are resolved color ints, not resource ids; toIntArray unboxes them into a
     * primitive array.
     */
    private fun getActionTextColors(): IntArray? {
        if (actions.isEmpty()) return null
        val colors = ArrayList<Int>()
        for (action in actions) {
            colors.add(action.color)
        }
        return colors.toIntArray()
    }

    fun toBundle(): Bundle {
        val b = Bundle()
        b.putString("pkg", "com.teltario.asusincallui")
        // The same resource id also serves as the request code of every PendingIntent built in
        // this class.
        b.putInt("id", R.id.notification_ongoing_call)
        b.putString("content", data.content)
        b.putBoolean("use_default_content", false)
        b.putInt("duration", 0)
        b.putBoolean("ongoing", true)
        b.putParcelableArray("action_icon_list", getActionIcons())
        b.putStringArray("action_name_list", getActionNames())
        b.putParcelableArray("action_intent_list", getActionIntents())
        b.putIntArray("action_text_color", getActionTextColors())
        b.putLong("time", data.time)
        b.putString("location", data.location)
        // The tap action is sent as null when showing the in-call screen is not allowed.
        b.putParcelable("contentAction", if (data.allowShowInCall) {
            createBroadcastIntent(context, "systemui.ACTION_SHOW_INCALL")
        } else {
            null
        })
        b.putBoolean("waitingCall", data.isWaitingCall)
        val state = data.state
        b.putString("callState", state?.toString())
        // callId travels only as an extra of the swipe-up intent. Extras play no part in
        // PendingIntent matching, so with FLAG_UPDATE_CURRENT a later swipe intent replaces the
        // extras of the existing one.
        val b2 = Bundle()
        b2.putString("callId", data.callId)
        b.putParcelable("action_swipe_up", createBroadcastIntent(context, "systemui.ACTION_VIEW_SWIPED", b2))
        return b
    }

    /**
     * actions prints through MessageAction.toString, so only the tags appear, and content is
     * masked by Log.pii.
     */
    override fun toString(): String =
            MoreStrings.StringHelper(this)
                    .append(data.callId)
                    .append(data.state?.toString())
                    .append(Log.pii(data.content))
                    .append(actions.toString())
                    .append(data.time)
                    .append(data.location)
                    .append(data.allowShowInCall)
                    .append(data.isWaitingCall)
                    .append(data.allowAnswerVideo)
                    .append(data.isVideoUpgradeRequest)
                    .toString()

    /**
     * Resolves the icon, the color and the PendingIntent once, at construction, so the Context is
     * not kept afterwards.
     */
    private class MessageAction(context: Context, iconResId: Int, val tag: String, colorResId: Int, action: String) {

        internal val color: Int

        val icon: Icon = Icon.createWithResource(context, iconResId)

        val intent: PendingIntent = createBroadcastIntent(context, action)

        init {
            color = context.getColor(colorResId)
        }

        // Only the tag is returned, which keeps the parent's debug string short.
        override fun toString(): String {
            return tag
        }
    }

    companion object {

        /**
         * Unlike the reject intent in GameGenieMessageData, this uses the notification id as
         * request code together with FLAG_UPDATE_CURRENT. Intents with the same action therefore
         * share one PendingIntent whose extras are refreshed on each call, and FLAG_IMMUTABLE
         * stops the holder from filling in or changing the intent.
         */
        private fun createBroadcastIntent(context: Context, action: String, b: Bundle? = null): PendingIntent {
            val i = Intent(action)
            i.setPackage(context.packageName)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.putExtra("from", "SystemUI")
            if (b != null) {
                i.putExtras(b)
            }
            return PendingIntent.getBroadcast(context, R.id.notification_ongoing_call, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
