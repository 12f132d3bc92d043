// Stand-in for Google Play services' Wear Data Layer DataMapItem (play-services-wearable): reads a
// data item's data as a DataMap.
package com.google.android.gms.wearable;

public class DataMapItem {

    private final DataMap mDataMap;

    private DataMapItem(DataMap dataMap) {
        mDataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(dataItem.mDataMap);
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
