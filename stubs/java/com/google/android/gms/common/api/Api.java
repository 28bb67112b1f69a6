// Stand-in for Google Play services' Api (the Play services app is a host this machine lacks).
package com.google.android.gms.common.api;

/** Names one Play services API that a GoogleApiClient is built with. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
