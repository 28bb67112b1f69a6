/*
 * Opens the publisher link as an Android activity, after the action context fills in its fields.
 * The work goes to a background executor, which then posts to the main looper, where the URL
 * becomes an Intent and is started. Intent.parseUri is tried first so that intent: URIs keep their
 * full contents; a plain view intent is the fallback. A parse error or a missing target activity
 * is logged and not thrown.
 */
package com.nortafen.m2m.internal.actions;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class PublisherLinkActionHandler extends ActionHandler {
  private static String TAG = "inmarket." + PublisherLinkActionHandler.class.getCanonicalName();

  public PublisherLinkActionHandler(JSONObject config) {
    super(config);
  }

  @SuppressLint("InlinedApi")
  @Override
  protected void handle(ActionHandlerContext context) {

    // A null link or null substituted result skips all work, and no task is queued.
    String url = context.replaceFields(State.singleton().getPublisherLink());

    if (url != null) {

      ExecutorUtil.executeTask(new Runnable() {

        @Override
        public void run() {
          final Context ctx = context.androidContext();

          Handler handler = new Handler(Looper.getMainLooper());
          // startActivity runs inside this post, so it always runs on the main thread, whatever
          // thread the executor used.
          handler.post(new Runnable() {

            @Override
            public void run() {
              try {

                Intent intent = null;
                try {
                  intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException use) {
                  Log.w(TAG, "Unable to parse url " + url, use);
                }
                // Intent stays null only when parseUri threw; the raw string then becomes the data
                // of a view intent.
                if (intent == null) {
                  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }

                // NEW_TASK is required because ctx is an application-level Context, not an
                // Activity; on newer platforms CLEAR_TASK also clears the task the activity joins.
                if (M2mConstants.GTE_HONEYCOMB) {
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                      | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                ctx.startActivity(intent);

              } catch (ActivityNotFoundException anfe) {
                Log.w(TAG, "PublisherLinkActionHandler::handle() - Unable to find activity for publisher link " + url, anfe);
              }
            }
          });
        }
      });
    }
  }
}
