/*
 * Plays haptics on hardware reporting the touchsense feature, passing effect ids in the amplitude
 * slot of zero-length one-shots. The effects and the audio attributes are built lazily once and
 * then reused. Tick always plays. Both panel up/down calls play the same effect with the custom
 * attributes, and only when the system haptic-feedback setting equals 1.
 */
package com.teltario.asusincallui.vibratortech

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings

class ImmersionVibratorTech(
    private val context: Context
) : VibratorTech {
    companion object {
        const val PANEL_UP_DOWN_ID = 10021
        const val TICK_EFFECT_ID = 10005
        const val VIBRATION_VALUE = 9528
        const val TOUCHSENSE_SYSTEM_FEATURE = "asus.hardware.touchsense"
    }

    private val vibrator: Vibrator? by lazy {
        context.getSystemService(Vibrator::class.java)
    }

    private val panelUpDownEffect: VibrationEffect by lazy {
        createOneShotEffect(
            PANEL_UP_DOWN_ID
        )
    }

    private val tickEffect: VibrationEffect by lazy { createOneShotEffect(TICK_EFFECT_ID) }
    private val amplitudeAttributes: AudioAttributes by lazy { buildAudioAttributes(VIBRATION_VALUE) }

    /**
     * The usage field receives VIBRATION_VALUE instead of one of the AudioAttributes usage
     * constants, which is why the wrong-constant lint check is suppressed here.
     */
    @SuppressLint("WrongConstant")
    private fun buildAudioAttributes(amplitude: Int): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(amplitude)
            .build()
    }

    // The effect id is passed in the amplitude argument.
    private fun createOneShotEffect(id: Int): VibrationEffect {
        return VibrationEffect.createOneShot(0L, id)
    }

    /**
     * An unset value reads as 0, so panel feedback stays off unless the setting is exactly 1.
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
        // Requires both the feature flag and a vibrator with hardware; a null service yields
        // false.
        return context.packageManager.hasSystemFeature(TOUCHSENSE_SYSTEM_FEATURE) &&
                vibrator?.hasVibrator() == true
    }

    override fun playPanelUpDown() {
        if (isHapticFeedbackEnabled()) {
            vibrator?.vibrate(panelUpDownEffect, amplitudeAttributes)
        }
    }

    override fun playPanelUpDownFeedback() {
        if (isHapticFeedbackEnabled()) {
            vibrator?.vibrate(panelUpDownEffect, amplitudeAttributes)
        }
    }
}
