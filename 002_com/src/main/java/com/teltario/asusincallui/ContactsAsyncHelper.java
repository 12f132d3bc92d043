package com.teltario.asusincallui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.teltario.asusincallui.async.AsusAsyncLoadPhotoAdditionalTask;
import com.teltario.asusincallui.async.AsusAsyncLoadPhotoTask;

/**
 * Loads the photos of a call off the main thread: the contact's photo (or its thumbnail) and the
 * contact's additional photo. The listener hears once, on the main thread, when both are done.
 */
public class ContactsAsyncHelper {

    public interface OnImageLoadCompleteListener {
        /**
         * Any of the drawables may be null when it is missing or failed to load.
         */
        void onImageLoadComplete(Drawable thumbnail, Drawable photo, Drawable additionalPhoto,
                String callId);
    }

    private ContactsAsyncHelper() {
    }

    public static void startImageLoad(Context context, Uri thumbnailUri, Uri photoUri,
            OnImageLoadCompleteListener listener, String callId) {
        AsusAsyncLoadPhotoTask.WorkerArgs args = new AsusAsyncLoadPhotoTask.WorkerArgs();
        args.context = context;
        args.thumbnailUri = thumbnailUri;
        args.photoUri = photoUri;
        args.listener = listener;
        args.callId = callId;

        new AsusAsyncLoadPhotoTask(args).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new AsusAsyncLoadPhotoAdditionalTask(args).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
