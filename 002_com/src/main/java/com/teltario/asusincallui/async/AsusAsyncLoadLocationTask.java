/*
 * Resolves a geographic description for a call's phone number off the main thread and hands it to
 * a listener together with the call id. loadLocation answers straight from a process-wide cache
 * keyed by number when it can. Otherwise it starts a task that registers with
 * AsusInCallAsyncTaskManager in onPreExecute and runs PhoneNumberHelper.getGeoDescription2 in the
 * background. On completion the task unregisters, stores the result in the cache and notifies the
 * listener.
 */
package com.teltario.asusincallui.async;

import android.content.Context;
import android.os.AsyncTask;

import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.util.PhoneNumberHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for loading Location information for a give call.
 */

public class AsusAsyncLoadLocationTask extends AsyncTask<Void, Void, Void>
    implements AsusInCallAsyncTaskManager.CancelableTask {

    public interface OnLocationLoadCompleteListener {
        void onLocationLoaded(String callId, String location);
    }

    private final static String logTag = AsusAsyncLoadLocationTask.class.getSimpleName();

    /**
     * Shared by all instances and kept until clearCache is called. A null description is stored
     * too, so a later lookup for that number returns null from the cache without loading again.
     */
    private static final Map<String, String> locationCache = new HashMap<>();

    private OnLocationLoadCompleteListener listener;
    private Context context;
    private String callId;
    private String number;
    private String location;

    /**
     * Private so that tasks are created only through loadLocation, which chooses between the cache
     * and a background load.
     */
    private AsusAsyncLoadLocationTask(Context context, String callId, String number,
                                      OnLocationLoadCompleteListener listener) {
        this.context = context;
        this.callId = callId;
        this.number = number;
        this.listener = listener;
    }

    public static void clearCache() {
        locationCache.clear();
    }

    public static void loadLocation(Context context, String callId, String number,
                                   OnLocationLoadCompleteListener listener) {

        if (locationCache.containsKey(number)) {
            String location = locationCache.get(number);
            String s = "loadLocation: Location is found in cache for call " + callId +
                    ", location=" + location;
            Log.debugTagged(logTag, s);

            // On a cache hit the listener runs synchronously on the caller's thread, before
            // loadLocation returns, and no task is registered with the manager.
            listener.onLocationLoaded(callId, location);

        } else {
            AsusAsyncLoadLocationTask task =
                    new AsusAsyncLoadLocationTask(context, callId, number, listener);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            Log.debugTagged(logTag, "loadLocation: Begin loading Location for call " + callId);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        location = PhoneNumberHelper.getGeoDescription2(context, number);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        AsusInCallAsyncTaskManager.removeTask(callId, this);

        locationCache.put(number, location);
        Log.verbose(this, "Complete. callId = " + callId + ", location=" + location);

        listener.onLocationLoaded(callId, location);
    }

    /**
     * Once a task is cancelled, AsyncTask runs onCancelled instead of onPostExecute. The task is
     * then not removed from the manager, nothing is cached and the listener is not called.
     */
    @Override
    public void onCancel() {
        if (!isCancelled()) {
            cancel(true);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        AsusInCallAsyncTaskManager.addTask(callId, this);
    }
}
