/*
 * Sets the activity's requested orientation from a forced preference, the dock state, video
 * permission and multi-window mode, in that order of priority. onStopUi registers for dock changes
 * and applies the orientation, and onBackPressed unregisters. A dock change recomputes the
 * orientation after a 500 ms delay.
 */
package com.teltario.asusincallui.component

import android.content.pm.ActivityInfo
import android.os.Handler
import com.teltario.asusincallui.InCallActivity
import com.teltario.asusincallui.InCallPreferences
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.externalstate.DockState

class OrientationManager(
    private val activity: InCallActivity
) : InCallActivityComponent, DockState.Listener {
    /**
     * The DockState and InCallPreferences objects are created on first use, from the application
     * context.
     */
    private val dockStateDelegate = lazy { DockState(activity.applicationContext) }
    private val inCallPreferencesDelegate = lazy { InCallPreferences(activity.applicationContext) }
    private val dockState by dockStateDelegate
    private val inCallPreferences by inCallPreferencesDelegate

    private var isResumed = false

    fun updateOrientation(allowOrientationForVideoCall: Boolean) {
        val isLandscapeDock = (dockState.isDeskDock() || dockState.isCarDock())

        val forceScreenOrientation = inCallPreferences.getForceScreenOrientation()
        Log.verboseTagged("OrientationManager", "updateAutoRotateState isLandscapeDock=$isLandscapeDock, forceScreenOrientation=$forceScreenOrientation, allowOrientationForVideoCall=$allowOrientationForVideoCall")
        var orientation: Int
        // Int.MIN_VALUE means nothing is forced; any other value is used unchanged, even in a desk
        // or car dock. For example, a forced PORTRAIT wins over a desk dock.
        if (forceScreenOrientation != Int.MIN_VALUE) {
            orientation = forceScreenOrientation
        } else if (isLandscapeDock) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (allowOrientationForVideoCall || activity.isInMultiWindowMode()) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        activity.requestedOrientation = orientation
    }

    override fun onStopUi() {
        dockState.addListener(this)
        // The argument is false, so USER orientation here can come only from multi-window mode.
        updateOrientation(false)
    }

    override fun onPauseUi() {
        isResumed = false
    }


    override fun onBackPressed() {
        dockState.removeListener(this)
    }

    override fun onDestroyUi() {
        isResumed = true
    }

    override fun onDockStateChanged(oldState: Int, newState: Int) {
        // Handler() uses the calling thread's looper, and the update runs 500 ms later with the
        // video flag false.
        Handler().postDelayed(Runnable { updateOrientation(false) }, 500L)
    }

    companion object
}
