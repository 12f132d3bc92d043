/*
 * Exposes two in-call settings to other apps through a content provider. query answers only the
 * boot-completed path, returning a one-row cursor that holds the heads-up notification setting.
 * update writes the auto-display-dialpad value from the given ContentValues into
 * InCallPreferences. insert, delete and getType do nothing.
 */
package com.teltario.asusincallui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class AsusIncallProvider : ContentProvider() {

    private val tag = "AsusIncallProvider"
    private val contentScheme = "content://"
    private val authority = "com.teltario.asusincallui.asusincallprovider"
    private val actionBootCompleted = "action_notify_incall_boot_completed"
    private val actionDataTransferRestore = "action_notify_incall_do_data_transfer_restore"
    private val headsUpKey = "asus_enable_heads_up_notification"

    private var uriMatcher = UriMatcher(-1)

    private var bootCompletedCode = 0
    private val dataTransferCode = 1

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0;
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    /**
     * The path action_notify_incall_boot_completed maps to 0 and
     * action_notify_incall_do_data_transfer_restore maps to 1. Unmatched URIs give -1, the
     * matcher's no-match code.
     */
    override fun onCreate(): Boolean {
        uriMatcher.addURI(authority, actionBootCompleted, bootCompletedCode);
        uriMatcher.addURI(authority, actionDataTransferRestore, dataTransferCode);
        return false
    }


    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val cursorType = uriMatcher.match(uri);
        // boot completed.
        if (cursorType == bootCompletedCode) {
            Log.debugTagged(tag, "get request: dialer send: boot completed.")
            // The single column asus_enable_heads_up_notification holds 1 when enabled, 0 when
            // not, and null if the provider has no context.
            val cursor = MatrixCursor(arrayOf<String?>(headsUpKey))
            cursor.addRow(arrayOf(this.context?.let { if (InCallPreferences(it).isHeadsUpNotificationEnabled()) 1 else 0 }))
            return cursor
        } else {
            // The data-transfer path and unmatched URIs both get null.
            return null
        }
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        Log.debugTagged(tag, "update values = $values")
        // The URI, selection and arguments are ignored. Only the key asus_auto_display_dialpad is
        // read, and the returned count is always 0.
        values?.let {
            val isAutoDisplayDialpad = it.getAsBoolean("asus_auto_display_dialpad")
            Log.debugTagged(tag, "Receiced isAutoDisplayDialpad = $isAutoDisplayDialpad")

            context?.let { ctx ->
                InCallPreferences(ctx).setAutoDisplayDialpad(isAutoDisplayDialpad)
            }
        }
        return 0
    }

}
