// Stand-in for Google Play services' PendingResult (play-services-basement). The stand-in Data
// Layer finishes every call before returning, so the result is ready at once: await returns it,
// and setResultCallback hands it to the callback on the main thread, where Play services calls
// result callbacks.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
