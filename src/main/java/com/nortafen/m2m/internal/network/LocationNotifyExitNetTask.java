package com.nortafen.m2m.internal.network;

/**
 * Reports leaving the geofences of stores.
 */
public class LocationNotifyExitNetTask extends LocationNotifyNetTask {

    /**
     * Same body as entering; only the path differs.
     */
    @Override
    public String urlPath() {
        return "/location/notify-exit";
    }
}
