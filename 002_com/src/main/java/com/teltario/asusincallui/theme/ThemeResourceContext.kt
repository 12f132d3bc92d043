/*
 * Wraps a Context so getResources returns a theme pack's Resources instead of the app's own.
 */
package com.teltario.asusincallui.theme

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources

class ThemeResourceContext(
    context: Context,
    private val fixedResources: Resources,
) : ContextWrapper(context) {

    override fun getResources(): Resources {
        return fixedResources
    }
}
