/*
 * Finds the photo chosen for a call's contact in the contacts data table and decodes it with
 * Glide, recording the results in the WorkerArgs it shares with an AsusAsyncLoadPhotoTask. The
 * background step first resolves the photo URI from the contact's rows and loads the image only if
 * a URI was found; a cancellation check follows each stage. On completion it marks its half of
 * WorkerArgs done, so notifyIfReady fires the listener once the main photo task has also finished.
 * It then unregisters from AsusInCallAsyncTaskManager, where onPreExecute registered it.
 */
package com.teltario.asusincallui.async;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.teltario.asusincallui.ContactInfoCache;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.util.PermissionsUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.ExecutionException;

/**
 * Responsible for asynchronous loading Additional Photo for a call.
 */

public class AsusAsyncLoadPhotoAdditionalTask extends AsyncTask<Void, Void, Void>
        implements AsusInCallAsyncTaskManager.CancelableTask {

    private ContentResolver contentResolver;
    private Context context;
    private AsusAsyncLoadPhotoTask.WorkerArgs workerArgs;

    /**
     * Holds the signal of the contacts query while it runs, so onCancel, called from another
     * thread, can abort it. The field is volatile so that thread sees the current value.
     */
    private volatile CancellationSignal cancellationSignal;

    public AsusAsyncLoadPhotoAdditionalTask(AsusAsyncLoadPhotoTask.WorkerArgs args) {
        workerArgs = args;
        context = args.context;
        contentResolver = context.getContentResolver();
    }

    private void loadPhoto() {
        // Without the media image permission a permission request is made and the method returns,
        // leaving additionalPhoto as it was. The listener then receives no additional photo.
        if (!PermissionsUtil.hasReadMediaImagesPermission(context)) {
            InCallPresenter.getInstance().requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES});
            return;
        }

        Log.debug(this, "loadPhotoAdditional Start");

        // Load the Drawable.
        try {
            // get() blocks this background thread until Glide finishes. Memory and disk caching
            // are both bypassed, and the image is sized to 720 by 720 pixels. On interruption or
            // load failure the exception is only printed and additionalPhoto keeps its previous
            // value.
            workerArgs.additionalPhoto = Glide.with(context)
                    .load(workerArgs.additionalUri)
                    .apply(new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .submit(720, 720)
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        Log.debug(this, "loadPhotoAdditional Complete photoAdditional=" + workerArgs.additionalPhoto);
    }

    private void loadAdditionalPhotoUri() {

        String callId = workerArgs.callId;

        Log.debug(this, "loadPhotoAdditionalSettings Start for callId=" + callId);

        ContactInfoCache.ContactCacheEntry cce = ContactInfoCache.getInstance(context).getInfo(callId);

        // Only a cached entry marked as a contact with a non-zero contact id can have photo rows,
        // so in every other case additionalUri is left untouched.
        if (cce == null || !cce.isContact || cce.contactId == 0) {
            Log.debug(this, "loadPhotoAdditionalSettings Fail cce=" + cce);
            return;
        }

        // Find SUPER_PRIMARY settings
        final String dataUriCol = ContactsContract.Data.DATA1;
        final String superPrimaryCol = ContactsContract.Data.IS_SUPER_PRIMARY;

        final String[] projection = {
                dataUriCol,
                superPrimaryCol
        };

        final String where =
                "(" + ContactsContract.Data.CONTACT_ID + "=?) AND " +
                        "(" + ContactsContract.Data.MIMETYPE + "=?)";

        final String[] selectionArgs = {
                String.valueOf(cce.contactId),
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
        };

        // The local copy keeps the query using this signal even if onCancel clears the field in
        // the meantime.
        final CancellationSignal signal = cancellationSignal = new CancellationSignal();

        final Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, null, signal);

        cancellationSignal = null;

        if (cursor != null) {

            Log.debug(this, "loadPhotoAdditionalSettings found " + cursor.getCount() + " row");

            int colIndexDataUri = cursor.getColumnIndex(dataUriCol);

            int colIndexSuperPrimary = cursor.getColumnIndex(superPrimaryCol);

            String defaultUriStr = null;

            // Each row overwrites defaultUriStr, so the loop ends with the super primary row's
            // value if there is one, else with the last row's value. Example: rows (a, 0), (b, 1),
            // (c, 0) yield b; rows (a, 0), (c, 0) yield c.
            while (cursor.moveToNext()) {

                defaultUriStr = cursor.getString(colIndexDataUri);

                if (cursor.getInt(colIndexSuperPrimary) == 1) {
                    Log.debug(this, "loadPhotoAdditionalSettings row " + cursor.getPosition() + " is " + "Super Primary");
                    break;
                }
            }

            // An empty or missing DATA1 value clears additionalUri, so doInBackground skips the
            // image load.
            if (!TextUtils.isEmpty(defaultUriStr)) {
                workerArgs.additionalUri = Uri.parse(defaultUriStr);
            } else {
                workerArgs.additionalUri = null;
            }

            cursor.close();

        } else {
            Log.debug(this, "Can not find settings for Contact " + cce.contactId);
        }

        Log.debug(this, "loadPhotoAdditionalSettings Complete" +
                " with photoAdditionalUri=" + workerArgs.additionalUri);

    }

    @Override
    protected Void doInBackground(Void... params) {

        loadAdditionalPhotoUri();

        if (isCancelled()) {
            return null;
        }

        if (workerArgs.additionalUri != null) {
            loadPhoto();

            if (isCancelled()) {
                return null;
            }
        } else {
            return null;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // A cancelled task never reaches onPostExecute, so this flag stays false and the shared
        // listener is never notified.
        workerArgs.additionalTaskDone = true;
        workerArgs.notifyIfReady();

        AsusInCallAsyncTaskManager.removeTask(workerArgs.callId, this);
    }

    @Override
    public void onCancel() {
        cancel(true);

        final CancellationSignal signal = cancellationSignal;
        if (signal != null) {
            if (!signal.isCanceled()) {
                signal.cancel();
            }
            cancellationSignal = null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        AsusInCallAsyncTaskManager.addTask(workerArgs.callId, this);
    }
}
