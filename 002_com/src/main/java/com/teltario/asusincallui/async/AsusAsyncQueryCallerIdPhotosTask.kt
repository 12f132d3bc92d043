/*
 * Reads large photo and thumbnail URIs for a caller from a content URI on a background thread,
 * then starts ContactsAsyncHelper image loading with them. Like the contacts task, it registers
 * itself with AsusInCallAsyncTaskManager under its call id in onPreExecute and removes itself in
 * onPostExecute. It exposes onCancel so the manager can abort a running query. The image callback
 * is reached only through the helper, and only when at least one URI was found.
 */
package com.teltario.asusincallui.async

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.CancellationSignal
import android.text.TextUtils
import com.teltario.asusincallui.ContactsAsyncHelper
import com.teltario.asusincallui.Log

class AsusAsyncQueryCallerIdPhotosTask(private val context: Context, private val uri: Uri,
                                       private val imageLoadCallback: ContactsAsyncHelper.OnImageLoadCompleteListener,
                                       private val callId: String?) :
            AsyncTask<Void, AsusAsyncQueryCallerIdPhotosTask.CallerIdPhoto, AsusAsyncQueryCallerIdPhotosTask.CallerIdPhoto>(),
            AsusInCallAsyncTaskManager.CancelableTask {
    companion object {
        @JvmStatic
        fun startPhotoQuery(context: Context, uri: Uri, callBack: ContactsAsyncHelper.OnImageLoadCompleteListener, callId: String) {
            // The constructor allows a null callId, which skips task-manager registration; this
            // entry point always passes one.
            AsusAsyncQueryCallerIdPhotosTask(context, uri, callBack, callId).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private var cancellationSignal: CancellationSignal? = null

    /**
     * Either field is null when its column is absent or empty, or when the cursor has no rows.
     */
    data class CallerIdPhoto(val largePhotoUri: Uri?, val thumbnailUri: Uri?)

    private fun queryCallerIdPhotos(uri: Uri): CallerIdPhoto {
        cancellationSignal = CancellationSignal()

        val projection = arrayOf("large_photo_uri", "thumbnail_uri")

        val cursor = context.contentResolver.query(uri, projection, null, null, null, cancellationSignal)

        /**
         * Cleared right after the query returns, so cancellation only reaches a query still in
         * progress.
         */
        cancellationSignal = null

        var largePhotoUri: Uri? = null
        var thumbnailUri: Uri? = null

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val largePhotoUriIndex = cursor.getColumnIndex("large_photo_uri")
                val thumbnailUriIndex = cursor.getColumnIndex("thumbnail_uri")

                val largeUriStr = if (largePhotoUriIndex != -1) cursor.getString(largePhotoUriIndex) else null
                // Empty strings are treated like missing values, so Uri.parse never sees them.
                largePhotoUri = if (largePhotoUriIndex != -1 && !TextUtils.isEmpty(largeUriStr)) Uri.parse(largeUriStr) else null

                val thumbUriStr = if (thumbnailUriIndex != -1) cursor.getString(thumbnailUriIndex) else null
                thumbnailUri = if (thumbnailUriIndex != -1 && !TextUtils.isEmpty(thumbUriStr)) Uri.parse(thumbUriStr) else null
            }

            cursor.close()
        }

        Log.verbose(this, "getCallerIdPhotos, largePhotoUri = $largePhotoUri, thumbnailUri = $thumbnailUri")
        return CallerIdPhoto(largePhotoUri, thumbnailUri)
    }

    override fun doInBackground(vararg params: Void?): CallerIdPhoto {
        Log.verbose(this, "doInBackground start query callerId photos")
        return queryCallerIdPhotos(uri)
    }

    override fun onPostExecute(callerIdPhoto: CallerIdPhoto) {
        Log.verbose(this, "onPostExecute callerId photos query done, callback=$imageLoadCallback")
        callId?.also { id ->
            AsusInCallAsyncTaskManager.removeTask(id, this)
        }
        // When both URIs are null, no load is started and the callback is never invoked for this
        // query.
        if (callerIdPhoto.largePhotoUri != null || callerIdPhoto.thumbnailUri != null) {
            Log.verbose(this, "CallerId photo found, starting image load")
            ContactsAsyncHelper.startImageLoad(context, callerIdPhoto.thumbnailUri, callerIdPhoto.largePhotoUri, imageLoadCallback, callId)
        }
    }

    override fun onCancel() {
        // cancel(true) makes AsyncTask skip onPostExecute, so a cancelled task starts no image
        // load.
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
