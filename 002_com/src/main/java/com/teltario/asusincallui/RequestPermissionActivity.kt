/*
 * Filters the permission names passed in the "permission_array" extra down to those not yet
 * granted and asks for them through the system permission dialog. If a denied permission no longer
 * has a rationale to show, a themed dialog lists the missing permissions and can open this app's
 * settings page. The stage field records which dialog is up. It is saved in onSaveInstanceState
 * and read back in onCreate, so a recreated activity neither asks twice nor loses the detail
 * dialog. The activity owns the dialog it shows and dismisses it on destroy.
 */
package com.teltario.asusincallui

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import android.text.Html
import com.teltario.asusincallui.externalstate.SettingsThemeState
import com.teltario.asusincallui.externalstate.ThemeState
import com.teltario.asusincallui.util.PermissionsUtil
import com.teltario.asusincallui.widget.ThemePermissionDialog

class RequestPermissionActivity : BaseActivity() {
    companion object {}

    // 1: no dialog shown yet, 2: native permission dialog showing, 3: detail dialog shown
    private var stage = 1
    private var dialog: AlertDialog? = null

    /**
     * Builds the HTML message from three parts: the notification sentence with the phone app label
     * inserted, a bold bulleted label per permission, and a closing text. For example,
     * [READ_CONTACTS, READ_PHONE_STATE] gives "<b> - contacts label</b><br><b> - phone label</b>"
     * between the two texts.
     */
    private fun getDetailContent(missed: List<String>): String {
        val detail = missed.asSequence()
            .map { getPermissionGroupLabel(it) }
            .joinToString("</b><br><b> - ", "<b> - ", "</b>")
        val notification = getString(R.string.permission_notification_content)
            .format(getString(R.string.phoneAppLabel))
        return notification + "<br><br>" + detail + "<br><br>" +
                getString(R.string.permission_dialog_content_below)
    }

    /**
     * Only these five permissions have labels; any other name gives an empty label, so its bullet
     * shows just " - ".
     */
    private fun getPermissionGroupLabel(p: String): String = when(p) {
        POST_NOTIFICATIONS -> getString(R.string.necessary_permission_post_notifications)
        READ_EXTERNAL_STORAGE -> getString(R.string.permgrouplab_storage)
        READ_PHONE_STATE -> getString(R.string.permgrouplab_phone)
        READ_MEDIA_IMAGES -> getString(R.string.permlab_read_media_image)
        READ_CONTACTS -> getString(R.string.permgrouplab_contacts)
        else -> ""
    }

    /**
     * More than one missing permission uses the collective icon. A single known permission uses
     * its own icon, and an empty list or an unknown name gives 0.
     */
    private fun getDialogIcon(missed: List<String>) = when {
        missed.size > 1 -> R.drawable.asusresx_ic_collective_permission_request_dialog
        else -> when(missed.firstOrNull()) {
            POST_NOTIFICATIONS -> R.drawable.asusresx_ic_notifications_permission_request_dialog
            READ_EXTERNAL_STORAGE -> R.drawable.asusresx_ic_storage_permission_request_dialog
            READ_PHONE_STATE -> R.drawable.asusresx_ic_phone_permission_request_dialog
            READ_MEDIA_IMAGES -> R.drawable.asusresx_ic_photos_videos_permission_request_dialog
            READ_CONTACTS -> R.drawable.asusresx_ic_contacts_permission_request_dialog
            else -> 0
        }
    }

    private fun showDetailDialog(missed: List<String>) {
        Log.verbose(this, "showDetailDialog $missed")
        // Stage 3 is set before showing, so a save during display restores this dialog rather than
        // asking again.
        stage = 3
        // Dismisses any dialog already shown, so the field holds only one.
        dialog?.dismiss()
        dialog = ThemePermissionDialog.Builder(this, themeState).apply {
            setIconResource(getDialogIcon(missed))
            setTitle(R.string.permission_dialog_title)
            setMessage(Html.fromHtml(getDetailContent(missed), Html.FROM_HTML_MODE_LEGACY))
            // Every way out of the dialog finishes the activity; the positive button opens the
            // settings page first.
            setPositiveButton(R.string.permission_grant_now) { _, _ ->
                openAppSettings()
                finish()
            }
            setNegativeButton(R.string.permission_dialog_cancel) { _, _ ->
                finish()
            }
            setOnCancelListener {
                finish()
            }
        }.show()
    }

    private fun requestNativePermissions(missed: List<String>) {
        stage = 2
        // Request code 0 is the only code that onRequestPermissionsResult handles.
        requestPermissions(missed.toTypedArray(), 0)
    }

    private fun openAppSettings() {
        // Opens the system app-details settings screen for this package, passing the fragment-args
        // key "permission_settings" and a highlight count of 3.
        val intent = Intent()
            .setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
            .setData(Uri.parse("package:$packageName"))
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
            .putExtra(":settings:fragment_args_key", "permission_settings")
            .putExtra(":settings:fragment_args_key_highlight_times", 3)
        // A failed launch is only printed, and the caller still finishes the activity.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getThemeResId2(): Int = R.style.Theme_InCallSetting_Translucent
    override fun createThemeState(): ThemeState = SettingsThemeState(this)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A missing extra becomes an empty array, which leaves nothing missing and finishes at
        // once.
        val requested = intent.getStringArrayExtra("permission_array") ?: arrayOf()
        val missed = requested.filter { !PermissionsUtil.checkPermission(this, it) }
        if (missed.isEmpty()) {
            Log.verbose(this, "onCreate: all Permission requested is already granted")
            // Finishes without setResult, so the caller gets the default RESULT_CANCELED.
            return finish()
        }
        // A null bundle means a fresh start, which is stage 1.
        when (bundle?.getInt("stage", 1) ?: 1) {
            2 -> {
                Log.verbose(this, "onCreate: Native dialog is showing. Just wait.")
                // Nothing is requested again; the pending system dialog still delivers its result
                // to onRequestPermissionsResult.
                stage = 2
            }
            3 -> {
                Log.verbose(this, "onCreate: Detail dialog has been shown. Show it again.")
                // The list is recomputed from current grants, so permissions granted in settings
                // meanwhile are dropped from the dialog.
                showDetailDialog(missed)
            }
            1 -> {
                Log.verbose(this, "onCreate: No dialog is showing. Show native first.")
                requestNativePermissions(missed)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog window from outliving the activity.
        dialog?.dismiss()
        dialog = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.verbose(this, "onRequestPermissionsResult: requestCode == $requestCode")
        when(requestCode) {
            0 -> {
                // Pairs each name with its result by index. For example, [CONTACTS, PHONE] with
                // [GRANTED, DENIED] gives [PHONE]. Empty arrays give an empty list and fall
                // through to finish.
                val missed = permissions.filterIndexed { i, _ -> grantResults[i] != PERMISSION_GRANTED }
                // One denied permission without a rationale is enough to show the detail dialog,
                // which then lists every denied permission.
                if (missed.any { !shouldShowRequestPermissionRationale(it) }) {
                    showDetailDialog(missed)
                    return
                }
                Log.verbose(this, "onRequestPermissionsResult: No detail is requested. finish. Missed=$missed")
                // RESULT_OK is set even when some permissions are still denied, as long as each
                // still has a rationale.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("stage", stage)
    }
}
