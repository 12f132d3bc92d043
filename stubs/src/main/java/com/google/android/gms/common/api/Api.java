// Stand-in for Google Play services' Api (play-services-base): the type of Wearable.API, which
// GoogleApiClient.Builder.addApi takes. The stand-in client needs nothing from it.
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
