/*
 * Runs the account network tasks directly against the backend without any screen, through
 * BackendTaskTestBase's run, await, signUp, signUpReply, saveToken and fetchUser and its activity,
 * handler, gson, replies and backend fields. Each test pairs an accepted request with refused
 * ones: a refused change, fetch or reset gives null, while a wrong sign-in password gives an error
 * body. Tasks that need an account rely on the token signUp or saveToken left saved.
 */
package com.telleto.app.zapsurveys.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.telleto.app.zapsurveys.entity.AuthError;
import com.telleto.app.zapsurveys.entity.ChangePasswordRequest;
import com.telleto.app.zapsurveys.entity.FBSigninRequest;
import com.telleto.app.zapsurveys.entity.ResetPasswordConfirmRequest;
import com.telleto.app.zapsurveys.entity.SigninRequest;
import com.telleto.app.zapsurveys.entity.SigninResponse;
import com.telleto.app.zapsurveys.entity.Signup2Request;
import com.telleto.app.zapsurveys.entity.Token;
import com.telleto.app.zapsurveys.entity.User;

import org.junit.Test;

import java.util.UUID;

public class AccountTasksTest extends BackendTaskTestBase {

    /**
     * Returns the raw reply body, a token on success or an error body on a wrong password.
     */
    private String signIn(String email, String password) {
        SigninZapAsync task = new SigninZapAsync(activity, handler);
        task.setRequest(new SigninRequest(email, password));
        return run(task);
    }

    @Test
    public void signUpGivesATokenOnceAndSignInChecksThePassword() {
        // A random address keeps this account apart from any other the backend holds.
        String email = UUID.randomUUID() + "@example.com";
        assertNotNull(gson.fromJson(signUpReply(email, "secret"), Token.class).getAccess_token());
        // A second signup with the same email gets no reply body.
        assertNull(signUpReply(email, "other"));

        View form = new View(activity);
        View progress = new View(activity);
        progress.setVisibility(View.GONE);
        // Executed by hand rather than through run to watch the views: the form hides and progress
        // shows at execute, and both swap back when the reply arrives.
        SigninZapAsync task = new SigninZapAsync(activity, handler);
        task.setRequest(new SigninRequest(email, "wrong"));
        task.setFormView(form);
        task.setProgressView(progress);
        // The reply count before execute lets await(n) wait for this task's reply.
        int n = replies.size();
        task.execute((Void) null);
        assertEquals(View.GONE, form.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        String refused = await(n);
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertNull(gson.fromJson(refused, Token.class).getAccess_token());
        assertNotNull(gson.fromJson(refused, AuthError.class).getError_description());

        // Saving the sign-in reply as the token is what lets fetchUser succeed as this account.
        saveToken(signIn(email, "secret"));
        assertEquals(email, fetchUser().getEmail());
    }

    @Test
    public void fetchUserNeedsTheSavedToken() {
        // signUp returns the email; a new account has its ids set, a zero balance and no payments
        // or tickets.
        String email = signUp();
        User user = fetchUser();
        assertEquals(email, user.getEmail());
        assertNotNull(user.getId());
        assertNotNull(user.getReferId());
        assertNotNull(user.getPeanutId());
        assertEquals(0f, user.getBalance(), 0);
        assertTrue(user.getPayments().isEmpty());
        assertTrue(user.getTickets().isEmpty());

        // With an empty token saved, the fetch gets null.
        saveToken("");
        assertNull(run(new FetchUserAsync(activity, handler)));
    }

    @Test
    public void facebookSignInCreatesTheAccountOnce() {
        String facebookToken = UUID.randomUUID().toString();
        // The same Facebook token creates the account once; the second call returns the same user
        // with created false, and an empty token returns an error.
        SigninResponse first = facebook(facebookToken);
        assertNull(first.getError());
        assertTrue(first.isCreated());
        SigninResponse again = facebook(facebookToken);
        assertFalse(again.isCreated());
        assertEquals(first.getUser().getId(), again.getUser().getId());
        assertNotNull(facebook("").getError());
    }

    private SigninResponse facebook(String facebookToken) {
        FBSigninZapAsync task = new FBSigninZapAsync(activity, handler);
        task.setRequest(new FBSigninRequest(facebookToken));
        return gson.fromJson(run(task), SigninResponse.class);
    }

    @Test
    public void signUpStep2TakesAKnownReferrer() {
        // The first account only supplies a referrer id; the second signUp makes the new account
        // the one signup2 and fetchUser act for.
        signUp();
        String referrerId = fetchUser().getReferId();
        signUp();
        assertNull(signup2("NO-SUCH-ID"));
        assertNotNull(signup2(referrerId));
        assertTrue(fetchUser().isReffered());
    }

    private String signup2(String referrerId) {
        Signup2ZapAsync task = new Signup2ZapAsync(activity, handler);
        task.setRequest(new Signup2Request(referrerId));
        return run(task);
    }

    @Test
    public void changePasswordChecksTheCurrentOne() {
        String email = signUp();
        // A wrong current password gives null; secret is the password signUp set, so the second
        // change succeeds.
        ChangePasswordZapAsync wrong = new ChangePasswordZapAsync(activity, handler);
        wrong.setRequest(new ChangePasswordRequest("wrong", "new-secret"));
        assertNull(run(wrong));
        ChangePasswordZapAsync right = new ChangePasswordZapAsync(activity, handler);
        right.setRequest(new ChangePasswordRequest("secret", "new-secret"));
        assertNotNull(run(right));
        assertNotNull(gson.fromJson(signIn(email, "new-secret"), Token.class).getAccess_token());
    }

    @Test
    public void passwordResetSetsThePasswordWithTheMailedCode() {
        String email = signUp();
        // One request object is reused: the ask sends only the email, and setPassword and setCode
        // chain on it later.
        ResetPasswordConfirmRequest request = new ResetPasswordConfirmRequest(email, null, null);
        ResetPasswordZapAsync ask = new ResetPasswordZapAsync(activity, handler);
        ask.setRequest(request);
        assertNotNull(run(ask));
        String code = backend.lastResetCode(email);
        assertNotNull(code);

        ResetPasswordConfirmZapAsync wrong = new ResetPasswordConfirmZapAsync(activity, handler);
        // Appending 9 makes the code differ from the issued one.
        wrong.setRequest(new ResetPasswordConfirmRequest(email, "new-secret", code + "9"));
        assertNull(run(wrong));
        ResetPasswordConfirmZapAsync right = new ResetPasswordConfirmZapAsync(activity, handler);
        right.setRequest(request.setPassword("new-secret").setCode(code));
        assertNotNull(run(right));
        assertNotNull(gson.fromJson(signIn(email, "new-secret"), Token.class).getAccess_token());

        ResetPasswordZapAsync unknown = new ResetPasswordZapAsync(activity, handler);
        unknown.setRequest(new ResetPasswordConfirmRequest("nobody@example.com", null, null));
        assertNull(run(unknown));
    }
}
