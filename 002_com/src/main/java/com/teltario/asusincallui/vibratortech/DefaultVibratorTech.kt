/*
 * Fallback haptics using the standard vibrator: a tick is a 20 ms one-shot at default amplitude,
 * and the panel up/down calls do nothing.
 */
package com.teltario.asusincallui.vibratortech

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

class DefaultVibratorTech(
    private val context: Context
) : VibratorTech {
    /**
     * If this is null, playTick does nothing and isSupported returns false.
     */
    private val vibrator: Vibrator? by lazy {
        context.getSystemService(Vibrator::class.java)
    }

    private val oneShot20Effect: VibrationEffect by lazy {
        VibrationEffect.createOneShot(
            20,
            VibrationEffect.DEFAULT_AMPLITUDE
        )
    }

    override fun playTick() {
        vibrator?.vibrate(oneShot20Effect)
    }

    override fun isSupported(): Boolean {
        return vibrator?.hasVibrator() == true
    }

    override fun playPanelUpDown() {
    }

    override fun playPanelUpDownFeedback() {
    }
}
