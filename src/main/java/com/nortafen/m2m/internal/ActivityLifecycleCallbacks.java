/*
 * Turns activity callbacks into app-level state by counting started activities. The first start
 * marks State as foreground and calls M2MServiceUtil.onForeground, and the stop that brings the
 * count back to zero marks it background. Starting and resuming both make the activity State's
 * current one, and destroying it clears that only if it is still current.
 */
package com.nortafen.m2m.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks the publisher app's activities: the current activity for State, and the move to the
 * foreground (first activity started) and to the background (last activity stopped).
 */
class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private int startedActivities = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        State.singleton().setCurrentActivity(activity);
        // The post-increment compares the old count, so only the 0 to 1 move runs the foreground
        // work. A second activity started over the first only raises the count to 2.
        if (startedActivities++ == 0) {
            State.singleton().setForeground(activity, true);
            M2MServiceUtil.onForeground(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        State.singleton().setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when stops outnumber the starts seen.
        // Only the 1 to 0 move marks the app as background.
        if (startedActivities > 0 && --startedActivities == 0) {
            State.singleton().setForeground(activity, false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Another activity may already have become current through its own start or resume, and
        // that reference must not be cleared here.
        if (State.singleton().getCurrentActivity() == activity) {
            State.singleton().setCurrentActivity(null);
        }
    }
}
