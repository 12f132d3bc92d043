/*
 * Stateless color helpers that resolve a theme attribute color for light or dark mode through the
 * resource library, scale a color's alpha, mix two colors' RGB channels linearly, and format a
 * color as hex text.
 */
package com.teltario.asusincallui.util

import android.content.Context
import android.graphics.Color
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import com.teltario.commonresx.AsusResxTheme
import com.teltario.commonresx.AsusResxUtils

object ColorUtil {

    fun resolveThemeColor(context: Context, @AttrRes attrResId: Int, isDarkMode: Boolean): Int {
        val themeResId = AsusResxUtils.getThemeResId(context, isDarkMode)
        return AsusResxTheme.getThemeColor(context, themeResId, attrResId)
    }

    fun scaleAlpha(@ColorInt color: Int, factor: Float): Int {
        // Alpha is multiplied, then rounded, and the RGB channels stay unchanged; alpha 200 with
        // factor 0.5 gives 100.
        val alpha = Math.round(Color.alpha(color) * factor)
        return ColorUtils.setAlphaComponent(color, alpha)
    }

    fun blendColors(@ColorInt color1: Int, @ColorInt color2: Int, ratio: Float): Int {
        val r1 = Color.red(color1) / 255.0f
        val g1 = Color.green(color1) / 255.0f
        val b1 = Color.blue(color1) / 255.0f
        val r2 = Color.red(color2) / 255.0f
        val g2 = Color.green(color2) / 255.0f
        val b2 = Color.blue(color2) / 255.0f
        // Ratio 0 yields color1 and ratio 1 yields color2; toInt truncates, so 255 and 0 at 0.5
        // give 127, and Color.rgb makes the result fully opaque.
        val inverseRatio = 1.0f - ratio
        return Color.rgb(
            ((r1 * inverseRatio + r2 * ratio) * 255.0f).toInt(),
            ((g1 * inverseRatio + g2 * ratio) * 255.0f).toInt(),
            ((b1 * inverseRatio + b2 * ratio) * 255.0f).toInt()
        )
    }

    fun toHexString(@ColorInt color: Int): String {
        // Prints eight hex digits with alpha first, so opaque red becomes #FFFF0000.
        return String.format("#%08X", color)
    }
}
