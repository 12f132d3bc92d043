/*
 * Tracks whether a confirm dialog is showing, plus a pending flag, and notifies listeners only
 * when the dialog flag actually changes. As an in-call plugin it resets the flag and subscribes to
 * InCallPresenter state in onSetUp, and unsubscribes in onTearDown. When the call state becomes
 * NO_CALLS while the flag is set, it clears the flag. Clearing it also clears pending and notifies
 * listeners.
 */
package com.teltario.asusincallui

import java.util.HashSet

class UiStateManager : InCallPlugin, InCallPresenter.InCallStateListener {
    interface Listener {
        fun onConfirmDialogChanged()
    }

    /**
     * A set, so adding the same listener twice registers it once; notification order is not fixed.
     */
    private val listeners: HashSet<Listener> = HashSet()

    var isPending = false; private set

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    override fun onTearDown() {
        InCallPresenter.getInstance().removeInCallStateListener(this)
    }

    fun isConfirmDialogShowing() = confirmDialogShowing

    override fun onCallStateChanged(oldState: InCallPresenter.InCallState, newState: InCallPresenter.InCallState, callList: CallList) {
        if (newState == InCallPresenter.InCallState.NO_CALLS && confirmDialogShowing) {
            Log.verbose(this, "onStateChange: isCallRecordingConfirmDialogShowing -> false")
            setConfirmDialogShowing(false)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun setPending(value: Boolean) {
        isPending = value
    }

    private var confirmDialogShowing = false
    fun setConfirmDialogShowing(value: Boolean) {
        // Repeating the current value does nothing. Any real change resets isPending and notifies
        // every listener.
        if (confirmDialogShowing != value) {
            confirmDialogShowing = value
            isPending = false
            listeners.forEach {
                it.onConfirmDialogChanged()
            }
        }
    }

    override fun onSetUp() {
        // Resetting before subscribing notifies listeners only if the flag was left true.
        setConfirmDialogShowing(false)
        InCallPresenter.getInstance().addInCallStateListener(this)
    }
}
