/*
 * Taps each row of the More tab on a signed-in main screen and checks what follows: the screen
 * started, the intent sent outside the app, the saved user, the preference or the alarm. signedIn
 * creates the account and marks its first survey done on the backend; signedInWith then skips the
 * login UI by writing the token, user JSON and login flag into preferences and relaunching, so the
 * app opens straight on MainActivity. SurveysTabTest reuses these helpers.
 */
package com.telleto.app.zapsurveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.telleto.app.zapsurveys.backend.BackendStandIn;
import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The More tab: every row, driven as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    /** An account on the backend with the first survey done, signed in; the app is on the main screen. */
    static AppDriver signedIn(String email) {
        // The backend is started before the signup request; the returned object is not needed
        // here.
        BackendStandIn.start();
        // The email is spliced into JSON unescaped, so it must not contain quotes or backslashes.
        String token = JsonParser.parseString(AppDriver.backend("account/signup", null,
                "{\"email\":\"" + email + "\",\"password\":\"pw\"}")).getAsJsonObject().get("access_token").getAsString();
        // The first-survey reply is user JSON with the survey finished; saving it as the user is
        // what makes the relaunch land on MainActivity.
        return signedInWith(token, AppDriver.backend("user/first-survey", token, "{}"));
    }

    static AppDriver signedInWith(String token, String user) {
        // This first launch only supplies a Context for writing preferences; the second launch
        // reads them.
        AppDriver d = AppDriver.launch();
        // The saved token is stored as JSON holding only access_token.
        Utils.setPreferenceString(d.current(), R.string.pref_key_saved_token, "{\"access_token\":\"" + token + "\"}");
        Utils.setPreferenceString(d.current(), R.string.pref_key_user_data, user);
        Utils.setPreferenceBoolean(d.current(), R.string.pref_key_login_status, true);
        // Relaunching makes the launcher read the login flag and saved user and go to the main
        // screen, which the assertion checks.
        d = AppDriver.launch();
        assertEquals(MainActivity.class, d.current().getClass());
        return d;
    }

    static User savedUser(AppDriver d) {
        return Utils.getSavedUser(d.current());
    }

    @Test
    public void aboutRateAndOtherAppsOpenTheirPages() {
        AppDriver d = signedIn("more-rows@example.com").tap("tabMore");
        d.tap("moreAbout");
        assertEquals(AboutUsActivity.class, d.current().getClass());
        d.back().tap("moreRate");
        // lastOutside is the last intent that left the app; the rate row opens the market page for
        // this package.
        assertEquals("market://details?id=com.telleto.app.zapsurveys", d.lastOutside().getDataString());
        d.back().tap("moreOtherApps");
        assertEquals(Intent.ACTION_VIEW, d.lastOutside().getAction());
        assertTrue(d.lastOutside().getDataString().startsWith("https://play.google.com/store/apps/dev"));
        d.back();
        assertEquals(MainActivity.class, d.current().getClass());
    }

    @Test
    public void shareOnFacebookCreditsOnceAndReportsToServer() {
        // moreShare opens the share screen; buttonShareFacebook sends an ACTION_SEND whose text
        // names the package.
        AppDriver d = signedIn("more-share@example.com").tap("tabMore").tap("moreShare");
        d.tap("buttonShareFacebook");
        Intent send = d.lastOutside();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.telleto.app.zapsurveys"));
        // The credit is checked only after coming back and waiting, when the saved user holds the
        // server's reply.
        d.back();
        d.waitForWork();
        User user = savedUser(d);
        assertTrue(user.isFacebookShare());
        // The 1e-6 tolerance absorbs float rounding, since SHARE_CREDIT is compared with a float
        // balance.
        assertEquals(BackendStandIn.SHARE_CREDIT, user.getBalance(), 1e-6);
        // A Facebook share is credited once, so its button is disabled while the Twitter one stays
        // enabled.
        assertFalse(d.view("buttonShareFacebook").isEnabled());
        assertTrue(d.view("buttonShareTwitter").isEnabled());
        // The server has the share too (the saved user above is its reply).
        assertEquals(1, user.getPayments().size());
        // A payment's type indexes transaction_type_descriptions, so the share's type must land on
        // the Share entry.
        assertEquals("Share", d.app().getResources().getStringArray(R.array.transaction_type_descriptions)[user.getPayments().get(0).getPaymentType()]);
    }

    @Test
    public void historiesListTheSavedUserOrShowTheEmptyView() {
        // A fresh account has no transactions, so both history screens show the android.R.id.empty
        // view.
        AppDriver d = signedIn("more-empty@example.com").tap("tabMore").tap("moreCashOut");
        assertTrue(d.current().findViewById(android.R.id.empty).isShown());
        d.back().tap("moreEarnings");
        assertTrue(d.current().findViewById(android.R.id.empty).isShown());

        BackendStandIn.start();
        String token = JsonParser.parseString(AppDriver.backend("account/signup", null,
                "{\"email\":\"more-history@example.com\",\"password\":\"pw\"}")).getAsJsonObject().get("access_token").getAsString();
        // One check-in credits 0.01; the balance is then set to 6.5 and all of it cashed out,
        // leaving one earning and one cashout of -6.5.
        AppDriver.backend("user/daily-checkin", token, "{}");
        BackendStandIn.start().setBalance("more-history@example.com", 6.5);
        AppDriver.backend("cashout/amazon", token, "{\"email\":\"more-history@example.com\"}");
        // A second account is signed in through preferences; its first-survey reply is saved as
        // the user and carries both transactions.
        d = signedInWith(token, AppDriver.backend("user/first-survey", token, "{}")).tap("tabMore").tap("moreEarnings");
        ListView earnings = (ListView) d.view("listViewEarningsHistory");
        assertEquals(1, earnings.getAdapter().getCount());
        // populateItems makes the ListView build its rows so the row views can be found by id.
        shadowOf(earnings).populateItems();
        assertEquals("$ 0.01", d.text("textViewAmount"));
        assertEquals("Daily check-in", d.text("textViewDesc"));
        d.back().tap("moreCashOut");
        shadowOf((ListView) d.view("listViewCashoutHistory")).populateItems();
        // Cashouts show as the signed amount with no dollar sign, unlike earnings.
        assertEquals("-6.5", d.text("textViewAmount"));
        assertFalse(d.current().findViewById(android.R.id.empty).isShown());
    }

    @Test
    public void referralShowsTheIdAndSendsAnInvite() {
        AppDriver d = signedIn("more-refer@example.com").tap("tabMore");
        String referId = savedUser(d).getReferId();
        // The row label carries the referId of the saved user.
        assertEquals("Referral Id: " + referId, d.text("moreReferal"));
        d.tap("moreReferal");
        assertEquals(referId, d.text("textViewReferralId"));
        // The invite button is found by its label text.
        d.tap(d.app().getString(R.string.refer_invite));
        // The outside intent is a chooser; the send intent with the referral id sits in its
        // EXTRA_INTENT.
        Intent invite = d.lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains(referId));
    }

    @Test
    public void dailyNotificationSwitchSetsAndCancelsTheAlarm() {
        AppDriver d = signedIn("more-daily@example.com").tap("tabMore");
        AlarmManager alarms = (AlarmManager) d.app().getSystemService(Context.ALARM_SERVICE);
        // Each tap toggles the switch: on writes the preference and schedules one alarm, off
        // clears the preference and leaves no alarm.
        d.tap("moreDailyNotification");
        assertTrue(((Switch) d.view("moreDailyNotification")).isChecked());
        assertTrue(Utils.getPreferenceBoolean(d.app(), R.string.pref_key_daily_notification));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        d.tap("moreDailyNotification");
        assertFalse(Utils.getPreferenceBoolean(d.app(), R.string.pref_key_daily_notification));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void logOutReturnsToFirstScreenSignedOutOfFacebook() {
        AppDriver d = signedIn("more-logout@example.com").tap("tabMore");
        // A current Facebook token, valid for another hour, is set so the logout can be shown to
        // clear it.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", d.app().getString(R.string.facebook_app_id),
                "fb-user", null, null, null, new Date(System.currentTimeMillis() + 3600000), null));
        d.tap("moreLogOut");
        assertEquals(FirstScreenActivity.class, d.current().getClass());
        assertFalse(Utils.getPreferenceBoolean(d.app(), R.string.pref_key_login_status));
        assertNull(AccessToken.getCurrentAccessToken());
        // Logout clears the saved user as well as the login flag.
        assertNull(Utils.getSavedUser(d.current()));
    }
}
