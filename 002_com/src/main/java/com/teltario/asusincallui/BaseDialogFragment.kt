/*
 * Gives dialog fragments the ThemeState of their host, which must be an InCallActivity.
 */
package com.teltario.asusincallui

import androidx.fragment.app.DialogFragment
import com.teltario.asusincallui.externalstate.ThemeState

open class BaseDialogFragment : DialogFragment() {
    protected val themeState: ThemeState
        get() = (requireActivity() as InCallActivity).themeState
}
