// Stand-in for Google Play services' Wear Data Layer DataApi (play-services-wearable), which needs
// Play services to carry items between a phone and a watch. Here the phone side and the watch side
// run in one process: putDataItem hands a TYPE_CHANGED event for the item to every DataListener
// added and to every WearableListenerService that is running (each adds itself in onCreate).
// Events are handed over on one background thread, in the order the items were put, as Play
// services calls listeners off the sender's thread. A service that the app's manifest declares for
// the item's path and that is not running is started for the event and let go after it, as Play
// services binds it. An item put on the main thread is handed over when the caller's turn there
// ends, as the client queues the call to Play services: a listener that the caller adds in the
// same turn hears of the item and its replies. getFdForAsset gives the asset's bytes.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DataApi {

    private static final List<DataListener> sListeners = new CopyOnWriteArrayList<>();
    private static final List<WearableListenerService> sServices = new CopyOnWriteArrayList<>();
    private static final Executor sDelivery = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DataApi");
        thread.setDaemon(true);
        return thread;
    });

    DataApi() {
    }

    static void addService(WearableListenerService service) {
        sServices.add(service);
    }

    static void removeService(WearableListenerService service) {
        sServices.remove(service);
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Context context = client.getContext();
        DataItem dataItem = new DataItem(request.mUri, request.mDataMap);
        DataEventBuffer dataEvents = new DataEventBuffer(
                Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, dataItem)));
        Runnable deliver = () -> {
            for (DataListener listener : sListeners) {
                listener.onDataChanged(dataEvents);
            }
            for (WearableListenerService service : sServices) {
                service.onDataChanged(dataEvents);
            }
            startDeclaredServices(context, dataItem, dataEvents);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> sDelivery.execute(deliver));
        } else {
            sDelivery.execute(deliver);
        }
        return new PendingResult<>(new DataItemResult(new Status(0, null)));
    }

    private static void startDeclaredServices(Context context, DataItem item, DataEventBuffer dataEvents) {
        // An item's uri names the node that put it; here every item comes from this one.
        Intent intent = new Intent("com.google.android.gms.wearable.DATA_CHANGED",
                item.getUri().buildUpon().authority("local").build()).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            boolean running = false;
            for (WearableListenerService service : sServices) {
                running |= service.getClass().getName().equals(info.serviceInfo.name);
            }
            if (!running) {
                WearableListenerService service = WearableListenerService.start(context, info.serviceInfo.name);
                service.onDataChanged(dataEvents);
                service.onDestroy();
            }
        }
    }

    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        sListeners.add(listener);
        return new PendingResult<>(new Status(0, null));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        sListeners.remove(listener);
        return new PendingResult<>(new Status(0, null));
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<>(new GetFdForAssetResult(new Status(0, null), asset.mData));
    }

    public interface DataListener {

        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class DataItemResult implements Result {

        private final Status mStatus;

        DataItemResult(Status status) {
            mStatus = status;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }

    public static class GetFdForAssetResult implements Result {

        private final Status mStatus;
        private final byte[] mData;

        GetFdForAssetResult(Status status, byte[] data) {
            mStatus = status;
            mData = data;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(mData);
        }
    }
}
