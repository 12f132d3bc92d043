/*
 * Checks off the main thread whether an external widget service can be reached through a messenger
 * intent and is switched on, then reports the answer to a callback on the main thread.
 * doInBackground first resolves the messenger intent and reads a positive messenger_version from
 * the service's metadata. Only if both succeed does it query a content provider row for two flags.
 * cancelQuery can abort a running provider query through the shared cancellationSignal field, and
 * it drops the callback so no result is delivered. As with any AsyncTask, each instance runs once.
 */
package com.teltario.asusincallui.async;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;

import com.teltario.asusincallui.Log;

public class AsyncQueryGameGenieTask extends AsyncTask<Void, Void, Boolean>{

    /**
     * Holds the fixed service component, provider URI and messenger intent, built once in the
     * static initializer and shared by every task.
     */
    public static final class GameGenie {
        private static final ComponentName serviceComponent;

        public static final Uri gameAppMapUri;
        public static final Intent messengerIntent;

        static {
            serviceComponent = new ComponentName("com.teltario.gamewidget",
                    "com.teltario.gamewidget.app.GameWidgetService");
            gameAppMapUri = Uri
                    .parse("content://com.teltario.focusapplistener.game.GameAppProvider/gameAppMap");
            messengerIntent = new Intent("com.teltario.gamewidget.action.MESSENGER")
                    .setPackage("com.teltario.gamewidget");
        }

        static ComponentName getServiceComponent() {
            return serviceComponent;
        }
    }

    public interface Callback {
        void onQueryResult(boolean response);
    }
    /**
     * Non-null only while isGameGenieActive's query runs, so that cancelQuery can abort that
     * query.
     */
    private CancellationSignal cancellationSignal;
    private Callback callback;
    private ContentResolver contentResolver;
    private PackageManager packageManager;

    public AsyncQueryGameGenieTask(Context context, Callback callback) {
        contentResolver = context.getContentResolver();
        packageManager = context.getPackageManager();
        this.callback = callback;
    }

    /**
     * Returns 0 when the service is not installed, has no metadata, or lacks the messenger_version
     * key; the caller treats 0 as unsupported.
     */
    private int getMessengerVersion() {

        int serviceVersion = 0;
        try {
            ServiceInfo serviceInfo =  packageManager.getServiceInfo(
                    GameGenie.getServiceComponent(),
                    PackageManager.GET_META_DATA);
            if (serviceInfo != null && serviceInfo.metaData != null) {
                serviceVersion =  serviceInfo
                        .metaData
                        .getInt("messenger_version",0);
            }
        } catch (PackageManager.NameNotFoundException e) {
              e.printStackTrace();
        }

        return serviceVersion;
    }

    /**
     * Reads the row whose packagename equals the status key and returns true only when both
     * is_game and auto_start are the string "1". A missing row, a null cursor or any exception,
     * including cancellation, yields false.
     */
    private  boolean isGameGenieActive () {

        boolean isActive = false;
        cancellationSignal = new CancellationSignal();
        Cursor cursor = null;
        try {
            String[] needCursor = {"is_game", "auto_start"};
            String selection = "packagename = ?";
            String[] queryKey = {"com.teltario.gamewidget.status"};
            cursor = contentResolver.query(GameGenie.gameAppMapUri,
                    needCursor,
                    selection,
                    queryKey,
                    null,
                    cancellationSignal);
            // Only the first matching row is read.
            if (null != cursor && cursor.moveToFirst()) {
                    boolean part1 = cursor.getString(cursor.getColumnIndex("is_game")).equals("1");
                    boolean part2 = cursor.getString(cursor.getColumnIndex("auto_start")).equals("1");
                    isActive = part1 && part2;
            }
        } catch (Exception e) {
              Log.error(this, "Can not get Game Genie status!", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // Cleared after the query so that a later cancelQuery does not signal a query that has
        // already finished.
        cancellationSignal = null;
        Log.verbose(this, "isGameGenieActive:" + isActive);
        return  isActive;
    }

    private  boolean isServiceMessengerSupported () {

        PackageManager pkgMan = this.packageManager;

        boolean isSupported = pkgMan.resolveService(GameGenie.messengerIntent, 0) != null;

        int serviceVersion = 0;

        if (isSupported) {
            serviceVersion = getMessengerVersion();
        }
        Log.verbose(this, "isServiceMessengerSupport:" + isSupported
                +", serviceVersion="+serviceVersion);

        // A resolvable intent alone is not enough: a version of 0, for example from absent
        // metadata, still reports unsupported.
        return  isSupported && serviceVersion > 0;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        Log.verbose(this,"doInBackground");
        // Skips the provider query entirely and returns false when the messenger is unsupported.
        return isServiceMessengerSupported() ? isGameGenieActive() : false;
    }

    /**
     * cancel(true) keeps onPostExecute from running, and nulling the callback guards the same
     * path. The signal is copied to a local because doInBackground may clear the field at the same
     * time.
     */
    public void cancelQuery() {
        cancel(true);
        CancellationSignal signal = this.cancellationSignal;
        if (null != signal && !signal.isCanceled()) {
            signal.cancel();
        }

        callback = null;
        this.cancellationSignal = null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (null != this.callback){
            this.callback.onQueryResult(result);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
