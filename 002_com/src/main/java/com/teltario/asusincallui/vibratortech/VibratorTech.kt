package com.teltario.asusincallui.vibratortech

/**
 * One way of playing the in-call haptic effects. InCallPresenter uses the first supported one.
 */
interface VibratorTech {
    fun isSupported(): Boolean

    fun playTick()

    fun playPanelUpDown()

    fun playPanelUpDownFeedback()
}
