// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (the Play services
// app is a host this machine lacks); declared by AdvertisingIdClient, never thrown here.
package com.google.android.gms.common;

/** Play services is missing and cannot be installed. */
public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
