// Stand-in for Google Play services' PendingResult (the Play services app is a host this machine
// lacks).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** The result of a call, handed to a callback on the main looper. The stand-ins finish at once. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
