/*
 * Reports beacons outside the app's own uuids, sending the list, the survey id fixed at
 * construction and the fix, each converted through Json.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import com.nortafen.m2m.internal.data.IBeacon;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the feral beacons (other uuids), with the sniff-and-tell survey id when one is current.
 */
public class IBeaconNotifyWildNetTask extends PostNetworkTask {
    public final String surveyId;
    public List<IBeacon> ibeacons;
    public Location location;

    public IBeaconNotifyWildNetTask(String surveyId) {
        this.surveyId = surveyId;
    }

    @Override
    public String urlPath() {
        return "/i-beacon/notify-wild";
    }

    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        post.put("ibeacons", Json.beacons(ibeacons));
        // A null surveyId removes the survey_id key, since putting null into a JSONObject drops
        // the mapping.
        post.put("survey_id", surveyId);
        post.put("location", Json.locationNew(location));
        return post;
    }
}
