/*
 * Shows one alert dialog whose message is the launching intent's "content" extra, and finishes the
 * activity when the user presses OK or cancels. The dialog is built in onResume, kept in a field
 * so later resumes reuse it, and dismissed in onDestroy if still showing.
 */
package com.teltario.asusincallui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class GenericDialog extends Activity {
    private AlertDialog mDialog;

    protected void onCreate(Bundle icicle) {
        Log.d("GenericDialog", "onCreate()...");
        super.onCreate(icicle);
        setContentView(R.layout.generic_dialog);
    }

    protected void onResume() {
        super.onResume();
        // Returning early keeps repeated resumes from stacking a second dialog over the first.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        Intent i = getIntent();
        // With no intent the message is empty, while an intent without the extra gives null.
        String content = i == null ? "" : i.getStringExtra("content");
        Log.d("GenericDialog", "onResume(): content " + content);
        AlertDialog dialog = new Builder(this).setTitle(R.string.ig_generic_dialog_title).setMessage(content).setPositiveButton(R.string.generic_dialog_ok, new OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // OK and cancel both finish the activity, so it is not left open without its
                // dialog.
                GenericDialog.this.finish();
            }
        }).setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                GenericDialog.this.finish();
            }
        }).create();
        // Dim the activity behind the dialog
        dialog.getWindow().addFlags(2);
        // Shown once; a later resume keeps the dialog that is already open.
        mDialog = dialog;
        dialog.show();
    }

    protected void onDestroy() {
        Log.d("GenericDialog", "onDestroy()...");
        // Dismissing the dialog before the activity is destroyed keeps its window from leaking.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
