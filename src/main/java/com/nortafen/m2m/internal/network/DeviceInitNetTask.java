package com.nortafen.m2m.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device; the common fields are all it sends.
 */
public class DeviceInitNetTask extends PostNetworkTask {

    @Override
    public String urlPath() {
        return "/device/init";
    }

    /**
     * Adds nothing; the body is only the common fields already in post.
     */
    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        return post;
    }
}
