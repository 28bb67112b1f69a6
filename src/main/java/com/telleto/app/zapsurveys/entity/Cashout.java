/*
 * Value object for one cashout: amount, id, type and a timestamp held as epoch seconds in a
 * double, which getDate renders as a MM/dd/yy string.
 */
package com.telleto.app.zapsurveys.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Cashout{
    private double amount;
    private String cashoutId;
    private double date;
    private int cashoutType;

    public String getCashoutId() {
        return cashoutId;
    }

    public void setCashoutId(String cashoutId) {
        this.cashoutId = cashoutId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDate() {
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");
        // The cast applies before the multiply, so 1500000000.9 becomes 1500000000000 ms; the text
        // uses the device's default time zone.
        return df.format(
                new Date((long)date * 1000)
        ).toString();
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getCashoutType() {
        return cashoutType;
    }

    public void setCashoutType(int cashoutType) {
        this.cashoutType = cashoutType;
    }

    /**
     * Id stays null and cashout type 0 until their setters run.
     */
    public Cashout(double amount, double date) {
        this.amount = amount;
        this.date = date;
    }
}
