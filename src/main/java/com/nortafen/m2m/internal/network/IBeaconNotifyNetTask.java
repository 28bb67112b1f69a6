package com.nortafen.m2m.internal.network;

import android.location.Location;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.data.IBeacon;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports our beacons seen in a session, with the fix; a reply is a detection for the listeners.
 */
public class IBeaconNotifyNetTask extends PostNetworkTask {
    public List<IBeacon> ibeacons;
    public Location location;

    @Override
    public String urlPath() {
        return "/i-beacon/notify";
    }

    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        // ibeacons must be set; an empty list is sent as an empty array.
        post.put("ibeacons", Json.beacons(ibeacons));
        post.put("location", Json.locationNew(location));
        return post;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        // The reply goes as is to M2MServiceUtil.notifyAMIBeacon, which reports the detection;
        // nothing is kept here.
        M2MServiceUtil.notifyAMIBeacon(json);
    }
}
