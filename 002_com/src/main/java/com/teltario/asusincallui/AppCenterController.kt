/*
 * Ties AppCenter Analytics to the device's charging state. start schedules AnalyticsJobService,
 * registers for battery-change broadcasts and makes sure AppCenter is started. The receiver turns
 * each broadcast into a charging flag, and setCharging calls updateState only when that flag
 * flips. While charging, Analytics is resumed and the periodic settings report is triggered;
 * otherwise Analytics is paused.
 */
package com.teltario.asusincallui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.RECEIVER_EXPORTED
import android.content.Intent
import android.content.Intent.ACTION_BATTERY_CHANGED
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.BatteryManager.BATTERY_HEALTH_COLD
import android.os.BatteryManager.BATTERY_HEALTH_OVERHEAT
import android.os.BatteryManager.BATTERY_PLUGGED_AC
import android.os.BatteryManager.BATTERY_PLUGGED_USB
import android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS
import android.os.BatteryManager.BATTERY_STATUS_NOT_CHARGING
import android.os.BatteryManager.EXTRA_HEALTH
import android.os.BatteryManager.EXTRA_PLUGGED
import android.os.BatteryManager.EXTRA_STATUS
import com.teltario.asusincallui.component.AnalyticsJobService
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

class AppCenterController(
    private val context: Context,
    private val application: Application
) {

    private var charging = false

    companion object {
        private const val TAG = "AppCenterController"
    }

    /**
     * Charging means plugged into AC, USB or wireless, health not overheat or cold, and status not
     * unknown, discharging or not charging. Example: USB with status full and good health counts
     * as charging, but AC with overheat health does not.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getIntExtra(EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            val plugged = intent.getIntExtra(EXTRA_PLUGGED, 0)
            val health = intent.getIntExtra(EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)
            val connectedToPower = plugged in arrayOf(BATTERY_PLUGGED_AC, BATTERY_PLUGGED_USB, BATTERY_PLUGGED_WIRELESS)
            val okHealthState = health !in arrayOf(BATTERY_HEALTH_OVERHEAT, BATTERY_HEALTH_COLD)
            val charging = connectedToPower && okHealthState && status !in arrayOf(BatteryManager.BATTERY_STATUS_UNKNOWN, BatteryManager.BATTERY_STATUS_DISCHARGING, BATTERY_STATUS_NOT_CHARGING)
            setCharging(charging)
        }
    }

    /**
     * Android throws if the receiver was never registered, so start must come first.
     * setCharging(false) pauses Analytics only if charging was true.
     */
    fun stop() {
        context.unregisterReceiver(batteryReceiver)
        setCharging(false)
    }

    private fun updateState(isCharging: Boolean) {
        Log.debugTagged(TAG, "updateState():isCharging = $isCharging, appCenter = ${AppCenter.isConfigured()}")
        // AppCenter is started here once, with Analytics and Crashes. Later calls skip this step.
        if (!AppCenter.isConfigured()) {
            AppCenter.start(application, "YOUR_APP_CENTER_SECRET", Analytics::class.java, Crashes::class.java)
        }

        if (isCharging) {
            Analytics.resume()
            InCallPresenter.getInstance().analyticsTracker.logEventPeriodically(context)
        } else {
            Analytics.pause()
        }
    }

    fun setCharging(c: Boolean) {
        if (charging != c) {
            charging = c
            updateState(charging)
        }
    }

    fun start() {
        AnalyticsJobService.scheduleJob(context)
        val filter = IntentFilter(ACTION_BATTERY_CHANGED)
        context.registerReceiver(batteryReceiver, filter, RECEIVER_EXPORTED)
        // Called directly rather than through setCharging, so AppCenter is started and Analytics
        // paused even though charging is still false and would not change.
        updateState(charging)
    }
}
