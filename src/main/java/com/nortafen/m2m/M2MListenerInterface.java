package com.nortafen.m2m;

import org.json.JSONObject;

/**
 * The engagement callbacks of the SDK for
 * client applications.<br>
 *<br>
 * M2MListener provides a base implementation.<br>
 *<br>
 */
public interface M2MListenerInterface {

    /**
     * An engagement has been received
     */
    void engagementReceived();

    /**
     * The engagement is about to be realized
     */
    void engagementShowing();

    /**
     * The engagement has been user dismissed
     */
    void engagementDismissed();

    /**
     * Info about an error that occurred in the SDK
     */
    void onError(JSONObject errorInfo);

    /**
     * No engagement is available
     */
    void engagementNotAvailable();

    /**
     *
     * Signal to the publisher that the M2M SDK SERVICE has
     * actually started.
     */
    void onStartM2MService();

    /**
     * A payload message reporting the available
     * check in oppurtunities.
     *
     */
    void onAvailableOpps(JSONObject checkins);

    /**
     * Called on a detection.
     *
     * @param incoming JSONObject containing the details of the detection
     */
    void onDetection(JSONObject incoming);

    /**
     * Called when a decision has been made.
     *
     * @param decisionData JSONObject containing the details of the decision
     */
    void onM2mDecisionWithData(JSONObject decisionData);
}
