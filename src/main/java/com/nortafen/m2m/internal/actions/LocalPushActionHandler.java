package com.nortafen.m2m.internal.actions;

import android.content.Context;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.UiUtil;

import org.json.JSONObject;

/**
 * Posts the SDK's local notification ("title" and "message" of the config; without a title it is
 * cut from the message) and keeps the config, so the notification can be restored silently.
 */
public class LocalPushActionHandler extends ActionHandler {
    private static final String TAG = "inmarket." + LocalPushActionHandler.class.getSimpleName();

    /** Fixed id: a new local push replaces the previous one; dismissed on foreground. */
    public static final int NOTIFICATION_ID = 323000002;

    /**
     * Passed on to sendNotification as given; false unless setSilent is called.
     */
    private boolean silent = false;

    public LocalPushActionHandler(JSONObject config) {
        super(config);
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        Context ctx = context.androidContext();
        // Returning here, before the config is kept, means a push that is not opted in is never
        // stored for restore.
        if (!M2MSvcConfig.instance(ctx).isOptedInForPush()) {
            Log.v(TAG, "handle() - local pushes are not enabled");
            return;
        }
        String message = context.replaceFields(config.optString("message", ""));
        // No default: without a "title" it stays null, and the title is cut from the message
        // instead.
        String title = context.replaceFields(config.optString("title", null));
        if (title == null) {
            title = UiUtil.getTitle(message);
            message = UiUtil.getMessage(message, title);
        }
        // Kept before posting, so the config is stored even when posting fails.
        State.singleton().getDecisionData().setLastLocalPushHandler(config);
        try {
            UiUtil.sendNotification(ctx, NOTIFICATION_ID, title, message, silent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException", e);
        }
    }
}
