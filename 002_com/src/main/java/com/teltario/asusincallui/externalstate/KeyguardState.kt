/*
 * Tracks whether the device is locked and notifies listeners when that value flips. Screen-on,
 * screen-off and user-present broadcasts each trigger a fresh KeyguardManager query. The receiver,
 * the cached flag and the listener set live in the companion and are shared across instances. The
 * first addListener registers the receiver, and removing the last listener drops it.
 */
package com.teltario.asusincallui.externalstate

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.RECEIVER_EXPORTED
import android.content.Intent
import android.content.IntentFilter
import com.teltario.asusincallui.Log

class KeyguardState(context: Context) {

    private val context: Context = context.applicationContext

    fun addListener(listener: Listener) {
        if (eventReceiver == null) {
            val receiver = EventReceiver()
            eventReceiver = receiver
            context.registerReceiver(receiver, keyguardFilter, RECEIVER_EXPORTED)
            Log.verboseTagged("KeyguardState", "registerReceiver")
            // Queried right after registering and before the new listener is added, so the cache
            // is current but the caller is not notified of this first value.
            updateLockState(context)
        }
        listeners.add(listener)
    }

    fun isDeviceLocked(): Boolean {
        if (eventReceiver == null) {
            // Without a receiver the cache can be stale, so it is refreshed here; the listener set
            // is empty in this case, so only the cache changes.
            updateLockState(context)
        }
        return locked
    }

    fun removeListener(listener: Listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            context.unregisterReceiver(eventReceiver)
            Log.verboseTagged("KeyguardState", "unregisterReceiver")
            eventReceiver = null
        }
    }

    private class EventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.verboseTagged("KeyguardState", "onReceive intent=$intent")
            updateLockState(context)
        }
    }

    interface Listener {
        fun onKeyguardStateChanged()
    }

    companion object {
        private var eventReceiver: EventReceiver? = null

        private val listeners = HashSet<Listener>()

        private var locked = false

        private fun updateLockState(context: Context) {
            val keyguardService = context.getSystemService(KeyguardManager::class.java)
            val isDeviceLocked = keyguardService!!.isDeviceLocked
            // Only a change of the flag calls listeners, and they get no arguments, so they must
            // read isDeviceLocked themselves.
            if (locked != isDeviceLocked) {
                Log.verboseTagged("KeyguardState", "isDeviceLocked: $locked -> $isDeviceLocked")
                locked = isDeviceLocked
                listeners.forEach { it.onKeyguardStateChanged() }
            }
        }

        private val keyguardFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
    }
}
