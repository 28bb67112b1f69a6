/*
 * Sends one device log entry to the device log path, adding its type, data and flags to the
 * request body under log_-prefixed keys, with flags kept as a number.
 */
package com.nortafen.m2m.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One debug log entry of the device.
 */
public class DeviceLogEntryNetTask extends PostNetworkTask {
    public String data;
    public String type;
    public int flags;

    @Override
    public String urlPath() {
        return "/device/log";
    }

    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        post.put("log_type", type);
        post.put("log_data", data);
        post.put("log_flags", flags);
        return post;
    }
}
