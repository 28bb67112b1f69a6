package com.telleto.app.zapsurveys.entity;

/**
 * A drawn ticket; the date is in epoch seconds.
 */
public class Tickets {
    private double date;

    /**
     * Epoch seconds as a double; multiply by 1000 for a Date.
     */
    public double getDate() {
        return date;
    }
}
