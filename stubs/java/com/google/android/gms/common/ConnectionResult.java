// Stand-in for Google Play services' ConnectionResult (the Play services app is a host this
// machine lacks); only what the m2m code uses.
package com.google.android.gms.common;

/** Outcome of connecting to Play services; the stand-in always connects. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + GoogleApiAvailability.getInstance().getErrorString(errorCode) + "}";
    }
}
