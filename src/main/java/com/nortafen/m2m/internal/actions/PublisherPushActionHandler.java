/*
 * Handles a publisher push action. It fills the title and body with the context's fields and
 * stores an optional "tapped" action for later execution. It shows a system notification only when
 * the app is in the background and a title exists.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PublisherPushActionHandler extends ActionHandler {
  private static String TAG = "inmarket." + PublisherPushActionHandler.class.getCanonicalName();

  public PublisherPushActionHandler(JSONObject config) {
    super(config);
  }

  /**
   * Fixed id passed with every notification this handler sends.
   */
  private static final int NOTIFICATION_ID = 323000001;

  @Override
  protected void handle(ActionHandlerContext context) {

    String publisherNotifyTitle = context.replaceFields(State.singleton().getPublisherNotifyTitle());
    String publisherNotify = context.replaceFields(State.singleton().getPublisherNotify());

    // opt returns null when the key is absent, so no deferred handler is stored.
    Object tappedAction = config.opt("tapped");
    if (tappedAction != null) {
      try {
        // The tapped handler is only built and stored in decision data here; it does not run now.
        State.singleton().getDecisionData().addDeferredActionHandler(
            ActionHandler.Type.factory(tappedAction)
        );
      } catch (JSONException jsone) {
        Log.w(TAG,"JSONException",jsone);
      } catch (ActionHandlerFactoryException acfe) {
        Log.e(TAG,"ClassNotFoundException",acfe);
      }
    }

    try {
      // A null title suppresses the notification; a null body is sent as an empty string.
      if (!State.singleton().isForeground(context.androidContext()) && publisherNotifyTitle != null) {
        UiUtil.sendNotification(context.androidContext(), NOTIFICATION_ID, publisherNotifyTitle, publisherNotify != null ? publisherNotify : "", false);
      }
    } catch (ClassNotFoundException e) {
      Log.e(TAG, "ActionHandlerFactoryException", e);
    }
  }
}
