package com.nortafen.m2m.internal.network;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manual check-in at a place; the reply's actions carry the engagement, if any.
 */
public class CheckInNetTask extends PostNetworkTask {
    public Location location;
    public String placeId;

    @Override
    public String urlPath() {
        return "/location/check-in";
    }

    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        post.put("place_id", placeId);
        // With no fix, locationNew returns null, so "location" is left out of the body.
        post.put("location", Json.locationNew(location));
        return post;
    }
}
