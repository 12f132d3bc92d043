// Stand-in for Google Play services' Wear Data Layer PutDataMapRequest (play-services-wearable): a
// DataMap to fill for a path, turned into the PutDataRequest that DataApi.putDataItem takes. The
// item's uri is wear:<path>, so getPath gives the path back.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {

    private final Uri mUri;
    private final DataMap mDataMap = new DataMap();

    private PutDataMapRequest(Uri uri) {
        mUri = uri;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(new Uri.Builder().scheme("wear").path(path).build());
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    /** Takes a copy of the map as it is now, as the real request serializes it. */
    public PutDataRequest asPutDataRequest() {
        DataMap dataMap = new DataMap();
        dataMap.putAll(mDataMap);
        return new PutDataRequest(mUri, dataMap);
    }
}
