/*
 * Holds a user's profile, balance, daily streak, share flags, referral data and histories as plain
 * fields with getters and setters. Timestamps such as lastDaily are kept as epoch seconds in
 * doubles and converted to Date on read. getPayments and getCashoutHistory do not return stored
 * lists; on every call they rebuild a fresh list from transactions, splitting entries by the sign
 * of their amount, so setTransactions must have run before either is called.
 */
package com.telleto.app.zapsurveys.entity;

import java.util.ArrayList;
import java.util.Date;

public class User {
    private String id;
    private String firstName;
    private String lastName;
    private String email;
    private double birthday;
    private String postalCode;
    private String countryCode;
    private int gender;
    private float balance;
    private int dailyStreak;
    private double lifetimeEarnings;
    private ArrayList<Payment> payments;
    private ArrayList<Cashout> cashOuts;
    private ArrayList<Transaction> transactions;
    private ArrayList<Tickets> tickets;
    /**
     * Epoch seconds; getLastDaily multiplies by 1000 to get the milliseconds Date expects.
     */
    private double lastDaily;
    private boolean finishedFirstSurvey;
    private boolean facebookShare;
    private boolean twitterShare;
    private boolean reffered;
    private String referId;
    private double saySoPayments;
    private double peanutPayments;
    private String peanutId;
    private boolean saySoInfo;

    public double getSaySoPayments() {
        return saySoPayments;
    }

    public void setSaySoPayments(double saySoPayments) {
        this.saySoPayments = saySoPayments;
    }

    public boolean isReffered() {
        return reffered;
    }

    public void setReffered(boolean reffered) {
        this.reffered = reffered;
    }

    public String getReferId() {
        return referId;
    }

    public void setReferId(String referId) {
        this.referId = referId;
    }

    public double getPeanutPayments() {
        return peanutPayments;
    }

    public void setPeanutPayments(double peanutPayments) {
        this.peanutPayments = peanutPayments;
    }

    public String getPeanutId() {
        return peanutId;
    }

    public void setPeanutId(String peanutId) {
        this.peanutId = peanutId;
    }


    public ArrayList<Transaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(ArrayList<Transaction> transactions) {
        this.transactions = transactions;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * The cast binds before the multiply, so fractional seconds are dropped first: 1500000000.7
     * becomes 1500000000 and then 1500000000000 ms.
     */
    public Date getLastDaily() {
        return new Date((long) lastDaily * 1000);
    }

    /**
     * Raw seconds truncated toward zero, without the multiply by 1000 that getLastDaily applies.
     */
    public long getLastDailyLong() {
        return (long) lastDaily;
    }

    public void setLastDaily(double lastDaily) {
        this.lastDaily = lastDaily;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isFinishedFirstSurvey() {
        return finishedFirstSurvey;
    }

    public void setFinishedFirstSurvey(boolean finishedFirstSurvey) {
        this.finishedFirstSurvey = finishedFirstSurvey;
    }

    public boolean isFacebookShare() {
        return facebookShare;
    }

    public void setFacebookShare(boolean facebookShare) {
        this.facebookShare = facebookShare;
    }

    public boolean isTwitterShare() {
        return twitterShare;
    }

    public void setTwitterShare(boolean twitterShare) {
        this.twitterShare = twitterShare;
    }

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    /**
     * Returns the list stored by setCashOuts as is; getCashoutHistory instead derives cashouts
     * from transactions.
     */
    public ArrayList<Cashout> getCashOuts() {
        return cashOuts;
    }

    public void setCashOuts(ArrayList<Cashout> cashOuts) {
        this.cashOuts = cashOuts;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Builds a new list on each call, so edits to the result do not reach this user; a null
     * transactions list throws NullPointerException at the size call.
     */
    public ArrayList<Payment> getPayments() {
        ArrayList<Payment> payments = new ArrayList<Payment>();
        Transaction transaction;

        for (int i = 0; i < getTransactions().size(); i++) {
            transaction = getTransactions().get(i);
            // Only strictly positive amounts count, carrying amount, date and type; amounts 5, -3
            // and 0 yield one Payment of 5, and the 0 lands in neither this list nor the cashout
            // history.
            if (transaction.getAmount() > 0) {
                payments.add(new Payment(transaction.getAmount(), transaction.getDate(), transaction.getType()));
            }
        }
        return payments;
    }

    public ArrayList<Cashout> getCashoutHistory() {
        ArrayList<Cashout> cashouts = new ArrayList<Cashout>();
        Transaction transaction;

        for (int i = 0; i < getTransactions().size(); i++) {
            transaction = getTransactions().get(i);
            // Negative amounts become Cashouts with the sign kept, so -3 stays -3; only amount and
            // date are copied, leaving id null and type 0.
            if (transaction.getAmount() < 0) {
                cashouts.add(new Cashout(transaction.getAmount(), transaction.getDate()));
            }
        }
        return cashouts;
    }

    public void setPayments(ArrayList<Payment> payments) {
        this.payments = payments;
    }

    public int getDailyStreak() {
        return dailyStreak;
    }

    public void setDailyStreak(int dailyStreak) {
        this.dailyStreak = dailyStreak;
    }

    public double getLifetimeEarnings() {
        return lifetimeEarnings;
    }

    public void setLifetimeEarnings(double lifetimeEarnings) {
        this.lifetimeEarnings = lifetimeEarnings;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public ArrayList<Tickets> getTickets() {
        return tickets;
    }

    public void setTickets(ArrayList<Tickets> tickets) {
        this.tickets = tickets;
    }
}
