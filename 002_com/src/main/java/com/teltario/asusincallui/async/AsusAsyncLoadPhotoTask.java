/*
 * Loads a call's contact photo in the background and loads the thumbnail only as a fallback. The
 * drawables go into a WorkerArgs that is shared with an AsusAsyncLoadPhotoAdditionalTask. Each
 * task sets its own done flag in onPostExecute and calls notifyIfReady, so the listener receives
 * thumbnail, photo and additional photo once, after whichever task finishes last. Both tasks
 * register with AsusInCallAsyncTaskManager under the call id before running and remove themselves
 * on completion.
 */
package com.teltario.asusincallui.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.teltario.asusincallui.ContactsAsyncHelper;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.util.BitmapUtil;

import java.util.Objects;

/**
 * Responsible for asynchronous loading photo for a call.
 */

public class AsusAsyncLoadPhotoTask extends AsyncTask<Void, Void, Void>
    implements AsusInCallAsyncTaskManager.CancelableTask {

    private Context context;

    private WorkerArgs workerArgs;

    public AsusAsyncLoadPhotoTask(WorkerArgs args) {

        workerArgs = args;
        context = args.context;
    }

    /**
     * Returns null when BitmapUtil yields no bitmap, and the caller treats that as a failed load.
     */
    private Drawable loadDrawable(Uri uri) {
        Bitmap bitmap = BitmapUtil.getBitmapFromUri(context.getContentResolver(), uri);
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        } else {
            return null;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // The full photo is skipped when its URI equals the thumbnail URI. Example: if both URIs
        // are the same, photo stays unset and the thumbnail is loaded below instead.
        if (workerArgs.photoUri != null &&
                !Objects.equals(workerArgs.thumbnailUri, workerArgs.photoUri)) {
            workerArgs.photo = loadDrawable(workerArgs.photoUri);
        }

        if (isCancelled()) {
            return null;
        }

        // The thumbnail is read only when no photo was loaded, so a successful photo load leaves
        // thumbnail at its prior value.
        if (workerArgs.thumbnailUri != null && workerArgs.photo == null) {
            workerArgs.thumbnail = loadDrawable(workerArgs.thumbnailUri);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Log.verbose(this, "Complete");

        workerArgs.photoTaskDone = true;
        workerArgs.notifyIfReady();

        AsusInCallAsyncTaskManager.removeTask(workerArgs.callId, this);
    }

    @Override
    public void onCancel() {
        cancel(true);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        AsusInCallAsyncTaskManager.addTask(workerArgs.callId, this);
    }

    public final static class WorkerArgs {

        public Context context;

        public Uri photoUri;

        public Uri thumbnailUri;

        public ContactsAsyncHelper.OnImageLoadCompleteListener listener;


        public String callId;

        public Drawable photo;

        public Drawable thumbnail;

        boolean photoTaskDone = false;

        Uri additionalUri = null;
        Drawable additionalPhoto = null;

        boolean additionalTaskDone = false;

        private void notifyListener() {
            if (listener != null) {
                Log.debug(this, "Notifying listener: " + listener.toString() +
                        ", thumbnail uri=" + thumbnailUri + " -> " + thumbnail +
                        ", photo uri=" + photoUri + " -> " + photo +
                        ", additional uri=" + additionalUri + " -> " + additionalPhoto);

                listener.onImageLoadComplete(thumbnail, photo, additionalPhoto, callId);
            }
        }

        /**
         * Both flags are set in onPostExecute on the main thread, so the listener is reached only
         * after both tasks complete. A cancelled task leaves its flag false, and no notification
         * follows.
         */
        void notifyIfReady() {
            if (photoTaskDone && additionalTaskDone) {
                notifyListener();
            }
        }
    }
}
