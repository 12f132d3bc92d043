/*
 * A LayerDrawable that places its layers side by side in a row, each at a given size, vertically
 * centered and spacing pixels apart.
 */
package com.teltario.asusincallui.widget

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity

class LinearDrawable(private val spacing: Int)
    : LayerDrawable(arrayOfNulls<Drawable>(0)) {

    private var currentInset = 0
    private var layerIndex = 0

    fun addSizedLayer(drawable: Drawable, width: Int, height: Int) {
        addLayer(drawable)

        setLayerGravity(layerIndex, Gravity.START or Gravity.CENTER_VERTICAL)
        // With spacing 4 and widths 10 and 20, the layers start at 0 and 14.
        setLayerInsetStart(layerIndex, currentInset)
        setLayerSize(layerIndex, width, height)

        layerIndex++
        currentInset += width + spacing
    }
}
