/*
 * Packs at most one call into an android.os.Message for a receiver that reads a version number and
 * a list of per-call Bundles. The constructor wraps the call and its contact entry into a
 * MessageCall only when both are non-null, so the list holds zero or one entry. Each MessageCall
 * captures its display text, state string and reject intent once, at construction, so later
 * changes to the Call are not carried into the Message. toMessage then turns each MessageCall into
 * a Bundle.
 */
package com.teltario.asusincallui.messagedata

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.BidiFormatter
import android.text.TextDirectionHeuristics
import android.text.TextUtils
import com.teltario.asusincallui.Call
import com.teltario.asusincallui.ContactInfoCache
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.R
import com.teltario.asusincallui.call.State
import com.teltario.asusincallui.util.MoreStrings

class GameGenieMessageData(context: Context, call: Call?, entry: ContactInfoCache.ContactCacheEntry?) {

    private val calls: ArrayList<MessageCall> = ArrayList()
    /**
     * Sent under the "Version" key so the receiver can tell which bundle layout it is reading.
     */
    private val version: Int = 2

    init {
        if (call != null && entry != null) {
            calls.add(GameGenieMessageData.MessageCall(context, call, entry))
        }
    }

    fun toMessage(): Message {
        val m = Message()
        // A fixed code that the receiving handler matches on; it must stay identical on both
        // sides.
        m.what = 20180412
        m.data.putInt("Version", version)
        // This local list shadows the field of the same name; the field is read through
        // this.calls.
        val calls: ArrayList<Bundle> = ArrayList()
        for (call in this.calls) {
            calls.add(call.toBundle())
        }
        // Put even when empty, so a Message built from a null call or entry still carries "Calls"
        // with no entries.
        m.data.putParcelableArrayList("Calls", calls)
        return m
    }

    override fun toString(): String =
            MoreStrings.StringHelper("Message")
                    .append(version)
                    .append(calls)
                    .toString()

    private class MessageCall(context: Context, call: Call, cce: ContactInfoCache.ContactCacheEntry) {

        private val callId: String = call.callId
        // Runs during property initialization, so resolveDisplayText must not read fields of this
        // class that are declared below it.
        private val displayText: String? = resolveDisplayText(context, call, cce)
        private val state: String = call.state.toString()
        // The intent carries no call id, so its receiver cannot tell which call to reject from the
        // intent alone.
        private val rejectCallIntent: PendingIntent = createBroadcastIntent(context, "gamegenie.ACTION_REJECT_CALL_GAME_GENIE_MESSAGE")

        companion object

        // Request code 0 with no FLAG_UPDATE_CURRENT means that when an equal PendingIntent
        // already exists, the existing one is returned unchanged. setPackage limits delivery to
        // receivers in this app.
        private fun createBroadcastIntent(context: Context, action: String): PendingIntent {
            val i = Intent(action)
            i.setPackage(context.packageName)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.putExtra("from", "GameGenie")
            return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE)
        }

        // Returns null for any state not matched below, which tells resolveDisplayText to fall
        // back to the contact. PULLING is tested before isOutgoing. For a state whose isOutgoing
        // is true, autoRedialCount 2 gives auto_redial_redialing and 0 gives card_title_dialing.
        private fun getCallStateLabel(context: Context, state: State, autoRedialCount: Int): String? {
            Log.d(TAG, "getCallStateLabel: state == $state, autoRedialCount == $autoRedialCount")
            val labelId: Int
            when {
                State.PULLING == state -> {
                    labelId = R.string.incall_transferring
                }
                state.isOutgoing                   -> {
                    labelId = if (autoRedialCount > 0) {
                        R.string.auto_redial_redialing
                    } else {
                        R.string.card_title_dialing
                    }
                }
                State.ONHOLD == state              -> {
                    labelId = R.string.card_title_on_hold
                }
                State.DISCONNECTING == state       -> {
                    labelId = R.string.card_title_hanging_up
                }
                State.DISCONNECTED == state        -> {
                    labelId = R.string.card_title_call_ended
                }
                else                               -> {
                    return null
                }
            }
            return context.getString(labelId)
        }

        // Fallback order is state label, then contact name, then number, then null. For example, a
        // state with no label, an empty name and a number gives the number wrapped for
        // left-to-right display, so it is not reordered inside right-to-left text.
        private fun resolveDisplayText(context: Context, call: Call, entry: ContactInfoCache.ContactCacheEntry): String? {
            val state = call.state
            val label = getCallStateLabel(context, state, call.autoRedialCount)
            return (label ?:
                    if (TextUtils.isEmpty(entry.name)) {
                        if (TextUtils.isEmpty(entry.number)) {
                            null
                        } else {
                            BidiFormatter.getInstance().unicodeWrap(entry.number, TextDirectionHeuristics.LTR)
                        }
                    } else {
                        entry.name
                    })
        }

        fun toBundle(): Bundle {
            val b = Bundle()
            // displayText may be null; putString stores the null as is.
            b.putString("DisplayText", displayText)
            b.putString("State", state)
            b.putParcelable("RejectCallIntent", rejectCallIntent)
            return b
        }

        // Only this debug string includes callId, and displayText passes through Log.pii because
        // it can hold a name or number.
        override fun toString(): String =
                MoreStrings.StringHelper(callId)
                        .append(Log.pii(displayText))
                        .append(state)
                        .append(rejectCallIntent)
                        .toString()
    }

    companion object {
        private val TAG: String = GameGenieMessageData::class.java.simpleName
    }
}
