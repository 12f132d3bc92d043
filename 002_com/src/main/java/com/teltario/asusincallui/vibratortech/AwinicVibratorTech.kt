/*
 * Plays haptics on a vibrator that takes effect ids in place of amplitudes. Each effect is built
 * lazily once as a zero-length one-shot carrying its id and is then reused. Tick always plays,
 * while both panel up/down calls play the same effect only when the system haptic-feedback setting
 * is on. isSupported requires either the system feature or AsusUtils.isI005Device, plus a vibrator
 * that reports hardware.
 */
package com.teltario.asusincallui.vibratortech

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import com.teltario.asusincallui.AsusUtils

class AwinicVibratorTech(
    private val context: Context
) : VibratorTech {
    companion object {
        const val TICK_EFFECT_ID = 90007
        const val PANEL_UP_DOWN_ID = 90009
        const val ASUS_VIBRATION_SYSTEM_FEATURE = "asus.vibration.lib"
    }

    private val vibrator: Vibrator? by lazy {
        context.getSystemService(Vibrator::class.java)
    }

    private val tickEffect: VibrationEffect by lazy { createOneShotEffect(TICK_EFFECT_ID) }
    private val panelUpDownEffect: VibrationEffect by lazy { createOneShotEffect(PANEL_UP_DOWN_ID) }

    // The effect id is passed in the amplitude argument.
    private fun createOneShotEffect(id: Int): VibrationEffect {
        return VibrationEffect.createOneShot(0L, id)
    }

    /**
     * A missing setting reads as 0, so feedback counts as off unless the value is exactly 1.
     */
    private fun isHapticFeedbackEnabled(): Boolean {
        return Settings.System.getInt(
            context.contentResolver,
            Settings.System.HAPTIC_FEEDBACK_ENABLED,
            0
        ) == 1
    }

    override fun playTick() {
        vibrator?.vibrate(tickEffect)
    }

    override fun isSupported(): Boolean {
        return (context.packageManager.hasSystemFeature(ASUS_VIBRATION_SYSTEM_FEATURE)
                || AsusUtils.isI005Device) && vibrator?.hasVibrator() == true
    }

    override fun playPanelUpDown() {
        if (isHapticFeedbackEnabled()) {
            vibrator?.vibrate(panelUpDownEffect)
        }
    }

    override fun playPanelUpDownFeedback() {
        if (isHapticFeedbackEnabled()) {
            vibrator?.vibrate(panelUpDownEffect)
        }
    }
}
