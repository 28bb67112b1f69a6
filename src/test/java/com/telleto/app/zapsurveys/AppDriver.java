package com.telleto.app.zapsurveys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telleto.app.zapsurveys.backend.BackendStandIn;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives the app as Android would inside Robolectric: starts the launcher activity, starts the
 * activities the app asks for, drops finished ones, and runs posted and background work.
 * Used by the tests and by AppRunner.
 */
public class AppDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * AsyncTask commands queued or running on the pool.
     */
    private final AtomicInteger running = new AtomicInteger();
    /** Intents for other apps (browser, store, share sheet); while away, the app is in the background. */
    private final List<Intent> outside = new ArrayList<>();
    /** Each activity started for a result, with the activity that asked for it. */
    private final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * Set when an intent with no component is handed outside. back() and answerPermissions clear
     * it.
     */
    private boolean away;

    /** Starts the stand-in servers and the launcher activity of the manifest. */
    public static AppDriver launch() {
        BackendStandIn.start();
        AppDriver driver = new AppDriver();
        driver.start(driver.app.getPackageManager().getLaunchIntentForPackage(driver.app.getPackageName()));
        // Activities the launcher starts at once are started here too.
        driver.settle();
        return driver;
    }

    public AppDriver() {
        final ExecutorService pool = Executors.newCachedThreadPool();
        // AsyncTasks run on real threads, counted so wait() knows when they are done.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    public Activity current() {
        // Null when the stack is empty. view() and the others would then throw a
        // NullPointerException.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public Application app() {
        return app;
    }

    /** Starts an activity the way the app's own startActivity would. */
    public void start(Intent intent) {
        // CLEAR_TASK closes every activity, top first, before the new one starts.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                stack.remove(i).close();
            }
        }
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // No component means another app. The top is paused and stopped only on the first such
        // intent, not again while away.
        if (intent.getComponent() == null) {
            outside.add(intent);
            if (top != null && !away) {
                top.pause().stop();
            }
            away = true;
            return;
        }
        ShadowActivity.IntentForResult asked = null;
        if (top != null) {
            top.pause();
            // Drains the shadow's record up to this very intent (matched by reference). If it is
            // never found, asked ends null.
            do {
                asked = shadowOf(top.get()).getNextStartedActivityForResult();
            } while (asked != null && asked.intent != intent);
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            // A plain startActivity is recorded with a negative code, so only a real request for a
            // result registers a caller.
            if (asked != null && asked.requestCode >= 0) {
                callers.put(current(), top.get());
            }
            if (top != null) {
                // Stopped only after the new activity is set up, in Android's order.
                top.stop();
            }
        } catch (ClassNotFoundException | RuntimeException e) {
            if (top != null) {
                // On failure the top is resumed, so the stack stays usable.
                top.resume();
            }
            throw new IllegalStateException("cannot start " + intent.getComponent().getClassName(), e);
        }
    }

    /** Runs posted main-thread work, starts requested activities and drops finished ones. */
    public boolean settle() {
        boolean changed = false;
        // Capped at 50 rounds so an app that keeps starting activities cannot loop forever. Each
        // round starts at most one activity.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                start(next);
                changed = true;
                // The new activity's posted work is idled before anything is dropped.
                continue;
            }
            boolean dropped = false;
            // Walked from the top down, so removals don't shift indices not yet visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> done = stack.remove(i);
                    Activity caller = callers.remove(done.get());
                    if (caller != null && !caller.isFinishing() && !caller.isDestroyed()) {
                        // Its result goes back to the activity that asked for it, as Android does.
                        shadowOf(caller).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(),
                                shadowOf(done.get()).getResultIntent());
                    }
                    // After the removal, i == size means the dropped one was the top.
                    if (i == stack.size() && !stack.isEmpty()) {
                        // As Android does: the finished top pauses, the one below comes back, then the
                        // finished one stops, so the app never passes through the background.
                        if (!away) done.pause();
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    done.close();
                    dropped = true;
                }
            }
            // Ends when a round started and dropped nothing.
            if (!dropped) break;
            changed = true;
        }
        return changed;
    }

    /** Runs posted and background work until all is done (or 15 s passed). */
    public void waitForWork() {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        // Requires three quiet checks in a row (about 60 ms), since finished background work may
        // still post main-thread work. At the deadline it returns without failing.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            // Non-short-circuit |, so settle() runs even when already busy.
            boolean busy = settle() | running.get() > 0 | !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The view with this id name, or else the shown view with this text. */
    public View view(String idName) {
        // getIdentifier gives 0 for an unknown name. The lookup then falls back to visible text,
        // so callers may pass a label.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View root = current().getWindow().getDecorView();
        View v = id == 0 ? null : root.findViewById(id);
        if (v == null) v = withText(root, idName);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + current().getClass().getSimpleName());
        return v;
    }

    private static View withText(View v, String text) {
        // Depth-first search: the first shown TextView whose whole text equals the given text.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    /** Taps a shown, enabled view, as a finger would. */
    public AppDriver tap(String idName) {
        View v = view(idName);
        // Hidden or disabled views throw, so tests use tap() to assert a view is usable.
        if (!v.isShown() || !v.isEnabled()) throw new IllegalStateException(idName + " is hidden or disabled");
        v.performClick();
        settle();
        return this;
    }

    public AppDriver type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
        settle();
        return this;
    }

    /** The last intent handed to another app, or null. */
    public Intent lastOutside() {
        return outside.isEmpty() ? null : outside.get(outside.size() - 1);
    }

    /** Answers the current activity's permission request as the system dialog would, then returns to it. */
    public AppDriver answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(current()).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granted in the shadow app too, so later permission checks see the grant.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
        }
        current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        if (away) {
            away = false;
            stack.get(stack.size() - 1).restart().resume();
        }
        settle();
        return this;
    }

    /** Something covers the current activity for a moment (a dialog, the notification shade). */
    public AppDriver pauseAndResume() {
        // Pause and resume only, without a stop.
        stack.get(stack.size() - 1).pause().resume();
        settle();
        return this;
    }

    /** Back: from another app to the app, else the current activity's back. */
    public AppDriver back() {
        if (away) {
            away = false;
            stack.get(stack.size() - 1).restart().resume();
        } else {
            current().onBackPressed();
        }
        settle();
        return this;
    }

    /** Calls the backend directly (test setup), with an optional bearer token; returns the body. */
    public static String backend(String path, String bearer, String json) {
        Request.Builder b = new Request.Builder()
                .url(RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + path);
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        // Posts when json is given, otherwise a GET.
        if (json != null) b.post(RequestBody.create(MediaType.parse("application/json"), json));
        try (Response r = new OkHttpClient().newCall(b.build()).execute()) {
            // The body is returned whatever the status. Only I/O failures throw.
            return r.body().string();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
