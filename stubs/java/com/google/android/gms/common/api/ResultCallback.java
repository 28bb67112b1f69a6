// Stand-in for Google Play services' ResultCallback (the Play services app is a host this machine
// lacks).
package com.google.android.gms.common.api;

/** Receives the result of a PendingResult. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
