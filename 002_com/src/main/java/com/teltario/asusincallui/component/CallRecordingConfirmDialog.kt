/*
 * Shows a non-cancelable call-recording confirmation dialog whenever the shared UiStateManager's
 * confirm-dialog flag turns on, and dismisses it when the flag turns off. onStopUi applies the
 * current flag and registers as a listener, after which onConfirmDialogChanged drives
 * updateShowing. onBackPressed stores the "don't ask again" box state as pending, closes the
 * dialog and unregisters. OK turns recording on and checks permissions, Cancel turns it off and
 * stops it, and both clear the flag through finishAndReset.
 */
package com.teltario.asusincallui.component

import android.app.AlertDialog
import android.widget.CheckBox
import com.teltario.asusincallui.CallList
import com.teltario.asusincallui.InCallActivity
import com.teltario.asusincallui.InCallPresenter
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.R
import com.teltario.asusincallui.UiStateManager
import com.teltario.asusincallui.callrecording.AsusCallRecordingManager
import com.teltario.asusincallui.externalstate.ThemeState
import com.teltario.asusincallui.widget.ThemeAlertDialog

class CallRecordingConfirmDialog(
    private val activity: InCallActivity,
    private val themeState: ThemeState
) : InCallActivityComponent, UiStateManager.Listener {

    private val uiStateManager by lazy { InCallPresenter.getInstance().getUiStateManager() }

    private val callRecordingManager by lazy {
        AsusCallRecordingManager.getInstance()
    }
    private var confirmDialog: AlertDialog? = null
    /**
     * Last flag value that updateShowing applied, so repeated notifications with the same value do
     * nothing; dismissDialog and finishAndReset leave it unchanged.
     */
    private var showing: Boolean = false
    /**
     * Valid only while confirmDialog is held; dismissDialog clears both together.
     */
    private var dontAskAgainBox: CheckBox? = null


    private fun dismissDialog() {
        confirmDialog?.dismiss()
        confirmDialog = null
        dontAskAgainBox = null
    }

    private fun onCancelClicked() {
        Log.verbose(this, "onCancelClicked")
        callRecordingManager.setCallRecordingEnabled(false)
        callRecordingManager.stopCallRecording()
        finishAndReset()
    }

    private fun finishAndReset() {
        dismissDialog()
        uiStateManager.setConfirmDialogShowing(false)
    }

    private fun onOkClicked() {
        Log.verbose(this, "onOkClicked")
        val dialog = confirmDialog
        val dontAskAgain = dontAskAgainBox
        val call = CallList.getInstance().getPrimaryCallForState(InCallPresenter.getInstance().inCallState)

        // Recording is enabled only when the dialog, its checkbox and a primary call for the
        // current in-call state all exist; otherwise OK just closes the dialog and clears the
        // flag.
        if (dialog != null && dontAskAgain != null && call != null) {
            // A checked box also calls disableRecordingPreference, so the preference is changed as
            // well as recording being enabled.
            if (dontAskAgain.isChecked) {
                callRecordingManager.disableRecordingPreference()
            }
            callRecordingManager.setCallRecordingEnabled(true)
            callRecordingManager.checkPermissionState()
        }
        finishAndReset()
    }

    private fun updateShowing(isShowing: Boolean) {
        if (showing != isShowing) {
            showing = isShowing
            Log.verbose(this, "isShowing:$showing")
            if (isShowing) {
                showDialog()
            } else {
                dismissDialog()
            }
        }
    }

    private fun showDialog() {
        // Clears any earlier dialog and checkbox reference, so only one confirmation dialog is
        // ever held.
        dismissDialog()
        confirmDialog = ThemeAlertDialog.Builder(activity, themeState)
            .setMessage(R.string.sound_recorder_notification_msg)
            .setView(R.layout.asus_call_recording_confirm_dialog_view)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                onOkClicked()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                onCancelClicked()
            }
            .show()
            .apply {
                // The lookup runs after show(), once the custom layout is part of the dialog; the
                // !! throws if that layout lacks the checkbox id.
                dontAskAgainBox = findViewById<CheckBox>(R.id.asus_call_recording_confirm_dialog_view_dont_ask_again)!!.also { dontAskAgainBox ->
                    dontAskAgainBox.setChecked(uiStateManager.isPending)
                    if (themeState.isDarkMode) {
                        dontAskAgainBox.buttonTintList = themeState.getCheckBoxColorList()
                    }
                }
            }
    }

    override fun onConfirmDialogChanged() {
        updateShowing(uiStateManager.isConfirmDialogShowing())
    }

    override fun onCallStarted() {
        // The flag is cleared on every screen except screen 2, where the dialog may stay up.
        if (activity.getCurrentScreen() != 2) {
            uiStateManager.setConfirmDialogShowing(false)
        }
    }

    override fun onStopUi() {
        updateShowing(uiStateManager.isConfirmDialogShowing())
        uiStateManager.addListener(this)
    }

    override fun onBackPressed() {
        if (showing) {
            // Saves the box state only when a dialog was showing, using false if no checkbox is
            // held, so the next showDialog can restore it.
            uiStateManager.setPending(dontAskAgainBox?.isChecked ?: false)
        }
        dismissDialog()
        // Resetting this means the next onStopUi reopens the dialog if the flag is still set.
        showing = false
        uiStateManager.removeListener(this)
    }
}
