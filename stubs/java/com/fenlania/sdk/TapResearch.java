// Stand-in for the survey-wall SDK (com.fenlania.sdk.TapResearch). Once configured with an API token and
// the Application (kept by com.fenlania.internal.TapSdk) it has surveys to offer; the listener hears the
// availability on the main thread; showSurvey opens the wall in the browser (modal opened) and reports
// the modal closed when the user is back in the app.
package com.fenlania.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenlania.internal.TapSdk;

public class TapResearch {
    // The stand-in's setting: where its survey wall lives.
    static final String SURVEY_WALL_URL = "https://surveys.fenlania.example/wall";

    private static final TapResearch instance = new TapResearch();
    private String apiToken;
    private String userIdentifier;
    private TapResearchSurveyListener listener;

    public static TapResearch getInstance() {
        return instance;
    }

    public static void configure(String apiToken, Application application) {
        instance.apiToken = apiToken;
        TapSdk.getInstance().setApplication(application);
        instance.reportAvailability();
    }

    public void setSurveyListener(TapResearchSurveyListener listener) {
        this.listener = listener;
        reportAvailability();
    }

    public boolean isSurveyAvailable() {
        return apiToken != null && !apiToken.isEmpty() && TapSdk.getInstance().getApplication() != null;
    }

    public void setUniqueUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void showSurvey() {
        final Application app = TapSdk.getInstance().getApplication();
        final TapResearchSurveyListener events = listener;
        if (!isSurveyAvailable()) {
            reportAvailability();
            return;
        }
        // The wall runs outside the app; the next activity resume means the user came back.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                app.unregisterActivityLifecycleCallbacks(this);
                if (events != null) {
                    events.onSurveyModalClosed();
                }
            }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        Uri wall = Uri.parse(SURVEY_WALL_URL).buildUpon()
                .appendQueryParameter("apiToken", apiToken)
                .appendQueryParameter("userId", userIdentifier == null ? "" : userIdentifier)
                .build();
        app.startActivity(new Intent(Intent.ACTION_VIEW, wall).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (events != null) {
            events.onSurveyModalOpened();
        }
    }

    private void reportAvailability() {
        final TapResearchSurveyListener target = listener;
        if (target == null) {
            return;
        }
        final boolean available = isSurveyAvailable();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (available) {
                    target.onSurveyAvailable();
                } else {
                    target.onSurveyNotAvailable();
                }
            }
        });
    }
}
