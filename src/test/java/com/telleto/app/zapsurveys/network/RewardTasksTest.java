package com.telleto.app.zapsurveys.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telleto.app.zapsurveys.backend.BackendStandIn;
import com.telleto.app.zapsurveys.entity.CashoutRequest;
import com.telleto.app.zapsurveys.entity.SuccessResponse;
import com.telleto.app.zapsurveys.entity.User;

import org.junit.Test;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public class RewardTasksTest extends BackendTaskTestBase {

    /** Epoch seconds on today's date by the real clock (the stand-in's, not Robolectric's). */
    private static boolean isToday(double seconds) {
        // The cast drops fractional seconds; the day is compared in the system default zone.
        return LocalDate.now().equals(Instant.ofEpochSecond((long) seconds).atZone(ZoneId.systemDefault()).toLocalDate());
    }

    private User user(String reply) {
        return gson.fromJson(reply, User.class);
    }

    private String cashOut() {
        CashoutAsync task = new CashoutAsync(activity, handler, "amazon");
        task.setRequest(new CashoutRequest("me@example.com"));
        return run(task);
    }

    @Test
    public void cashOutPaysTheBalanceFromTheMinimumOn() {
        String email = signUp();
        // One cent below the minimum must be refused with success false.
        backend.setBalance(email, BackendStandIn.MIN_CASHOUT - 0.01);
        assertFalse(gson.fromJson(cashOut(), SuccessResponse.class).isSuccess());

        backend.setBalance(email, 7.5);
        // At 7.5 the reply is "{}" and the whole balance is paid out. Balance falls to 0, the
        // history entry is -7.5, and the newest transaction, at index 0, is a cashout.
        assertEquals("{}", cashOut());
        User user = fetchUser();
        assertEquals(0f, user.getBalance(), 0);
        assertEquals(-7.5, user.getCashoutHistory().get(0).getAmount(), 0);
        assertEquals(BackendStandIn.TYPE_CASHOUT, user.getTransactions().get(0).getType());
    }

    private User checkIn() {
        return user(run(new DailyCheckinAsync(activity, handler)));
    }

    @Test
    public void dailyCheckInOnceADayWithAStreakOfUpToThreeCents() {
        String email = signUp();
        User user = checkIn();
        assertEquals(1, user.getDailyStreak());
        assertEquals(0.01f, user.getBalance(), 1e-6);
        assertTrue(isToday(user.getLastDailyLong()));
        // A second check-in on the same day gives a null reply.
        assertNull(run(new DailyCheckinAsync(activity, handler)));

        long now = Instant.now().getEpochSecond();
        for (int streak = 2; streak <= 4; streak++) {
            // Moving the last check-in 30 hours back keeps the streak going, so it climbs 2, 3, 4.
            backend.setLastDaily(email, now - 30 * 3600);
            user = checkIn();
            assertEquals(streak, user.getDailyStreak());
        }
        // 0.01 + 0.02 + 0.03 + 0.03 (the fourth day still gives three cents)
        assertEquals(0.09f, user.getBalance(), 1e-6);

        // At 49 hours back the streak resets to 1 and pays 0.01 again. Lifetime earnings are then
        // 0.09 + 0.01 = 0.10.
        backend.setLastDaily(email, now - 49 * 3600);
        user = checkIn();
        assertEquals(1, user.getDailyStreak());
        assertEquals(0.10, user.getLifetimeEarnings(), 1e-9);
    }

    @Test
    public void oneTicketACalendarDay() {
        signUp();
        User user = user(run(new DrawTicketZapAsync(activity, handler)));
        assertEquals(1, user.getTickets().size());
        assertTrue(isToday(user.getTickets().get(0).getDate()));
        // A second ticket on the same calendar day is refused with null.
        assertNull(run(new DrawTicketZapAsync(activity, handler)));
    }

    @Test
    public void finishedFirstSurveyIsKept() {
        signUp();
        // The flag is set in the task's reply and is still set in a fresh fetch.
        assertTrue(user(run(new FinishedFirstSurveyAsync(activity, handler))).isFinishedFirstSurvey());
        assertTrue(fetchUser().isFinishedFirstSurvey());
    }

    @Test
    public void aShareIsCreditedOnce() {
        signUp();
        User user = user(run(new ShareTransactionAsync(activity, handler, "facebook")));
        assertTrue(user.isFacebookShare());
        assertFalse(user.isTwitterShare());
        assertEquals(BackendStandIn.SHARE_CREDIT, user.getBalance(), 1e-6);
        // Sharing to the same network again leaves the balance at one credit. An unknown network
        // name gives null.
        user = user(run(new ShareTransactionAsync(activity, handler, "facebook")));
        assertEquals(BackendStandIn.SHARE_CREDIT, user.getBalance(), 1e-6);
        assertNull(run(new ShareTransactionAsync(activity, handler, "unknown")));
    }
}
