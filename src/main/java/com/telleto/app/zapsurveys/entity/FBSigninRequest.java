/*
 * Wraps one access token string for a sign-in request, with getter and setter.
 */
package com.telleto.app.zapsurveys.entity;

public class FBSigninRequest {
    private String AccessToken;

    public FBSigninRequest(String accessToken) {
        AccessToken = accessToken;
    }

    public String getAccessToken() {
        return AccessToken;
    }

    public void setAccessToken(String accessToken) {
        AccessToken = accessToken;
    }
}
