// Stand-in for Google Play services' ConnectionResult (play-services-basement), which is not used
// here because Play services cannot run: the stand-in GoogleApiClient always connects, so the one
// result it gives is SUCCESS.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public boolean isSuccess() {
        return mErrorCode == SUCCESS;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
