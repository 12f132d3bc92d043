package com.teltario.asusincallui.wearable;

import com.teltario.asusincallui.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;

class DataLayerListenerService$4 implements ResultCallback {
    private GoogleApiClient client;

    DataLayerListenerService$4(DataLayerListenerService service, GoogleApiClient client) {
        this.client = client;
    }

    @Override
    public final void onResult(Result result) {
        Status status = ((DataApi.DataItemResult) result).getStatus();
        boolean isSuccess = status.isSuccess();
        Log.d(DataLayerListenerService.logTag, "DATA_PATH_SET_MORE_VIP_CALL_LOG, onResult(), isSuccess == " + isSuccess);
        int statusCode = status.getStatusCode();
        String statusMsg = status.getStatusMessage();
        Log.d(DataLayerListenerService.logTag, "DATA_PATH_SET_MORE_VIP_CALL_LOG, onResult(), " + statusCode + ": " + statusMsg);
        this.client.disconnect();
    }
}
