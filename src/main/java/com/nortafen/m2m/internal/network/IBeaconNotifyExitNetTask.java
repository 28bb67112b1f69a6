/*
 * Reports leaving a beacon, sending the beacon through Json.beacon and the fix through
 * Json.locationNew.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import com.nortafen.m2m.internal.data.IBeacon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports that a beacon (or a monitored region) was left.
 */
public class IBeaconNotifyExitNetTask extends PostNetworkTask {
    public IBeacon beacon;
    public Location location;

    @Override
    public String urlPath() {
        return "/i-beacon/notify-exit";
    }

    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        post.put("ibeacon", Json.beacon(beacon));
        // A null location makes locationNew return null, and putting null removes the location key
        // from the body.
        post.put("location", Json.locationNew(location));
        return post;
    }
}
