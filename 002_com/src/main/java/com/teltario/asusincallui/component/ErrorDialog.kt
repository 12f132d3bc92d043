/*
 * Shows an alert with the disconnect-cause description of whatever call CallList reports as its
 * error call, and dismisses it when that call becomes null. onStopUi registers with CallList and
 * applies the current error call, while onBackPressed unregisters and dismisses. While a dialog is
 * stored, setDialog keeps a finish lock on the activity. Both OK and cancel go through
 * onDialogDismissed, which releases the lock and tells CallList and InCallPresenter that the error
 * was acknowledged.
 */
package com.teltario.asusincallui.component

import android.app.AlertDialog
import android.view.WindowManager
import com.teltario.asusincallui.Call
import com.teltario.asusincallui.CallList
import com.teltario.asusincallui.InCallActivity
import com.teltario.asusincallui.InCallPresenter
import com.teltario.asusincallui.externalstate.ThemeState
import com.teltario.asusincallui.widget.ThemeAlertDialog

class ErrorDialog(
    private val activity: InCallActivity,
    private val themeState: ThemeState
) : InCallActivityComponent, CallList.Listener {

    private var dialog: AlertDialog? = null

    override fun onStopUi() {
        CallList.getInstance().addListener(this)
        // Applies the error state that already exists, without waiting for the next change.
        onCallChanged(CallList.getInstance().getErrorCall())
    }

    override fun onBackPressed() {
        CallList.getInstance().removeListener(this)
        dismissDialog()
    }

    private fun dismissDialog() {
        dialog?.dismiss()
        setDialog(null)
    }

    /**
     * Ties the activity's finish lock to the stored dialog, so adding and removing stay paired.
     */
    private fun setDialog(alertDialog: AlertDialog?) {
        dialog = alertDialog
        if (dialog != null) {
            activity.addFinishLock(this)
        } else {
            activity.removeFinishLock(this)
        }
    }

    override fun onCallChanged(call: Call?) {
        if (call == null) {
            dismissDialog()
        } else {
            showError(call.disconnectCause.description.toString())
        }
    }

    private fun showError(message: String) {
        // Each non-null change replaces the current dialog rather than stacking another one.
        dismissDialog()
        val dialog = ThemeAlertDialog.Builder(activity, themeState)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                onDialogDismissed()
            }
            .setOnCancelListener { _ ->
                onDialogDismissed()
            }
            .create()
        // The dim flag is added before show() so it applies from the first frame.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.show()
        setDialog(dialog)
    }

    private fun onDialogDismissed() {
        // The dialog is already closing here, so only the reference and lock are cleared, not
        // dismiss() again.
        setDialog(null)
        CallList.getInstance().onErrorDialogDismissed()
        InCallPresenter.getInstance().onDismissDialog()
    }
}
