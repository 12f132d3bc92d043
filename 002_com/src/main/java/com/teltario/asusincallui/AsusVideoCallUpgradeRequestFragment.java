/*
 * A dialog fragment asking whether to accept a video call upgrade. onCreateDialog builds a themed
 * alert dialog with this fragment as both the button listener and the cancel listener. OK accepts
 * through InCallPresenter, and Cancel or cancelling the dialog rejects through it. The lifecycle
 * overrides only log and delegate.
 */
package com.teltario.asusincallui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.teltario.asusincallui.widget.ThemeAlertDialog;

/**
 * Dialog that appears to ask the user upgrade to video call request
 */
public class AsusVideoCallUpgradeRequestFragment extends BaseDialogFragment implements
        DialogInterface.OnClickListener {
    private static final String logTag = AsusVideoCallUpgradeRequestFragment.class.getSimpleName();

    @Override
    public void onAttach(Activity activity) {
        Log.debugTagged(logTag, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Log.debugTagged(logTag, "onDetach");
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new ThemeAlertDialog.Builder(requireActivity(), getThemeState())
                .setMessage(R.string.video_call_upgrade_dialog_text)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
        // Sends a cancel of the dialog to onCancel, which rejects just as the negative button
        // does.
        dialog.setOnCancelListener(this);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        InCallPresenter.getInstance().rejectActiveVideoUpgrade();
    }

    /**
     * Respond to clicks, "ok" button means accept the upgrade. "cancel" means reject the upgrade
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.debugTagged(logTag, "onClick(): which = " + which);
        // Other button values, such as BUTTON_NEUTRAL, do nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            InCallPresenter.getInstance().acceptActiveVideoUpgrade();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            InCallPresenter.getInstance().rejectActiveVideoUpgrade();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.debugTagged(logTag, "onDismiss");
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Only delegates to the base show.
        super.show(fragmentManager, tag);
    }
}
