package com.teltario.asusincallui.util

import android.content.Context
import android.view.accessibility.AccessibilityManager

class AccessibilityUtil {

    companion object {
        /**
         * Whether an accessibility service is on, in which case announcements are sent.
         */
        fun isAccessibilityEnabled(context: Context): Boolean {
            val accessibilityManager = context.getSystemService(AccessibilityManager::class.java)
            return accessibilityManager != null && accessibilityManager.isEnabled
        }
    }
}
