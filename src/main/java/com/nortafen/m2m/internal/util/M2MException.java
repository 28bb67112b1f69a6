package com.nortafen.m2m.internal.util;

public class M2MException extends Exception {

    /**
     * Always overwritten by the only constructor.
     */
    private int errorCode = -100;

    public M2MException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.errorCode = errorCode;
    }
}
