/*
 * Checked exception that carries a numeric error code with its message; the constructor replaces
 * the unknown-code default with the code given.
 */
package com.nortafen.m2m.internal.util;

import com.nortafen.m2m.M2MClientErrorCodes;

public class M2MException extends Exception {

    private int errorCode = M2MClientErrorCodes.M2M_UNKNOWN_ERROR_CODE;

    public M2MException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.errorCode = errorCode;
    }
}
