// Stand-in for Google Play services' GooglePlayServicesRepairableException (the Play services app
// is a host this machine lacks); declared by AdvertisingIdClient, never thrown here.
package com.google.android.gms.common;

/** Play services needs an update or to be enabled. */
public class GooglePlayServicesRepairableException extends Exception {
    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
