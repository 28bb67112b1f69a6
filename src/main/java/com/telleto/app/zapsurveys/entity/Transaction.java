package com.telleto.app.zapsurveys.entity;

/**
 * A balance change: positive amounts are earnings, negative ones cash outs; the date is in epoch
 * seconds.
 */
public class Transaction {
    private double amount;
    private double date;
    private int type;

    public double getAmount() {
        return amount;
    }

    public double getDate() {
        return date;
    }

    public int getType() {
        return type;
    }
}
