/*
 * Tracks the device's orientation as a 0 (portrait) or 1 (landscape) code and notifies listeners
 * when it changes. An OrientationEventListener snaps raw sensor degrees to right angles into
 * currentOrientation, and a configuration-changed broadcast receiver feeds lastForegroundState.
 * All of this state lives in the companion object, so every OrientationState instance shares the
 * same sensor, receiver and listener set. The sensor and receiver start with the first addListener
 * and stop once removeListener empties the set. getOrientation prefers the sensor value, then the
 * broadcast value, then reads the current configuration directly.
 */
package com.teltario.asusincallui.externalstate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.view.OrientationEventListener
import com.teltario.asusincallui.Log

class OrientationState(outCtx: Context) {

    private val appContext: Context = outCtx.applicationContext

    companion object {
        private const val TAG = "OrientationState"

        /**
         * Holds the last snapped sensor angle (0, 90, 180 or 270), or -1 until the sensor has
         * produced one; listeners fire only when the value actually changes.
         */
        var currentOrientation: Int = -1
            set(currentOrientation) {
                if (field != currentOrientation) {
                    Log.verboseTagged(TAG, "currentOrientation: $field -> $currentOrientation")
                    field = currentOrientation

                    /* 根据真实的方向状态派发 */
                    for (listener in listeners) {
                        listener.onStateChanged()
                    }
                }
            }

        /**
         * 0 or 1 from the last configuration broadcast, or -1 while nothing is registered;
         * removeListener resets it to -1 so the next addListener seeds it again.
         */
        private var lastForegroundState: Int = -1

        private var orientationObserver: OrientationObserver? = null

        private var configChangedReceiver: ConfigChangedReceiver? = null

        private val listeners: HashSet<Listener> = HashSet()

        private val configChangedFilter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)

        /**
         * Listeners are notified here only while the sensor has no right angle yet, because once
         * it has one getOrientation ignores this value and the reported result cannot change.
         */
        private fun updateForegroundState(state: Int) {
            if (lastForegroundState != state) {
                Log.verboseTagged(TAG, "lastForegroundState: $lastForegroundState -> $state")
                lastForegroundState = state

                /* 如果当前方向无法被转换为具体的方向状态，则根据当前手机的方向状态派发 */
                if (resolveOrientation() == -1) {
                    for (listener in listeners) {
                        listener.onStateChanged()
                    }
                }
            }
        }

        private fun resolveOrientation(): Int {
            return degreesToOrientation(currentOrientation)
        }

        /**
         * 常数参数均采用 degree 作为单位
         */
        private fun isInRangeBelow(degree: Int, angle: Int, threshold: Int): Boolean {
            return isInRange(degree, angle - threshold, angle)
        }

        /**
         * 常数参数均采用 degree 作为单位
         */
        private fun isInRangeAbove(degree: Int, angle: Int, threshold: Int): Boolean {
            return isInRange(degree, angle, angle + threshold)
        }

        /**
         * 常数参数均采用 degree 作为单位
         */
        private fun isNearAngle(degree: Int, angle: Int, threshold: Int): Boolean {
            return isInRange(degree, angle - threshold, angle + threshold)
        }

        /**
         * 常数参数均采用 degree 作为单位
         */
        private fun isInRange(degree: Int, min: Int, max: Int): Boolean {
            return min <= degree && degree <= max
        }

        /**
         * The 0 band wraps around 360: 355 and 5 both give 0. 95 gives 270 and 265 gives 90, so 90
         * and 270 are swapped on output. 45 falls in no band and gives -1.
         */
        fun snapToRightAngle(degree: Int): Int {
            return when {
                isInRangeBelow(degree, 360, 10) || isInRangeAbove(degree, 0, 10) -> 0
                isNearAngle(degree, 90, 10) -> 270
                isNearAngle(degree, 180, 10) -> 180
                isNearAngle(degree, 270, 10) -> 90
                else -> -1
            }
        }

        /**
         * 常数参数均采用 degree 作为单位
         */
        private fun degreesToOrientation(degrees: Int): Int {
            /*
            * 0, 180都为竖向模式，这一点跟 configuration 设定不太吻合，
            * 因为两者Rotation不同，下面的编码对应 configuration，
            * 所以需要统一为 configuration 的对应关系
            */
            return when (degrees) {
                // Both 90 and 270 map to landscape, so the swap in snapToRightAngle does not
                // affect this code.
                90, 270 -> 1
                0, 180 -> 0
                else -> -1
            }
        }
    }


    /**
     * Fallback chain: the sensor code if it is known, else the last broadcast code, else a direct
     * read of the current configuration.
     */
    fun getOrientation(): Int {
        return resolveOrientation()
            .takeIf { state ->
                state != -1
            }
            ?: lastForegroundState.takeIf { state ->
                state != -1
            }
            ?: getConfigurationOrientation()
    }

    /**
     * Portrait and any value other than landscape (such as undefined) give 0; only
     * ORIENTATION_LANDSCAPE gives 1.
     */
    private fun getConfigurationOrientation(): Int = appContext.resources.configuration
        .orientation.takeIf { state ->
            state != Configuration.ORIENTATION_PORTRAIT
        }
        ?.takeIf { state ->
            state == Configuration.ORIENTATION_LANDSCAPE
        }
        ?.let { 1 } ?: 0

    /**
     * Seeding lastForegroundState happens before this listener is added, so the seed notifies only
     * listeners that are already present. Repeat calls skip setup because the null checks see the
     * existing observer and receiver.
     */
    fun addListener(listener: Listener) {
        if (orientationObserver == null) {
            orientationObserver = OrientationObserver(appContext)
                .apply {
                    enable()
                }
        }
        if (configChangedReceiver == null) {
            updateForegroundState(getConfigurationOrientation())
            configChangedReceiver = ConfigChangedReceiver()
                .also { receiver ->
                    appContext.registerReceiver(
                        receiver,
                        configChangedFilter,
                        Context.RECEIVER_EXPORTED)
                }
        }
        listeners.add(listener)
    }

    /**
     * Teardown happens only when this call removes the last listener. currentOrientation keeps its
     * last angle, so a later addListener resumes with that stale sensor value.
     */
    fun removeListener(listener: Listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            orientationObserver
                ?.apply {
                    disable()
                    orientationObserver = null
                }
            configChangedReceiver
                ?.also { receiver ->
                    appContext.unregisterReceiver(receiver)
                }
                .apply { configChangedReceiver = null }
            updateForegroundState(-1)
        }
    }

    /**
     * Any orientation other than portrait or landscape is ignored and leaves the previous state.
     */
    private class ConfigChangedReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            context?.resources?.configuration?.orientation?.also { state ->
                when(state) {
                    Configuration.ORIENTATION_PORTRAIT -> updateForegroundState(
                        0
                    )
                    Configuration.ORIENTATION_LANDSCAPE -> updateForegroundState(
                        1
                    )
                }
            }
        }
    }

    /**
     * Unknown or off-axis readings snap to -1 and are dropped, so currentOrientation keeps the
     * last right angle it saw.
     */
    private class OrientationObserver constructor(context: Context) : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            val newDegree = snapToRightAngle(orientation)
            if (newDegree != -1) {
                currentOrientation = newDegree
            }
        }
    }

    /**
     * onStateChanged carries no value; callers are expected to call getOrientation to read the new
     * code.
     */
    interface Listener {
        fun onStateChanged()
    }
}
