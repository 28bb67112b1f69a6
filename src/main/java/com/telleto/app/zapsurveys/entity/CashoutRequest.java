package com.telleto.app.zapsurveys.entity;

/**
 * Request body for a cash out to the given e-mail address.
 */
public class CashoutRequest {
    /**
     * Gson writes this as the email key of the posted body.
     */
    private String email;

    public CashoutRequest(String email) {
        this.email = email;
    }
}
