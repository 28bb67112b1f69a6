package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.data.UserLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server the app was ready and the interstitial of an impression was shown.
 */
public class ClientReadyNetTask extends PostNetworkTask {
    public UserLocation location;
    public String impressionId;

    @Override
    public String urlPath() {
        return "/client/ready";
    }

    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        post.put("impression_id", impressionId);
        // A missing UserLocation is treated like a missing fix: locationNew gets null and
        // "location" is left out.
        post.put("location", Json.locationNew(location == null ? null : location.getLocation()));
        return post;
    }
}
