package com.telleto.app.zapsurveys.entity;

/**
 * OAuth-style error body of a refused sign-in.
 */
public class AuthError {
    /**
     * Named as in the reply body, underscore included.
     */
    private String error;
    private String error_description;

    public String getError_description() {
        return error_description;
    }
}
