// Stand-in for Google Play services' Wear Data Layer Asset (play-services-wearable). The stand-in
// Data Layer runs in one process, so an asset simply keeps its bytes; DataApi.getFdForAsset
// gives them back.
package com.google.android.gms.wearable;

public class Asset {

    final byte[] mData;

    private Asset(byte[] data) {
        mData = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        return new Asset(assetData);
    }
}
