/*
 * Fetches the stores near the user's fix. The constructor fixes the user location and postBody
 * sends its fix. parseJson turns the reply's locations array into StoreLocation objects, kept in
 * locations for the caller to read after the task has run.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the stores near a fix, to be geofenced.
 */
public class GetLocationsNetTask extends PostNetworkTask {
    public final UserLocation userLocation;
    public List<StoreLocation> locations;

    public GetLocationsNetTask(UserLocation userLocation) {
        this.userLocation = userLocation;
    }

    @Override
    public String urlPath() {
        return "/location/stores";
    }

    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        post.put("location", Json.locationNew(userLocation == null ? null : userLocation.getLocation()));
        return post;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        // The list is built apart and assigned only at the end, so a store missing locationId,
        // latitude or longitude throws a JSONException and leaves locations as it was.
        List<StoreLocation> stores = new ArrayList<>();
        // A reply without a locations array gives an empty list, not null.
        JSONArray array = json.optJSONArray("locations");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject store = array.getJSONObject(i);
            stores.add(new StoreLocation()
                    .setLocationId(store.getLong("locationId"))
                    .setChainName(store.optString("chainName", null))
                    .setLatitude(store.getDouble("latitude"))
                    .setLongitude(store.getDouble("longitude"))
                    .setRadius(store.optInt("radius", 0)));
        }
        locations = stores;
    }
}
