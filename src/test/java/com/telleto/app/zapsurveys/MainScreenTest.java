/*
 * Drives the signed-in screens end to end under Robolectric: the first survey, the Profile tab's
 * check-in and ticket draw, the Cash out tab and the daily reminder. Each test first shapes an
 * account on the backend (balance, last check-in, first-survey flag) and then logs in through the
 * UI, so the screens start from that state. Results are read from view text by id name, from
 * Robolectric shadows for toasts, alarms and notifications, and from the preferences written
 * through Utils. Where backend state changes after login, a resume, a return or a new request
 * follows before anything is asserted.
 */
package com.telleto.app.zapsurveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telleto.app.zapsurveys.backend.BackendStandIn;
import com.telleto.app.zapsurveys.entity.SurveyQuestion;
import com.telleto.app.zapsurveys.utils.MyApplication;
import com.telleto.app.zapsurveys.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** First survey, the Profile and Cash out tabs and the daily reminder, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** An account with this balance, signed in through the login screen. */
    private static AppDriver signedIn(String email, double balance, boolean surveyDone) {
        // Sign-up goes straight to the backend, so only the login passes through the screens.
        String token = OnboardingTest.signUp(email, "pw");
        // Posting to user/first-survey marks the survey finished before login, which is why the
        // assertion below expects MainActivity instead of FirstSurveyActivity.
        if (surveyDone) AppDriver.backend("user/first-survey", token, "{}");
        // The balance is set after sign-up because the account must exist first, and before login
        // so the first screen after login already shows it.
        BackendStandIn.start().setBalance(email, balance);
        AppDriver d = AppDriver.launch();
        OnboardingTest.logIn(d, email, "pw");
        assertEquals(surveyDone ? MainActivity.class : FirstSurveyActivity.class, d.current().getClass());
        return d;
    }

    /**
     * Rewrites the saved user JSON so its tickets array holds exactly one ticket with the given
     * epoch-seconds date, replacing any tickets it had; callers restart or resume the screen
     * afterwards before reading the draw button.
     */
    private static void savedTicketDrawnAt(AppDriver d, long date) {
        // The stored string must already be user JSON saved by a login, or parsing fails.
        JsonObject user = JsonParser.parseString(Utils.getPreferenceString(d.current(), R.string.pref_key_user_data)).getAsJsonObject();
        JsonObject ticket = new JsonObject();
        ticket.addProperty("date", date);
        JsonArray tickets = new JsonArray();
        tickets.add(ticket);
        user.add("tickets", tickets);
        Utils.setPreferenceString(d.current(), R.string.pref_key_user_data, user.toString());
    }

    @Test
    public void firstSurveyAnsweredThroughToTheMainScreen() {
        // surveyDone false leaves the login on FirstSurveyActivity, where this test begins.
        AppDriver d = signedIn("survey@example.com", 0, false);
        d.tap("buttonGetStarted");
        // Walks the questions in the order the application holds them; each must be on screen with
        // Continue disabled until an answer is tapped, and index 1 requires every question to have
        // at least two answers.
        for (SurveyQuestion q : ((MyApplication) d.app()).getSurveyQuestions()) {
            assertEquals(q.getQuestion(), d.text("textViewQuestion"));
            assertFalse(d.view("buttonContinue").isEnabled());
            d.tap(q.getAnswers().get(1));
            d.tap("buttonContinue");
        }
        assertEquals(FirstSurveyCompletedActivity.class, d.current().getClass());
        // waitForWork after the last Get started lets the first-survey report finish before the
        // backend record is read below.
        d.tap("buttonGetStarted").waitForWork();
        assertEquals(MainActivity.class, d.current().getClass());
        // Reads the user from the backend with the saved token, not from preferences, so the flag
        // is shown to have reached the server.
        String user = AppDriver.backend("user", Utils.getSavedToken(d.current()).getAccess_token(), null);
        assertTrue(JsonParser.parseString(user).getAsJsonObject().get("finishedFirstSurvey").getAsBoolean());
    }

    @Test
    public void profileTabChecksInDrawsATicketAndSetsTheReminder() {
        // Checked in yesterday: day 2 is the one to claim now.
        String token = OnboardingTest.signUp("profile@example.com", "pw");
        AppDriver.backend("user/first-survey", token, "{}");
        AppDriver.backend("user/daily-checkin", token, "{}");
        // 30 * 3600 seconds puts the last check-in thirty hours back, more than one day and less
        // than two, which leaves day 2 as the one to claim; the backend takes epoch seconds.
        BackendStandIn.start().setLastDaily("profile@example.com", System.currentTimeMillis() / 1000 - 30 * 3600);
        BackendStandIn.start().setBalance("profile@example.com", 1.5);
        AppDriver d = AppDriver.launch();
        OnboardingTest.logIn(d, "profile@example.com", "pw");
        // The $ 0.01 lifetime figure and streak 1 come from the single daily-checkin posted above,
        // which is also why day 1 is disabled.
        assertEquals("$ 1.5", d.text("textViewCurrentBalance"));
        assertEquals("$ 0.01", d.text("textViewLifetimeEarnings"));
        assertEquals("1", d.text("textViewDailyLoginStreak"));
        assertEquals("Your Tickets: 0", d.text("ticketCount"));
        assertFalse(d.view("buttonDay1").isEnabled());

        // The toast appears at once on the tap, while the streak, balance and tapping text change
        // only after waitForWork; for example 1.5 plus 0.02 gives $ 1.52.
        d.tap("buttonDay2");
        assertEquals("You earned a reward for daily login!", ShadowToast.getTextOfLatestToast());
        d.waitForWork();
        assertEquals("2", d.text("textViewDailyLoginStreak"));
        assertEquals("$ 1.52", d.text("textViewCurrentBalance"));
        assertEquals("You earned $0.02 for logging in today!", d.text("textViewTappingText"));
        assertFalse(d.view("buttonDay2").isEnabled());

        // Shown with a ticket drawn today, the draw is off; resumed after midnight, it is on again.
        savedTicketDrawnAt(d, System.currentTimeMillis() / 1000);
        // Opening an outside page and coming back shows the screen again after the saved ticket
        // changed, so the draw button reflects a ticket drawn today.
        d.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")));
        d.back();
        assertFalse(d.view("dailyPickButton").isEnabled());
        // 24 * 3600 seconds back puts the ticket on the previous day, so the resumed screen
        // enables the draw again.
        savedTicketDrawnAt(d, System.currentTimeMillis() / 1000 - 24 * 3600);
        d.pauseAndResume();

        // One draw adds a ticket and disables the button again for the same day.
        d.tap("dailyPickButton").waitForWork();
        assertEquals("Your Tickets: 1", d.text("ticketCount"));
        assertFalse(d.view("dailyPickButton").isEnabled());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) d.app().getSystemService(Context.ALARM_SERVICE));
        // No alarm exists before the tap, so the one found afterwards was scheduled by the
        // reminder button, which then hides itself.
        assertNull(alarms.peekNextScheduledAlarm());
        d.tap("daily_notifiation_button");
        assertEquals(View.GONE, d.view("daily_notifiation_button").getVisibility());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void cashOutRefusesBadAddressAndLowBalanceThenPaysOut() {
        // With 1.0 on the account the payout is refused; the later 6.0 is accepted.
        AppDriver d = signedIn("cash@example.com", 1.0, true);
        d.tap("tabCashout").tap("buttonAmazon");
        assertEquals(CashoutActivity.class, d.current().getClass());
        // The buttonAmazon path hides the paypal_email view.
        assertEquals(View.GONE, d.view("paypal_email").getVisibility());
        // An address without @ keeps the finish button disabled, so no request is sent.
        d.type("email", "cash.example.com");
        assertFalse(d.view("buttonFinishCashout").isEnabled());

        d.type("email", "cash@example.com").tap("buttonFinishCashout").waitForWork();
        // With a valid address the request reaches the backend and comes back as the
        // not_sufficient_balance toast; the screen stays on CashoutActivity.
        assertEquals(d.app().getString(R.string.not_sufficient_balance), ShadowToast.getTextOfLatestToast());
        assertEquals(CashoutActivity.class, d.current().getClass());

        // Only the backend balance changes here, with no screen refresh, so the next tap's outcome
        // depends on the server's balance, not the saved one.
        BackendStandIn.start().setBalance("cash@example.com", 6.0);
        d.tap("buttonFinishCashout").waitForWork();
        assertEquals(MainActivity.class, d.current().getClass());
        // After a payout the saved user holds 0.0 and the main screen's balance text matches it.
        assertEquals(0.0f, Utils.getSavedUser(d.current()).getBalance(), 0);
        assertEquals("Balance: $ 0.0", d.text("textViewBalance"));
        // setBalance and getBalance round-trip a float through the saved data.
        Utils.setBalance(d.current(), 6.0f);
        assertEquals(6.0f, Utils.getBalance(d.current()), 0);
    }

    @Test
    public void dailyReminderNotificationOpensMainAndBootSetsTheAlarmAgain() throws Exception {
        AppDriver d = signedIn("reminder@example.com", 0, true);
        d.tap("daily_notifiation_button");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) d.app().getSystemService(Context.ALARM_SERVICE));
        // Fires the scheduled alarm's PendingIntent directly instead of advancing the clock;
        // settle runs before the notification list is read.
        alarms.getNextScheduledAlarm().operation.send();
        d.settle();
        Notification n = shadowOf((NotificationManager) d.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(d.app().getString(R.string.DAILY_TICKET_NOTIFICATION_TITLE), shadowOf(n).getContentTitle());
        // Kept to show that opening the notification starts a fresh MainActivity rather than
        // reusing this one.
        MainActivity before = (MainActivity) d.current();
        n.contentIntent.send();
        d.settle();
        assertEquals(MainActivity.class, d.current().getClass());
        assertTrue(d.current() != before);

        // getNextScheduledAlarm above removed the alarm from the shadow's list, unlike peek, so
        // the list is empty until boot schedules it again.
        assertNull(alarms.peekNextScheduledAlarm());
        // setPackage limits the boot broadcast to this app's receivers.
        d.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(d.app().getPackageName()));
        d.settle();
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
    }
}
