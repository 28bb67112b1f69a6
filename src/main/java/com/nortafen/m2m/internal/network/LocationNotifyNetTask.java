/*
 * Reports entering store geofences, sending the location ids as a JSON array and the triggering
 * fix; the exit task reuses this body with another path.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports entering the geofences of stores (their location ids), with the triggering fix.
 */
public class LocationNotifyNetTask extends PostNetworkTask {
    public List<String> locationIds;
    public Location location;

    @Override
    public String urlPath() {
        return "/location/notify";
    }

    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        post.put("location_ids", new JSONArray(locationIds));
        // A null location drops the location key from the body.
        post.put("location", Json.locationNew(location));
        return post;
    }
}
