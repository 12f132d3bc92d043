// Stand-in for Google Play services' WearableListenerService (play-services-wearable), which Play
// services binds to hand it Data Layer events. Here the stand-in DataApi hands them over in the
// same process: a running service adds itself to DataApi in onCreate and is taken off in
// onDestroy. The service is started by whoever starts the app's services (it is not bound).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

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
