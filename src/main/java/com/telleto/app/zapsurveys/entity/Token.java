package com.telleto.app.zapsurveys.entity;

/**
 * OAuth-style access token; expiration_token is the absolute expiry in epoch seconds.
 */
public class Token {
    private String access_token;
    private String token_type;
    private long expires_in;
    private long expiration_token;

    public String getAccess_token() {
        return access_token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    /**
     * Takes an absolute epoch-second time, unlike the duration expires_in: issued at 1000 with
     * expires_in 3600 gives 4600.
     */
    public void setExpiration_token(long expiration_token) {
        this.expiration_token = expiration_token;
    }
}
