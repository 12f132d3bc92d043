/*
 * Keeps the in-call activity's system UI visibility bits, window fullscreen flag and navigation
 * bar colour in step with lifecycle callbacks and keyguard changes. The navigation path takes the
 * current decor view bits and adds layout-hide-navigation outside multi-window. It then sets or
 * clears the extra hide flag from the current screen and the lock state. The status bar path keeps
 * the layout fullscreen and hides the bar only in landscape outside multi-window. Every visibility
 * write goes through one logging extension property, and a keyguard listener re-runs the
 * navigation path.
 */
package com.teltario.asusincallui.component

import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import com.teltario.asusincallui.InCallActivity
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.R
import com.teltario.asusincallui.externalstate.KeyguardState
import com.teltario.commonresx.AsusResxUtils

internal class UiFlagManager(private val activity: InCallActivity) : InCallActivityComponent, KeyguardState.Listener {
    /**
     * Extra system UI flag (0x40) that is added while the navigation bar should stay hidden,
     * or 0 when the device lacks the "asus.software.zenui" feature.
     */
    private val systemUiFlagHideNavigationForever: Int by lazy {
        if (activity.packageManager.hasSystemFeature("asus.software.zenui")) 0x40 else 0
    }

    /**
     * One lazily created instance is shared, so the listener added in onStopUi and removed in
     * onBackPressed act on the same object.
     */
    private val keyguardState by lazy {
        KeyguardState(activity.applicationContext)
    }

    /**
     * Reads and writes the decor view's systemUiVisibility directly, and the setter logs each
     * value, so every flag change below shows up in the verbose log.
     */
    private var InCallActivity.systemUiVisibility2: Int inline get() = window.decorView.systemUiVisibility
        set(value) {
            Log.verbose(this@UiFlagManager, "systemUiVisibility = $value")
            window.decorView.systemUiVisibility = value
        }

    private fun updateNavigationBarFlag() {
        // Without the feature the extra flag is 0, so there is nothing to set or clear and the
        // visibility is left untouched.
        if (systemUiFlagHideNavigationForever == 0) return
        activity.systemUiVisibility2.also { visibility ->
            val isFullscreen = if (activity.isInMultiWindowMode) visibility else visibility or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            val isDeviceLocked = keyguardState.isDeviceLocked()
            "updateNavigationBarFlag isDeviceLocked = $isDeviceLocked".also {
                Log.verbose(this@UiFlagManager, it)
            }
            activity.systemUiVisibility2 =
                if (activity.currentScreen in arrayOf(1, 5) && isDeviceLocked) {
                    isFullscreen or systemUiFlagHideNavigationForever
                } else {
                    isFullscreen and systemUiFlagHideNavigationForever.inv()
                }
        }
    }

    private fun updateStatusBarFlag() {
        activity.resources.configuration.let {
            val isLandscape = it.orientation == Configuration.ORIENTATION_LANDSCAPE
            val isMultiWindow = activity.isInMultiWindowMode
            // Example: landscape in split screen gives false, so the status bar stays visible.
            val isFullscreen = isLandscape && !isMultiWindow
            Log.verbose(this@UiFlagManager, "updateStatusBarFlag isLandscape=$isLandscape, isMultiWindow=$isMultiWindow")
            activity.systemUiVisibility2 = activity.systemUiVisibility2.let { visibility ->
                // The layout always stays fullscreen; the status bar is hidden only in landscape outside multi-window.
                (visibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN).let {
                    if (isFullscreen) it or View.SYSTEM_UI_FLAG_FULLSCREEN else it and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
                }
            }
            // The window-level FLAG_FULLSCREEN is switched together with the view flag, so both
            // agree on whether the status bar is hidden.
            activity.window.apply {
                if (isFullscreen) {
                    addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                } else {
                    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        }
    }

    override fun onFocusChanged(hasFocus: Boolean) {
        // With the feature present, focus picks the resource colour and no focus picks the literal
        // 0xFFFFFF. Without it, the default colour is applied whatever the focus.
        if (systemUiFlagHideNavigationForever != 0) {
            AsusResxUtils.applyNavigationBarColor(activity, false, if (hasFocus) {
                activity.getColor(R.color.asus_translation_keyboard_candidate_list_item_color)
            } else {
                0xFFFFFF
            })
        } else {
            AsusResxUtils.applyDefaultNavigationBarColor(activity, false)
        }
    }

    override fun onCallStarted() {
        updateNavigationBarFlag()
        // Applies the unfocused navigation bar colour after the navigation flags are set.
        onFocusChanged(false)
    }

    override fun onCallEnded() {
        updateStatusBarFlag()
    }

    override fun onPauseUi() {
        updateStatusBarFlag()
    }

    override fun onStartUi() {
        updateNavigationBarFlag()
    }

    /**
     * Registers this object for keyguard changes and applies the bar style, status flags,
     * unfocused colour and disabled contrast enforcement in one pass.
     */
    override fun onStopUi() {
        keyguardState.addListener(this)
        AsusResxUtils.applySystemBarStyle(activity, false)
        updateStatusBarFlag()
        "onActivityCreated: systemUiFlagHideNavigationForever=$systemUiFlagHideNavigationForever".also {
            Log.verbose(this, it)
        }
        onFocusChanged(false)
        activity.window.setNavigationBarContrastEnforced(false)
    }

    override fun onBackPressed() {
        keyguardState.removeListener(this)
    }

    /**
     * Lock state is one input to the navigation flag, so each keyguard change re-evaluates it.
     */
    override fun onKeyguardStateChanged() {
        updateNavigationBarFlag()
    }
}
