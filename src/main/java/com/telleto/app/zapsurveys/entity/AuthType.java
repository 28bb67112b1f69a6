/*
 * Two static, non-final int codes, 0 and 1, for auth types.
 */
package com.telleto.app.zapsurveys.entity;

public class AuthType {
    public static int AUTH_TYPE_OLD = 0;
    public static int AUTH_TYPE_OAUTH = 1;
}
