package com.nortafen.m2m.internal.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.internal.State;

/**
 * Hands out per-process request IDs, with separate counters for general and location requests.
 */
public class RequestID {
    /*
     * Handles generation of unique request IDs
     */
    private static final int MAX_ID = 999999;
    public static final String LOCATION_REQUEST_ID_KEY = "location_request_id";
    public static final String REQUEST_ID_KEY = "request_id";

    private static final String SHARED_PREFS = "inmarket.requestid";

    private static int lastRequestId = -1;
    private static int lastLocationRequestId = -1;

    /**
     * The first call in a process returns the stored value (1 if none is stored or there is no
     * context) without incrementing. Later calls count up past MAX_ID once, to 1000000, and then
     * wrap to 1. The ID after the one returned is stored, so a new process goes on from there.
     * Synchronized so that concurrent callers never receive the same value.
     */
    public synchronized static int getNextRequestId() {
        if (lastRequestId < 0) {
            lastRequestId = getIdFromPreferences(REQUEST_ID_KEY);
        } else if (lastRequestId > MAX_ID) {
            lastRequestId = 1;
        } else {
            lastRequestId++;
        }
        saveLastIdToPreferences(REQUEST_ID_KEY, lastRequestId + 1);

        return lastRequestId;
    }

    public synchronized static int getNextLocationRequestId() {
        if (lastLocationRequestId < 0) {
            lastLocationRequestId = getIdFromPreferences(LOCATION_REQUEST_ID_KEY);
        } else if (lastLocationRequestId > MAX_ID) {
            lastLocationRequestId = 1;
        } else {
            lastLocationRequestId++;
        }
        saveLastIdToPreferences(LOCATION_REQUEST_ID_KEY, lastLocationRequestId + 1);

        return lastLocationRequestId;
    }

    /**
     * Falls back to 1 when State has no context yet.
     */
    private static int getIdFromPreferences(String key) {
        int id = 1;

        Context context = State.singleton().getContext();

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            id = prefs.getInt(key, 1);
        }

        return id;
    }

    private static void saveLastIdToPreferences(String key, int requestId) {
        Context context = State.singleton().getContext();
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            prefs.edit().putInt(key, requestId).commit();
        }
    }
}
