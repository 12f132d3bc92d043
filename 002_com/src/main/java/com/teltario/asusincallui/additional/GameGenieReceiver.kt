/*
 * Listens for broadcasts and declines the incoming call through the presenter's incoming call
 * controller when the reject-call action arrives; every other action is only logged.
 */
package com.teltario.asusincallui.additional

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.teltario.asusincallui.InCallPresenter
import com.teltario.asusincallui.Log

class GameGenieReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "GameGenieReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        Log.infoTagged(TAG, "Broadcast from GameGenie: $action")

        // A null intent or action matches no branch and is ignored after logging.
        when(action) {
            "gamegenie.ACTION_REJECT_CALL_GAME_GENIE_MESSAGE" -> InCallPresenter.getInstance().incomingCallController.declineCall(null)
        }
    }
}
