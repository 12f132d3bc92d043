/*
 * Asks a focus-app content provider for a package name on a background thread and reports whether
 * it is one of a fixed list of map and navigation app packages. The result goes to the callback in
 * onPostExecute. cancelQuery stops the task, aborts any running provider query and drops the
 * callback, so no result is delivered.
 */
package com.teltario.asusincallui.async

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.CancellationSignal
import com.teltario.asusincallui.Log

class AsusAsyncQueryFocusAppTask(private val context: Context, callback: Callback?) :
        AsyncTask<Void, Void, Boolean>() {
    companion object {
        val focusAppUri = Uri.parse("content://com.teltario.focusapplistener.InCallFocusAppProvider/InCallFocusApp")
        private val focusAppPackages = arrayOf(
                "com.waze",
                "com.google.android.apps.mapslite",
                "com.google.android.apps.maps",
                "com.baidu.BaiduMap",
                "com.autonavi.minimap",
                "com.tencent.map"
        )
    }

    interface Callback {
        fun onFocusAppResult(result: Boolean)
    }

    private object FocusAppLookup {
        val packageNameColumn = "packageName"
    }

    private var callback: Callback? = callback
    private var cancellationSignal: CancellationSignal? = null

    private fun queryFocusApp(): Boolean {
        var pkgName: String? = null
        cancellationSignal = CancellationSignal()

        // A null projection asks for all columns; only the first row's packageName is used.
        val cursor = context.contentResolver?.query(focusAppUri, null, null, null, null,
                cancellationSignal)
        cancellationSignal = null

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val pkgNameIndex = cursor.getColumnIndex(FocusAppLookup.packageNameColumn)
                if (pkgNameIndex != -1) {
                    pkgName = cursor.getString(pkgNameIndex)
                }
            }
            cursor.close()
        }

        // A missing provider, an empty cursor or an absent column leaves pkgName null, which
        // contains never matches, so the result is false.
        val result = focusAppPackages.contains(pkgName)

        Log.verbose(this, "queryFocusApp(): pkg = $pkgName, result = $result")
        return result
    }

    override fun doInBackground(vararg params: Void?): Boolean {
        Log.verbose(this, "doInBackground()")
        return queryFocusApp()
    }

    fun cancelQuery() {
        cancel(true)
        val signal = cancellationSignal
        if (signal != null && !signal.isCanceled) {
            signal.cancel()
        }
        // Clearing the callback keeps a late onPostExecute from reporting, since it skips a null
        // callback.
        callback = null
        cancellationSignal = null
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        callback?.onFocusAppResult(result)
    }
}
