/*
 * Maps notification broadcast actions to call operations. Answer and decline actions go straight
 * to the presenter's incoming call controller, and hang-up goes to the presenter. Video accept and
 * decline, speaker, show and swipe actions are handed to the Callback supplied at construction.
 * The receiver keeps no state besides that callback, and an unknown or null action does nothing.
 */
package com.teltario.asusincallui.additional

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telecom.VideoProfile
import com.teltario.asusincallui.InCallPresenter
import com.teltario.asusincallui.IncomingCallController.ActionSource
import com.teltario.asusincallui.Log

class SystemNotificationReceiver(private val callback: Callback) : BroadcastReceiver() {
    /**
     * Implemented by the registering component to handle the actions this receiver does not send
     * to the presenter itself.
     */
    interface Callback {
        fun onAcceptVideoCall()
        fun onDeclineVideoCall()
        fun onSpeakerActiveCall()
        fun onSpeakerInactiveCall()
        fun onShowInCall()
        fun onViewSwiped2(callId: String)
    }

    companion object {
        private const val TAG = "SystemNotificationReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        Log.infoTagged(TAG, "Broadcast from minimalist notification: $action")

        when(action) {
            "systemui.ACTION_ANSWER_VOICE_INCOMING_CALL" ->
                InCallPresenter.getInstance().incomingCallController.run {
                    // Both this plain answer action and the earpiece one pass false as the last
                    // argument, so they behave the same; only the speaker variant passes true.
                    answerIncomingCall(getVoiceVideoState(), ActionSource.FLOATING_UI, false)
                }
            "systemui.ACTION_ANSWER_VOICE_INCOMING_CALL_SPEAKER" ->
                InCallPresenter.getInstance().incomingCallController.run {
                    answerIncomingCall(getVoiceVideoState(), ActionSource.FLOATING_UI, true)
                }
            "systemui.ACTION_ANSWER_VOICE_INCOMING_CALL_EARPIECE" ->
                InCallPresenter.getInstance().incomingCallController.run {
                    answerIncomingCall(getVoiceVideoState(), ActionSource.FLOATING_UI, false)
                }
            "systemui.ACTION_ACTION_ANSWER_VIDEO_CALL" ->
                InCallPresenter.getInstance().incomingCallController.run {
                    // Answers with a bidirectional video profile instead of the voice state the
                    // controller computes.
                    answerIncomingCall(VideoProfile.STATE_BIDIRECTIONAL, ActionSource.FLOATING_UI, false)
                }
            "systemui.ACTION_DECLINE_INCOMING_CALL" ->
                InCallPresenter.getInstance().incomingCallController.declineCall(ActionSource.FLOATING_UI)
            "systemui.ACTION_DECLINE_VIDEO_CALL" ->
                callback.onDeclineVideoCall()
            "systemui.ACTION_HANG_UP_ONGOING_CALL" -> {
                InCallPresenter.getInstance().hangUpOngoingCall(ActionSource.FLOATING_UI)
            }
            "systemui.ACTION_ACTION_ACCEPT_VIDEO_CALL" ->
                callback.onAcceptVideoCall()
            "systemui.ACTION_SPEAKER_INACTIVE_CALL" ->
                callback.onSpeakerInactiveCall()
            "systemui.ACTION_SPEAKER_ACTIVE_CALL" ->
                callback.onSpeakerActiveCall()
            "systemui.ACTION_SHOW_INCALL" -> {
                callback.onShowInCall()
            }
            "systemui.ACTION_VIEW_SWIPED" -> {
                // The swipe is only forwarded when the intent carries a non-null callId string
                // extra; otherwise nothing happens.
                intent?.extras?.getString("callId")?.let {
                    callback.onViewSwiped2(it)
                }
            }
        }
    }
}
