// Stand-in for the rewards-center service's client (com.galvatia.plsdk.GalvaTiaManager): builds the
// rewards-center address from its settings and the user's id, opens it in the browser, and tells the
// handler it opened and, when the user is back in the app, that it closed.
package com.galvatia.plsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class GalvaTiaManager {
    // The stand-in's settings: where the rewards center lives and which app it serves.
    static final String REWARDS_CENTER_URL = "https://rewards.galvatia.example/center";
    static final String APPLICATION_ID = "zapsurveys";

    private static final GalvaTiaManager instance = new GalvaTiaManager();
    private IRewardsCenterEventsHandler handler;
    private String userId;

    public static GalvaTiaManager getInstance() {
        return instance;
    }

    public void setRewardsCenterEventsHandler(IRewardsCenterEventsHandler handler) {
        this.handler = handler;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRewardCenterUrl() {
        return Uri.parse(REWARDS_CENTER_URL).buildUpon()
                .appendQueryParameter("appId", APPLICATION_ID)
                .appendQueryParameter("userId", userId == null ? "" : userId)
                .build().toString();
    }

    public void openRewardsCenter(Context context) {
        final IRewardsCenterEventsHandler events = handler;
        final Application app = (Application) context.getApplicationContext();
        // The center runs outside the app; the next activity resume means the user came back.
        app.registerActivityLifecycleCallbacks(new ResumeWatcher() {
            @Override
            public void onActivityResumed(Activity activity) {
                app.unregisterActivityLifecycleCallbacks(this);
                if (events != null) {
                    events.onRewardsCenterClosed();
                }
            }
        });
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getRewardCenterUrl()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (events != null) {
            events.onRewardsCenterOpened();
        }
    }

    abstract static class ResumeWatcher implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity a, Bundle b) { }
        public void onActivityStarted(Activity a) { }
        public void onActivityPaused(Activity a) { }
        public void onActivityStopped(Activity a) { }
        public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        public void onActivityDestroyed(Activity a) { }
    }
}
