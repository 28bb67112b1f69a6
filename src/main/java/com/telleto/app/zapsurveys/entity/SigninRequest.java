package com.telleto.app.zapsurveys.entity;

/**
 * Request body for an e-mail sign-in.
 */
public class SigninRequest {
    /**
     * Also the body of the e-mail sign-up; field names are the JSON keys.
     */
    private String email;
    private String password;

    public SigninRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
