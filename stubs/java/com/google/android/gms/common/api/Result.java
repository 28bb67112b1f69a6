// Stand-in for Google Play services' Result (the Play services app is a host this machine lacks).
package com.google.android.gms.common.api;

/** The result of a Play services call. */
public interface Result {
    Status getStatus();
}
