package com.teltario.asusincallui.vibratortech

/**
 * Used when no vibrator is supported: plays nothing.
 */
class EmptyVibratorTech : VibratorTech {
    override fun isSupported(): Boolean {
        return false
    }

    override fun playTick() {
    }

    override fun playPanelUpDown() {
    }

    override fun playPanelUpDownFeedback() {
    }
}
