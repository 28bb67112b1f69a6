package com.telleto.app.zapsurveys.entity;

/**
 * A reply that only says whether the request succeeded.
 */
public class SuccessResponse {
    /**
     * Name matches the success key of the reply body.
     */
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
