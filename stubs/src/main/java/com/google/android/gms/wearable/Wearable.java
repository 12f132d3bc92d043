// Stand-in for Google Play services' Wearable entry point (play-services-wearable): the API to add
// to a GoogleApiClient and the stand-in Data Layer (see DataApi).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

    public static final Api API = new Api();

    public static final DataApi DataApi = new DataApi();

    private Wearable() {
    }
}
