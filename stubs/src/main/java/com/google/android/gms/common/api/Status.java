// Stand-in for Google Play services' Status (play-services-basement): the outcome of a stand-in
// Data Layer call. A status code of 0 or less is a success, as in Play services.
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
}
