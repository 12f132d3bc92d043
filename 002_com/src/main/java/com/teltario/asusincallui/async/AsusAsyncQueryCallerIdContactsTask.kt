/*
 * Looks up caller ID details for a number from an external caller ID content provider on a
 * background thread and hands a CallerInfo, or null, to a listener. startCallerIdQuery builds the
 * task, attaches the call id and runs it on the thread pool. onPreExecute registers the task with
 * AsusInCallAsyncTaskManager under that id, and onPostExecute removes it before notifying, so the
 * manager can cancel it through onCancel in between. The provider query is skipped entirely when
 * the caller ID package is not installed.
 */
package com.teltario.asusincallui.async

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.CancellationSignal
import android.text.TextUtils
import com.teltario.asusincallui.CallerInfo
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.util.PhoneNumberHelper

class AsusAsyncQueryCallerIdContactsTask(private val context: Context, private val number: String,
                                         private val listener: OnQueryCompleteListener) :
        AsyncTask<Void, CallerInfo?, CallerInfo?>(), AsusInCallAsyncTaskManager.CancelableTask {
    companion object {
        private val callerIdPackage = "com.teltario.callerid"
        private const val contentScheme = "content"
        private const val callerIdAuthority = "com.teltario.callerid.touchpal.provider"

        @JvmStatic
        fun isPackageInstalled(packageManager: PackageManager): Boolean {
            return try {
                packageManager.getPackageInfo(callerIdPackage, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        @JvmStatic
        fun startCallerIdQuery(context: Context, callId: String, number: String, listener: OnQueryCompleteListener) {
            AsusAsyncQueryCallerIdContactsTask(context, number, listener).apply {
                // callId must be set before execution because onPreExecute reads it to register
                // the task.
                this.callId = callId
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    private var callId: String? = null
    /**
     * Non-null only while the provider query is running, so onCancel can abort a query in
     * progress.
     */
    private var cancellationSignal: CancellationSignal? = null

    interface OnQueryCompleteListener {
        fun onQueryComplete(callerInfo: CallerInfo?)
    }

    // Column names and query parameters of the caller ID provider
    private object CallerIdLookup {
        val numberColumn = "number"
        val displayNameColumn = "display_name"
        val photoUriColumn = "photo_uri"
        val locationColumn = "location"
        val tagNameColumn = "tag_name"

        val timeoutKey = "timeout"
        val timeoutValue = "5000"
    }

    private fun queryCallerIdInfo(): CallerInfo? {
        if (!isPackageInstalled(context.packageManager)) {
            Log.verbose(this, "CallerId package is not exist, return.")
            return null
        }

        val uri = Uri.Builder().apply {
            scheme(contentScheme)
            authority(callerIdAuthority)
            path(CallerIdLookup.numberColumn)
            appendPath(number)
            appendQueryParameter(CallerIdLookup.timeoutKey, CallerIdLookup.timeoutValue)
        }.build()

        cancellationSignal = CancellationSignal()

        val projection = arrayOf(CallerIdLookup.displayNameColumn, CallerIdLookup.photoUriColumn,
                CallerIdLookup.locationColumn, CallerIdLookup.tagNameColumn)

        val cursor = context.contentResolver?.query(uri, projection, null, null, null, cancellationSignal)
        cancellationSignal = null

        var c: CallerInfo? = null

        if (cursor != null) {
            // Only the first row is read; an empty cursor or a null cursor leaves the result null.
            if (cursor.moveToFirst()) {
                c = CallerInfo()

                val nameIndex = cursor.getColumnIndex(CallerIdLookup.displayNameColumn)
                val photoUriIndex = cursor.getColumnIndex(CallerIdLookup.photoUriColumn)
                val locationIndex = cursor.getColumnIndex(CallerIdLookup.locationColumn)
                val tagIndex = cursor.getColumnIndex(CallerIdLookup.tagNameColumn)

                // A missing column (index -1) leaves the matching field at its CallerInfo default.
                if (nameIndex != -1) {
                    c.name = cursor.getString(nameIndex)
                }
                if (photoUriIndex != -1) {
                    // A null or empty photo string leaves photoUri unset instead of parsing it.
                    cursor.getString(photoUriIndex)?.let { photoUri ->
                        if (!TextUtils.isEmpty(photoUri)) {
                            c.photoUri = Uri.parse(photoUri)
                        }
                    }
                }
                if (locationIndex != -1) {
                    c.location = cursor.getString(locationIndex)
                }
                if (tagIndex != -1) {
                    c.tagName = cursor.getString(tagIndex)
                }

                // Falls back to the raw number when formatting returns null.
                c.phoneNumber = PhoneNumberHelper.formatNumber(context, number) ?: number

                // A row counts as yellow-page info only when it carries a non-empty name; a row
                // with only a location or tag does not.
                if (!TextUtils.isEmpty(c.name)) {
                    c.isYellowPageInfo = true
                }
            }
            cursor.close()
        }

        Log.verbose(this, "getCallerIdInfo caller ID exists = ${c != null}" +
                ", isYellowPageInfo = ${c?.isYellowPageInfo}")
        Log.verbose(this, "getCallerIdInfo number = ${Log.redact(c?.phoneNumber)}" +
                ", name = ${Log.redact(c?.name)}" +
                ", location = ${c?.location}" +
                ", photoUri = ${c?.photoUri}" +
                ", tagName = ${c?.tagName}")

        return c
    }

    override fun doInBackground(vararg params: Void?): CallerInfo? {
        Log.verbose(this, "doInBackground start query CallerId")
        return queryCallerIdInfo()
    }

    override fun onPostExecute(callerInfo: CallerInfo?) {
        Log.verbose(this, "notify listener=$listener")
        // Only tasks started with a call id were registered, so only those are removed.
        callId?.also { id ->
            AsusInCallAsyncTaskManager.removeTask(id, this)
        }
        listener.onQueryComplete(callerInfo)
    }

    override fun onCancel() {
        // cancel(true) interrupts the worker and makes AsyncTask skip onPostExecute, so the
        // listener is not notified after cancellation; the signal also aborts the provider query
        // if it is still running.
        cancel(true)
        val signal = cancellationSignal
        if (signal != null && !signal.isCanceled) {
            signal.cancel()
        }
        cancellationSignal = null
    }

    override fun onPreExecute() {
        callId?.also { id ->
            AsusInCallAsyncTaskManager.addTask(id, this)
        }
    }
}
