// Stand-in for Google Play services' Wear Data Layer DataItem (play-services-wearable): an item
// that was put, with its uri and its data (read through DataMapItem.fromDataItem).
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {

    private final Uri mUri;
    final DataMap mDataMap;

    DataItem(Uri uri, DataMap dataMap) {
        mUri = uri;
        mDataMap = dataMap;
    }

    public Uri getUri() {
        return mUri;
    }
}
