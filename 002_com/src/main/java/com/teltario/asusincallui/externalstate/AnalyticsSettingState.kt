/*
 * Decides at construction whether analytics may run: never on userdebug builds, and on China SKU
 * builds only when the dialer reports user consent. A warning is logged for each refusal.
 */
package com.teltario.asusincallui.externalstate

import android.content.Context
import com.teltario.asusincallui.AsusUtils
import com.teltario.asusincallui.CommunicateWithDialerHelper
import com.teltario.asusincallui.Log

class AnalyticsSettingState(context: Context) {

    private val analyticsAllowed: Boolean = readUserAllowAnalytics(context)
    /**
     * Example: a non-userdebug China SKU build without consent gives true && (false || false) =
     * false.
     */
    val analyticsEnabled: Boolean
        get() = isRestrictedBuild && (!isCnSku || analyticsAllowed)

    init {
        if (!isRestrictedBuild)
            Log.warning("AnalyticsSettingState", "Userdebug device or Cta security")

        if (isCnSku && !analyticsAllowed)
            Log.warning("AnalyticsSettingState", "User not allow in CN sku")
    }

    companion object {
        private const val IS_USER_ALLOW_ANALYTIC = "is_user_allow_analytic"
        private val isRestrictedBuild = !AsusUtils.isUserdebug()
        private val isCnSku = AsusUtils.isChinaSku()
    }

    private fun readUserAllowAnalytics(context: Context?): Boolean {
        if (context == null) return false
        return CommunicateWithDialerHelper.isUserAllowAnalytic(context, IS_USER_ALLOW_ANALYTIC)
    }
}
