// Stand-in for Google Play services' GoogleApiClient (play-services-base), which cannot connect
// here because Play services cannot run. The stand-in Data Layer (Wearable.DataApi) lives in this
// process, so connecting always succeeds at once: connect and blockingConnect call onConnected
// of the callbacks added to the builder, and no connection ever fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        mContext = context;
        mConnectionCallbacks = connectionCallbacks;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        mConnected = true;
        for (ConnectionCallbacks connectionCallbacks : mConnectionCallbacks) {
            connectionCallbacks.onConnected(null);
        }
    }

    public ConnectionResult blockingConnect() {
        connect();
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        /** The stand-in serves only the Wearable API, so there is nothing to choose. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
            mConnectionCallbacks.add(connectionCallbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never called and is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mConnectionCallbacks);
        }
    }
}
