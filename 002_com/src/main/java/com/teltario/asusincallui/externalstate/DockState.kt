/*
 * Tracks the dock state from ACTION_DOCK_EVENT broadcasts and passes each change to listeners as
 * an old and a new value. The receiver, the last state and the listeners live in the companion and
 * are shared across instances. The first addListener registers the receiver and seeds the state
 * from the sticky dock intent, and removing the last listener unregisters it. Without a receiver,
 * getCurrentDockState reads the sticky intent directly on each call.
 */
package com.teltario.asusincallui.externalstate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.RECEIVER_EXPORTED
import android.content.Intent
import android.content.Intent.ACTION_DOCK_EVENT
import android.content.Intent.EXTRA_DOCK_STATE
import android.content.Intent.EXTRA_DOCK_STATE_UNDOCKED
import android.content.IntentFilter
import com.teltario.asusincallui.Log

class DockState(context: Context) {

    private val context: Context = context.applicationContext

    fun addListener(listener: Listener) {
        if (dockReceiver == null) {
            val receiver = DockEventReceiver()
            dockReceiver = receiver
            // Registering returns the last sticky dock broadcast or null, and that result seeds
            // dockState. The new listener is added afterwards, so it is not told about this seed.
            val initialIntent = context.registerReceiver(receiver, dockFilter, RECEIVER_EXPORTED)
            updateDockState(parseDockState(initialIntent))
        }
        listeners.add(listener)
    }

    fun getCurrentDockState(): Int {
        if (dockReceiver == null) {
            // With a null receiver nothing is registered; the call only returns the sticky intent,
            // so the cached state and listeners stay untouched.
            val intent = context.registerReceiver(null, dockFilter, RECEIVER_EXPORTED)
            return parseDockState(intent).also {
                Log.verboseTagged("DockState", "dockState: Non-Sync -> $it")
            }
        }
        return dockState
    }

    fun isDeskDock(): Boolean {
        return getCurrentDockState() == 8
    }

    fun isCarDock(): Boolean {
        return getCurrentDockState() == 7
    }

    fun removeListener(listener: Listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            // Unregisters only when this removal empties the set; an unknown listener leaves the
            // receiver in place.
            context.unregisterReceiver(dockReceiver)
            dockReceiver = null
        }
    }

    companion object {
        private var dockReceiver: DockEventReceiver? = null
        /**
         * -1 is never produced by parseDockState, which falls back to undocked, so the first
         * parsed state always counts as a change.
         */
        private var dockState = -1
        private val listeners = HashSet<Listener>()

        private fun parseDockState(intent: Intent?): Int {
            // A null intent and a missing extra both read as undocked.
            return intent?.getIntExtra(EXTRA_DOCK_STATE, EXTRA_DOCK_STATE_UNDOCKED)
                ?: EXTRA_DOCK_STATE_UNDOCKED
        }

        private fun updateDockState(dockState: Int) {
            if (DockState.dockState != dockState) {
                Log.verboseTagged("DockState", "dockState: ${DockState.dockState} -> $dockState")
                // The old value is saved before the overwrite so listeners receive both; an
                // unchanged state notifies no one.
                val oldDockState = DockState.dockState
                DockState.dockState = dockState
                listeners.forEach { it.onDockStateChanged(oldDockState, dockState) }
            }
        }

        private val dockFilter: IntentFilter = IntentFilter(ACTION_DOCK_EVENT)
    }

    private class DockEventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.verboseTagged("DockState", "onReceive intent=$intent")
            when (intent?.action) {
                ACTION_DOCK_EVENT -> {
                    updateDockState(parseDockState(intent))
                }
            }
        }
    }

    interface Listener {
        fun onDockStateChanged(oldState: Int, newState: Int)
    }
}
