package com.telleto.app.zapsurveys.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.telleto.app.zapsurveys.R;
import com.telleto.app.zapsurveys.backend.BackendStandIn;
import com.telleto.app.zapsurveys.entity.SigninRequest;
import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.utils.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs the network tasks against the backend stand-in, with a handler that records each reply.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTaskTestBase {
    protected final Gson gson = new Gson();
    protected final List<String> replies = new ArrayList<>();
    /**
     * A null reply is appended too, which is how tests see a refused request as null from run.
     */
    protected final INetworkCallEventHandler handler = replies::add;
    protected BackendStandIn backend;
    protected Activity activity;

    @Before
    public void setUp() {
        backend = BackendStandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Idles the main looper until the handler got reply number n, and returns it. */
    protected String await(int n) {
        long end = System.currentTimeMillis() + 10000;
        // size <= n means reply n has not arrived. Idling runs what the task posted to the main
        // looper, and the short sleep gives its background work time.
        while (replies.size() <= n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no reply", replies.size() > n);
        return replies.get(n);
    }

    protected String run(ZapAsync task) {
        // The count is taken before execute so await waits for this task's own reply: with two
        // replies already recorded, n is 2 and it waits for the third.
        int n = replies.size();
        task.execute((Void) null);
        return await(n);
    }

    protected String signUpReply(String email, String password) {
        SignupZapAsync task = new SignupZapAsync(activity, handler);
        task.setRequest(new SigninRequest(email, password));
        return run(task);
    }

    /** Signs up a new account and saves its token as the app does; returns the e-mail. */
    protected String signUp() {
        String email = UUID.randomUUID() + "@example.com";
        // The whole sign-up reply string is saved as the token.
        saveToken(signUpReply(email, "secret"));
        return email;
    }

    protected void saveToken(String token) {
        // commit writes synchronously, so the token is stored before the next task starts.
        activity.getSharedPreferences(Utils.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(activity.getString(R.string.pref_key_saved_token), token).commit();
    }

    protected User fetchUser() {
        return gson.fromJson(run(new FetchUserAsync(activity, handler)), User.class);
    }
}
