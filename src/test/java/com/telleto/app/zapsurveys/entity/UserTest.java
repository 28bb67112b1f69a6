/*
 * Unit tests for User and Cashout without Android: Gson parsing splits a user's transactions into
 * payments and cashout history by the amount's sign, and a cashout's date is formatted from epoch
 * seconds in the default time zone.
 */
package com.telleto.app.zapsurveys.entity;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class UserTest {

    @Test
    public void transactionsSplitIntoEarningsAndCashoutsBySign() {
        // Amounts 0.5, -3.0 and 0: the positive one goes to payments, the negative to cashouts and
        // zero to neither, so each list has one entry.
        User user = new Gson().fromJson("{\"id\":\"u1\",\"transactions\":["
                + "{\"amount\":0.5,\"date\":1500000000,\"type\":2},"
                + "{\"amount\":-3.0,\"date\":1500086400,\"type\":0},"
                + "{\"amount\":0,\"date\":1500000000,\"type\":1}]}", User.class);

        List<Payment> payments = user.getPayments();
        assertEquals(1, payments.size());
        assertEquals(0.5, payments.get(0).getAmount(), 0);
        assertEquals(2, payments.get(0).getPaymentType());

        List<Cashout> cashouts = user.getCashoutHistory();
        assertEquals(1, cashouts.size());
        assertEquals(-3.0, cashouts.get(0).getAmount(), 0);
    }

    @Test
    public void cashoutDateIsFormattedFromEpochSeconds() {
        TimeZone zone = TimeZone.getDefault();
        // Formatting uses the default zone, so UTC is pinned to get 07/14/17 for 1500000000
        // seconds, and the old zone is restored in finally so other tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("07/14/17", new Cashout(1, 1500000000).getDate());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
