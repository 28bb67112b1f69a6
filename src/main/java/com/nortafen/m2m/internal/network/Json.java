/*
 * Static helpers that turn request data into org.json values and form text. locationNew and beacon
 * build the nested objects the network tasks put into their bodies, and beacons maps a list
 * through beacon. jsonToForm flattens a finished body into URL-encoded pairs.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;

import com.nortafen.m2m.internal.data.IBeacon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for request bodies.
 */
public final class Json {
    private Json() {
    }

    /**
     * Flattens an object into form encoding: key=value pairs joined by '&amp;'.
     */
    public static String jsonToForm(JSONObject json) {
        StringBuilder form = new StringBuilder();
        try {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (form.length() > 0) {
                    form.append('&');
                }
                // Each key and value is URL-encoded as UTF-8, so a space becomes '+'; a nested
                // object or array is written as its JSON text, e.g. a location becomes one encoded
                // JSON string.
                form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(json.opt(key)), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    /**
     * @return the fix as sent to the server and the ad page, or null for no fix
     */
    public static JSONObject locationNew(Location location) {
        if (location == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", location.getAccuracy());
            // Location time is in milliseconds; integer division gives whole seconds, e.g. 1500 ms
            // becomes 1.
            json.put("timestamp", location.getTime() / 1000);
        } catch (JSONException e) {
            // put throws for NaN or infinite numbers; that is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return json;
    }

    static JSONArray beacons(List<IBeacon> beacons) throws JSONException {
        JSONArray json = new JSONArray();
        // A null list throws NullPointerException here.
        for (IBeacon beacon : beacons) {
            json.put(beacon(beacon));
        }
        return json;
    }

    static JSONObject beacon(IBeacon beacon) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", beacon.getProximityUuid());
        json.put("major", beacon.getMajor());
        json.put("minor", beacon.getMinor());
        json.put("rssi", beacon.getRssi());
        json.put("tx", beacon.getTxPower());
        json.put("count", beacon.getCount());
        json.put("mac", beacon.getMacAddress());
        json.put("time", beacon.getTimestamp());
        return json;
    }
}
