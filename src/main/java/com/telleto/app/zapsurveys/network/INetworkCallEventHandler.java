package com.telleto.app.zapsurveys.network;

/**
 * Receives the reply of a backend call on the main thread: the body of a successful reply, or
 * null when no reply came or the server answered with an error status.
 */
public interface INetworkCallEventHandler {
    /**
     * Callers must handle null before parsing; an empty body still arrives as a string.
     */
    void onRequestCompleted(String response);
}
