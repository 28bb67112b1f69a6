package com.telleto.app.zapsurveys.entity;

/**
 * Request body for the second sign-up step: the referral id of the user who referred this one.
 */
public class Signup2Request {
    /**
     * Sent as the referrerId key of the body posted to user/referrer.
     */
    private String referrerId;

    public Signup2Request(String referrerId) {
        this.referrerId = referrerId;
    }
}
