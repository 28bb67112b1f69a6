package com.telleto.app.zapsurveys.entity;

/**
 * Reply of a Facebook sign-in: the account, whether it was just created, or an error.
 */
public class SigninResponse {
    private User user;
    private boolean created;
    private String error;

    public User getUser() {
        return user;
    }

    /**
     * True when this sign-in made a new account rather than finding one.
     */
    public boolean isCreated() {
        return created;
    }

    public String getError() {
        return error;
    }
}
