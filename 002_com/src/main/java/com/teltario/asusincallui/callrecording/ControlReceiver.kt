/*
 * Listens for a broadcast that toggles call recording on the current primary call. onReceive sends
 * the matching action to toggleCallRecording. That method reads the in-call state, picks the
 * primary call for it and asks the shared recording manager to stop or start.
 */
package com.teltario.asusincallui.callrecording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.teltario.asusincallui.CallList
import com.teltario.asusincallui.InCallPresenter
import com.teltario.asusincallui.Log

class ControlReceiver : BroadcastReceiver() {
    private val callRecordingManager: AsusCallRecordingManager by lazy {
        AsusCallRecordingManager.getInstance()
    }

    private fun toggleCallRecording() {
        val inCallState = InCallPresenter.getInstance().getInCallState()
        val call = CallList.getInstance().getPrimaryCallForState(inCallState)
        // True only for an active, non-incoming state whose call is non-null and neither
        // disconnecting nor disconnected. The == false comparisons make a null call count as not
        // active.
        val hasActiveCall = inCallState.isActiveCall() && !inCallState.isIncoming() &&
                call?.isDisconnecting() == false && call.isDisconnected() == false

        if (call != null && hasActiveCall) {
            if (callRecordingManager.canRecord(call)) {
                // Stops when recording is under way or recording is enabled, and starts only when
                // both are false.
                if (callRecordingManager.isRecording() ||
                    callRecordingManager.isCallRecordingEnabled()) {
                    callRecordingManager.stopRecordingManually()
                } else {
                    callRecordingManager.startRecordingManually(call)
                }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.verboseTagged(TAG, "onReceive $intent")
        when (intent.action) {
            "asus.intent.incallui.CALL_RECORD" -> toggleCallRecording()
        }
    }

    companion object {
        private const val TAG = "CallRecording.ControlReceiver"
    }
}
