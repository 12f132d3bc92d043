/*
 * Builds AlertDialogs styled for the current theme: the builder wraps its context in the theme
 * that AsusResxUtils returns for themeState's light-mode flag. In dark mode it passes the title
 * and all three button labels through themeState.colorizeTitle. Each resource-id overload turns
 * the id into text with getText and calls its CharSequence overload, so the coloring happens in
 * one place.
 */
package com.teltario.asusincallui.widget

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.view.ContextThemeWrapper
import com.teltario.asusincallui.externalstate.ThemeState
import com.teltario.commonresx.AsusResxUtils

class ThemeAlertDialog {

    companion object {
        /**
         * Decided by isLightMode alone; it lives in the companion so the Builder can call it in
         * its superclass constructor call.
         */
        fun resolveThemeResId(context: Context, themeState: ThemeState): Int {
            val isLightTheme = themeState.isLightMode
            return AsusResxUtils.getThemeResId(context, isLightTheme)
        }
    }

    open class Builder(context: Context, private val themeState: ThemeState)
        : AlertDialog.Builder(ContextThemeWrapper(context,
                resolveThemeResId(context, themeState))) {

        override fun setTitle(titleId: Int): AlertDialog.Builder {
            return setTitle(context.getText(titleId))
        }

        override fun setTitle(title: CharSequence): AlertDialog.Builder {
            // Colors are chosen from isDarkMode, while the theme comes from isLightMode, so the
            // two flags act independently.
            return super.setTitle(if (themeState.isDarkMode)
                themeState.colorizeTitle(title)
            else title)
        }

        override fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener?): AlertDialog.Builder {
            return setPositiveButton(context.getText(textId), listener)
        }

        override fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?): AlertDialog.Builder {
            // Button labels get the same colorizeTitle treatment as the title when dark mode is
            // on.
            return super.setPositiveButton(if (themeState.isDarkMode)
                themeState.colorizeTitle(text)
            else text, listener)
        }

        override fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?): AlertDialog.Builder {
            return setNegativeButton(context.getText(textId), listener)
        }

        override fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?): AlertDialog.Builder {
            return super.setNegativeButton(if (themeState.isDarkMode)
                themeState.colorizeTitle(text)
            else text, listener)
        }

        override fun setNeutralButton(textId: Int, listener: DialogInterface.OnClickListener?): AlertDialog.Builder {
            return setNeutralButton(context.getText(textId), listener)
        }

        override fun setNeutralButton(text: CharSequence, listener: DialogInterface.OnClickListener?): AlertDialog.Builder {
            return super.setNeutralButton(if (themeState.isDarkMode)
                themeState.colorizeTitle(text)
            else text, listener)
        }
    }
}
