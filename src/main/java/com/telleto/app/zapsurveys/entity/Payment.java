/*
 * Holds one earning's amount, its date in epoch seconds and its type index, and turns the date
 * into MM/dd/yy text on demand.
 */
package com.telleto.app.zapsurveys.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An earning: a positive transaction, with its date in epoch seconds.
 */
public class Payment {
    private double amount;
    private double date;
    private int type;

    public Payment(double amount, double date, int type) {
        this.amount = amount;
        this.date = date;
        this.type = type;
    }

    public double getAmount() {
        return amount;
    }

    public String getDate() {
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");
        // The cast binds before the multiply, so fractions of a second are dropped: 86400.7
        // becomes 86400, then 86400000 ms, formatted in the default time zone.
        return df.format(new Date((long) date * 1000));
    }

    /**
     * Index into R.array.transaction_type_descriptions.
     */
    public int getPaymentType() {
        return type;
    }
}
