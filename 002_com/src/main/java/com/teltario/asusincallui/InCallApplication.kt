/*
 * An Application subclass that starts analytics tracking and the data-copy listeners once the
 * device user is unlocked. If the user is already unlocked, onCreate runs initServices directly.
 * Otherwise it registers a receiver for ACTION_USER_UNLOCKED, whose callback runs initServices and
 * then unregisters itself. The companion object holds one analytics tracker and one executor for
 * the whole process. onTerminate stops the tracker and unregisters the copy listeners.
 */
package com.teltario.asusincallui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserManager
import com.teltario.asusincallui.additional.CopyDataManager
import com.teltario.asusincallui.externalstate.AnalyticsSettingState
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class InCallApplication : Application() {
    private var userUnlockReceiver: UserUnlockReceiver? = null

    companion object {
        private val analyticsTracker = AnalyticsTracker()
        /**
         * With a single thread, tasks submitted through getExecutor run one at a time in
         * submission order.
         */
        private var executor: ExecutorService = Executors.newFixedThreadPool(1)

        fun getAnalyticsTracker() = analyticsTracker

        fun getExecutor() = executor

        private fun trackAnalyticsIfEnabled(application: InCallApplication) {
            // This runs on the executor thread, so the setting is read off the main thread; the
            // tracker is initialized only when analytics is enabled.
            val isAnalyticsEnabled = AnalyticsSettingState(application.applicationContext).analyticsEnabled
            if (isAnalyticsEnabled) {
                analyticsTracker.init(application.applicationContext, application)
            }
        }
    }

    /**
     * It is created on first use, in initServices or, if that never ran, in onTerminate.
     */
    private val copyManager by lazy { CopyDataManager(this) }

    /** Manages the services that are initialized both when the application is created and when the user is unlocked. */
    private fun initServices() {
        // Only the analytics step is queued; registerListeners runs right away on the calling
        // thread, so it may finish before tracking starts.
        executor.execute(Runnable {
            trackAnalyticsIfEnabled(this)
        })

        copyManager.registerListeners()
    }

    private fun handleUserUnlocked() {
        Log.verboseTagged("InCallApplication","onUserUnlocked")

        // Initializes common services.
        initServices()

        // Unregister the user unlocked receiver since it is no longer needed.
        if (userUnlockReceiver != null) {
            unregisterReceiver(userUnlockReceiver)
            userUnlockReceiver = null
        }

    }

    @Override
    override fun onCreate() {
        super.onCreate()

        // Defer initialization until the user is unlocked.
        if (!getSystemService(UserManager::class.java)!!.isUserUnlocked()) {
            Log.verboseTagged("InCallApplication","onCreate isUserUnlocked, wait.")

            userUnlockReceiver = UserUnlockReceiver()

            registerReceiver(userUnlockReceiver,
                    IntentFilter(Intent.ACTION_USER_UNLOCKED),
                    Context.RECEIVER_EXPORTED);

            return
        }

        initServices()
    }

    override fun onTerminate() {
        super.onTerminate()

        analyticsTracker.stop()
        copyManager.unregisterListeners()
    }

    private inner class UserUnlockReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleUserUnlocked()
        }
    }
}
