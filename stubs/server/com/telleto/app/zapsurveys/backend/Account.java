// Stands in for an account of the app's backend (part of BackendStandIn); Gson writes it as the
// user JSON the app reads (field names of entity.User, Transaction and Tickets; times in epoch seconds).
package com.telleto.app.zapsurveys.backend;

import java.util.ArrayList;
import java.util.List;

class Account {
    String id;
    String email;
    double balance;
    int dailyStreak;
    double lifetimeEarnings;
    List<Entry> transactions = new ArrayList<>();
    List<Entry> tickets = new ArrayList<>();
    double lastDaily;
    boolean finishedFirstSurvey;
    boolean facebookShare;
    boolean twitterShare;
    boolean reffered;
    String referId;
    String peanutId;
    /**
     * Gson skips transient fields, so the password never reaches the user JSON.
     */
    transient String password;

    /** A transaction (amount, date, type) or a ticket (date only). */
    static class Entry {
        Double amount;
        long date;
        Integer type;

        Entry(Double amount, long date, Integer type) {
            this.amount = amount;
            this.date = date;
            this.type = type;
        }
    }

    /** Adds amount (negative for a cash out) to the balance as a transaction of the given type. */
    void book(double amount, int type, long now) {
        transactions.add(new Entry(amount, now, type));
        balance = cents(balance + amount);
        if (amount > 0) {
            lifetimeEarnings = cents(lifetimeEarnings + amount);
        }
    }

    static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
