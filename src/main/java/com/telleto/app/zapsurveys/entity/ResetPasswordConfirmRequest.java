/*
 * Carries the email, new password and code for a reset confirmation; all three setters return
 * this, so values can be replaced in one chained expression.
 */
package com.telleto.app.zapsurveys.entity;

public class ResetPasswordConfirmRequest {
    private String email;
    private String password;
    private String code;

    public String getEmail() {
        return email;
    }

    /**
     * Returning this allows setEmail(a).setPassword(b).setCode(c) without repeating the reference.
     */
    public ResetPasswordConfirmRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ResetPasswordConfirmRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getCode() {
        return code;
    }

    public ResetPasswordConfirmRequest setCode(String code) {
        this.code = code;
        return this;
    }

    public ResetPasswordConfirmRequest(String email, String password, String code) {
        this.email = email;
        this.password = password;
        this.code = code;
    }
}
