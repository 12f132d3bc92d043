/*
 * Reads two fingerprint call settings from global settings on each access, where a nonzero value
 * means on and a missing one means off. Long press counts only while answer-call is off.
 */
package com.teltario.asusincallui.externalstate

import android.content.Context
import android.provider.Settings

class FingerprintSettingState(private val context: Context) {

    val isAnswerCallEnabled: Boolean
        get() {
            return Settings.Global.getInt(
                context.contentResolver,
                "asus_fingerprint_id_answer_call",
                0
            ) != 0
        }

    val isLongPressEnabled: Boolean
        get() {
            return !isAnswerCallEnabled && Settings.Global.getInt(
                context.contentResolver,
                "asus_fingerprint_long_press",
                0
            ) != 0
        }

    companion object
}
