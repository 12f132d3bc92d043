// Stand-in for Google Play services' WearableListenerService (play-services-wearable), which Play
// services binds to hand it Data Layer events. Here the stand-in DataApi hands them over in the
// same process: a running service adds itself to DataApi in onCreate and is taken off in
// onDestroy. DataApi starts a service that the app's manifest declares for an item's path.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    /** Creates the named service on the app's context, as Android does when Play services binds it. */
    static WearableListenerService start(Context context, String className) {
        WearableListenerService service;
        try {
            service = (WearableListenerService) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service.attachBaseContext(context);
        service.onCreate();
        return service;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DataApi.addService(this);
    }

    @Override
    public void onDestroy() {
        DataApi.removeService(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
