package com.nortafen.m2m.internal.actions;

/**
 * An action's JSON names no known type, or its handler could not be built.
 */
public class ActionHandlerFactoryException extends Exception {
    public ActionHandlerFactoryException(String message) {
        super(message);
    }

    /**
     * Keeps the reflection or constructor failure as the cause.
     */
    public ActionHandlerFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
