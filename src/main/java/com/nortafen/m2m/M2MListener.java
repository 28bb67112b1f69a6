package com.nortafen.m2m;

import com.nortafen.m2m.internal.log.Log;

import org.json.JSONObject;

/**
 * A base M2MListener allows the end-user to override
 * one or several of the engagement callbacks delivered
 * from the SDK
 */
public class M2MListener implements M2MListenerInterface {

    /**
     * Debug tag for the verbose logs below; the info logs use the shared "acme.M2M" tag.
     */
    private static String TAG = "acme." + M2MListener.class.getSimpleName();

    /**
     * An engagement has been received
     */
    @Override
    public void engagementReceived() {
        Log.PUB_INFO.i("acme.M2M", "Engagement Received");
    }

    /**
     * The engagement is about to be realized
     */
    @Override
    public void engagementShowing() {
        Log.PUB_INFO.i("acme.M2M", "Showing Engagement");
    }

    /**
     * The engagement has been user dismissed
     */
    @Override
    public void engagementDismissed() {
        Log.PUB_INFO.i("acme.M2M", "Dismiss Engagement");
    }

    /**
     * Info about an error that occurred in the SDK
     */
    @Override
    public void onError(JSONObject errorInfo) {

    }

    /**
     * No engagement is available
     */
    @Override
    public void engagementNotAvailable() {
        Log.PUB_INFO.i("acme.M2M", "No Engagement Available");
    }

    /**
     *
     * Signal to the publisher that the M2M SDK SERVICE has
     * actually started.
     */
    @Override
    public void onStartM2MService() {
        Log.PUB_INFO.i("acme.M2M", "M2M SDK has been initialized");
    }

    /**
     * A payload message reporting the available
     * check in oppurtunities.
     *
     */
    @Override
    public void onAvailableOpps(JSONObject checkins) {

        // Throws NullPointerException if checkins is null, because toString() is called on it.
        Log.v( TAG, "Available Checkin Oppurtunites " + checkins.toString() );
    }

    /**
     * Called on a detection.
     *
     * @param incoming JSONObject containing the details of the detection
     *
     */
    @Override
    public void onDetection(JSONObject incoming) {
        // Shares its log text with onAvailableOpps, so the two calls can only be told apart by
        // their payload.
        Log.v( TAG, "Available Checkin Oppurtunites " + incoming.toString() );
    }

    /**
     * Called when a decision has been made.
     *
     * @param decisionData JSONObject containing the details of the decision
     */
    @Override
    public void onM2mDecisionWithData(JSONObject decisionData) {

        // Throws NullPointerException on null decision data.
        Log.v( TAG, "on M2M Decision " + decisionData.toString() );
    }
}
