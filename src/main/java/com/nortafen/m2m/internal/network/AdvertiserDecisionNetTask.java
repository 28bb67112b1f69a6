package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.internal.State;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the decision for an impression (from a push message). The flags tell the server which
 * ways of reaching the user the app has. The reply's actions run as usual.
 */
public class AdvertiserDecisionNetTask extends PostNetworkTask {
    public boolean publisherLink;
    public boolean publisherPush;
    public boolean advertiserPush;
    public String impressionId;

    @Override
    public String urlPath() {
        return "/advertiser/decision";
    }

    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        // A null id leaves "impression_id" out of the body, since org.json's put removes a key
        // given null.
        post.put("impression_id", impressionId);
        // Each flag goes as the string "1" or "0", not as a JSON boolean.
        post.put("publisher_link", publisherLink ? "1" : "0");
        post.put("publisher_push", publisherPush ? "1" : "0");
        post.put("advertiser_push", advertiserPush ? "1" : "0");
        return post;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        // The whole reply goes to the listener manager; this task keeps none of it.
        State.singleton().getListenerManager().onM2mDecisionWithData(json);
    }
}
