/*
 * Drives the signed-out flows from the launcher: the first screen, email sign-up with referral and
 * terms, email login with its refusals, Facebook sign-in and password reset. signUp creates an
 * account directly on the backend and returns its access token, and logIn types credentials on the
 * login screen and waits for the reply; MainScreenTest reuses both. Tests check the current
 * activity, field errors, toasts and saved preferences, and read the backend itself where the
 * point is what the server recorded.
 */
package com.telleto.app.zapsurveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.google.gson.JsonParser;
import com.telleto.app.zapsurveys.backend.BackendStandIn;
import com.telleto.app.zapsurveys.entity.FBSigninRequest;
import com.telleto.app.zapsurveys.entity.SurveyQuestion;
import com.telleto.app.zapsurveys.network.FBSigninZapAsync;
import com.telleto.app.zapsurveys.utils.MyApplication;
import com.telleto.app.zapsurveys.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Start, sign-up, login, Facebook sign-in and password reset, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Email and password are spliced into JSON unescaped, so neither may contain quotes or
     * backslashes; a repeated email is refused by the backend.
     */
    static String signUp(String email, String password) {
        BackendStandIn.start();
        String token = JsonParser.parseString(AppDriver.backend("account/signup", null,
                "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}")).getAsJsonObject().get("access_token").getAsString();
        return token;
    }

    static void logIn(AppDriver d, String email, String password) {
        // Expects the first screen, where the login link is shown.
        d.tap("loginTextView").type("email", email).type("password", password).tap("email_sign_in_button").waitForWork();
    }

    @Test
    public void launcherShowsFirstScreenAndASavedSignInGoesOn() {
        // Nothing is saved yet, so launch stops at the first screen.
        AppDriver d = AppDriver.launch();
        assertEquals(FirstScreenActivity.class, d.current().getClass());

        // The login flag plus the saved user decide the launch target: an unfinished first survey
        // goes to FirstSurveyActivity, a finished one to MainActivity, and no token is needed for
        // the choice.
        Utils.setPreferenceBoolean(d.current(), R.string.pref_key_login_status, true);
        Utils.setPreferenceString(d.current(), R.string.pref_key_user_data, "{\"id\":\"u1\",\"finishedFirstSurvey\":false}");
        assertEquals(FirstSurveyActivity.class, AppDriver.launch().current().getClass());

        Utils.setPreferenceString(d.current(), R.string.pref_key_user_data, "{\"id\":\"u1\",\"finishedFirstSurvey\":true}");
        assertEquals(MainActivity.class, AppDriver.launch().current().getClass());
    }

    @Test
    public void emailSignUpThroughReferralAndTermsToFirstSurvey() {
        // A friend's account supplies a real referId, read back from the backend.
        String referId = JsonParser.parseString(AppDriver.backend("user", signUp("friend@example.com", "pw"), null))
                .getAsJsonObject().get("referId").getAsString();
        AppDriver d = AppDriver.launch();
        d.tap("emailButton").type("email", "new@example.com").type("password", "secret").tap("buttonRegister").waitForWork();
        assertEquals(InitialReferScreenActivity.class, d.current().getClass());

        // An unknown referrer id ends with the no_response toast and the screen stays on the
        // referral step.
        d.type("editReferrerId", "UNKNOWN").tap("buttonContinue").waitForWork();
        assertEquals(d.app().getString(R.string.no_response), ShadowToast.getTextOfLatestToast());
        d.type("editReferrerId", referId).tap("buttonContinue").waitForWork();
        assertEquals(InitialAcceptScreenActivity.class, d.current().getClass());

        // buttonRead leads to the terms and policy texts, which are checked only by their opening
        // words.
        d.tap("buttonRead").tap("buttonTos");
        assertTrue(d.text("tosMessage").startsWith("Terms of Service"));
        d.tap("back").tap("buttonPp");
        assertTrue(d.text("ppMessage").startsWith("Privacy Policy"));
        // Two backs return past both texts to the accept screen, where agreeing opens the first
        // survey.
        d.back().back().tap("buttonAgree");
        assertEquals(FirstSurveyActivity.class, d.current().getClass());

        // The same e-mail cannot register twice.
        Utils.logoutOnly(d.current());
        // A fresh launch after logoutOnly returns to the first screen to register again.
        d = AppDriver.launch();
        d.tap("emailButton").type("email", "new@example.com").type("password", "other").tap("buttonRegister").waitForWork();
        // The duplicate shows as the error_signup_refused error on the email field.
        assertEquals(d.app().getString(R.string.error_signup_refused), ((EditText) d.view("email")).getError().toString());
    }

    @Test
    public void emailLoginRefusesBadAddressAndWrongPassword() {
        signUp("login@example.com", "right");
        AppDriver d = AppDriver.launch();
        // An address without @ is rejected on the form with error_invalid_email.
        logIn(d, "login.example.com", "right");
        assertEquals(d.app().getString(R.string.error_invalid_email), ((EditText) d.view("email")).getError().toString());

        d.type("email", "login@example.com").type("password", "wrong").tap("email_sign_in_button").waitForWork();
        assertEquals(InitialLoginScreenActivity.class, d.current().getClass());
        assertEquals("The e-mail or password is incorrect.", ((EditText) d.view("password")).getError().toString());
        // A refused login leaves no access token saved.
        assertEquals(null, Utils.getSavedToken(d.current()).getAccess_token());

        // Signed in, but the user cannot be fetched: the wait ends with a message, and a retry works.
        BackendStandIn.start().failNext("/user");
        // With one /user failure armed, the sign-in itself succeeds but the user fetch fails: the
        // loading view hides, no_response is toasted and the screen stays on login.
        d.type("password", "right").tap("email_sign_in_button").waitForWork();
        assertEquals(InitialLoginScreenActivity.class, d.current().getClass());
        assertEquals(View.GONE, d.view("loadingSurveys").getVisibility());
        assertEquals(d.app().getString(R.string.no_response), ShadowToast.getTextOfLatestToast());

        // The retry reuses the typed fields; this time the fetch succeeds and the saved user has
        // the email.
        d.tap("email_sign_in_button").waitForWork();
        assertEquals(FirstSurveyActivity.class, d.current().getClass());
        assertEquals("login@example.com", Utils.getSavedUser(d.current()).getEmail());
    }

    @Test
    public void facebookSignInThenLaterCallsCarryTheFacebookToken() {
        AppDriver d = AppDriver.launch();
        FirstScreenActivity first = (FirstScreenActivity) d.current();
        // The Facebook button only starts FacebookActivity, whose result is never delivered here,
        // so the sign-in task is run by hand below.
        d.view("fbButton").performClick();
        Intent started = shadowOf(d.app()).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());

        // The activity serves as both context and handler; an empty Facebook token is refused by
        // the backend and shown as the error toast.
        FBSigninZapAsync refused = new FBSigninZapAsync(first, first);
        refused.setRequest(new FBSigninRequest(""));
        refused.execute((Void) null);
        d.waitForWork();
        assertEquals("Error getting authenticating. Please try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(FirstScreenActivity.class, d.current().getClass());

        // As Facebook's login leaves it: the token is current, then the callback sends it.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-ana", "app", "fb-user-ana", null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null));
        // The task sends the token now current, so a new account is created and the flow goes to
        // the referral step.
        FBSigninZapAsync task = new FBSigninZapAsync(first, first);
        task.setRequest(new FBSigninRequest(AccessToken.getCurrentAccessToken().getToken()));
        task.execute((Void) null);
        d.waitForWork();
        assertEquals(InitialReferScreenActivity.class, d.current().getClass());
        assertNotNull(Utils.getSavedUser(d.current()).getId());

        // Later calls carry the Facebook token: the first survey is recorded, the check-in credited.
        d.tap("buttonNoReferral").tap("buttonAgree").tap("buttonGetStarted");
        for (SurveyQuestion q : ((MyApplication) d.app()).getSurveyQuestions()) {
            d.tap(q.getAnswers().get(0)).tap("buttonContinue");
        }
        d.tap("buttonGetStarted").waitForWork();
        assertEquals(MainActivity.class, d.current().getClass());
        // Reading the user with the Facebook token itself shows the backend accepts it as the
        // access token for later calls.
        String user = AppDriver.backend("user", "fb-token-ana", null);
        assertTrue(JsonParser.parseString(user).getAsJsonObject().get("finishedFirstSurvey").getAsBoolean());
        // Day 1 is claimable because this account has never checked in; one check-in credits 0.01.
        d.tap("buttonDay1").waitForWork();
        assertEquals("1", d.text("textViewDailyLoginStreak"));
        assertEquals("$ 0.01", d.text("textViewCurrentBalance"));
    }

    @Test
    public void passwordResetWithTheMailedCodeThenLogin() {
        signUp("forgot@example.com", "old");
        AppDriver d = AppDriver.launch();
        d.tap("loginTextView").tap("resetPassword").type("email", "forgot@example.com").tap("buttonSendCode").waitForWork();
        assertEquals(View.VISIBLE, d.view("confirm_form").getVisibility());
        // lastResetCode reads the code the backend issued for this email.
        String code = BackendStandIn.start().lastResetCode("forgot@example.com");

        // Sends a code that cannot match: 111111 if the real one is 000000, otherwise 000000.
        d.type("code", code.equals("000000") ? "111111" : "000000").type("newPassword", "new").tap("buttonResetPassword").waitForWork();
        assertEquals(d.app().getString(R.string.error_reset_code), ((EditText) d.view("code")).getError().toString());

        // newPassword still holds new from the failed try, so only the code is retyped.
        d.type("code", code).tap("buttonResetPassword").waitForWork();
        assertEquals(InitialLoginScreenActivity.class, d.current().getClass());
        d.type("email", "forgot@example.com").type("password", "new").tap("email_sign_in_button").waitForWork();
        assertEquals(FirstSurveyActivity.class, d.current().getClass());
    }
}
