// Stand-in for Google Play services' Wear Data Layer PutDataRequest (play-services-wearable): the
// path and data of an item to put, made by PutDataMapRequest.asPutDataRequest.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {

    final Uri mUri;
    final DataMap mDataMap;

    PutDataRequest(Uri uri, DataMap dataMap) {
        mUri = uri;
        mDataMap = dataMap;
    }
}
