package com.telleto.app.zapsurveys.entity;

/**
 * Request body for changing the password of the signed-in account.
 */
public class ChangePasswordRequest {
    /**
     * Field names become the JSON keys Gson writes into the request body.
     */
    private String currentPassword;
    private String newPassword;

    public ChangePasswordRequest(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
