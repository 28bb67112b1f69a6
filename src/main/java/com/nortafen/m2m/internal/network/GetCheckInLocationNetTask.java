package com.nortafen.m2m.internal.network;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the places near a fix where the user may check in; the caller reads the reply's data.
 */
public class GetCheckInLocationNetTask extends PostNetworkTask {
    public Location location;

    @Override
    public String urlPath() {
        return "/location/check-in-locations";
    }

    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        // A null fix leaves "location" out. parseJson is not overridden, so the reply is left to
        // the caller.
        post.put("location", Json.locationNew(location));
        return post;
    }
}
