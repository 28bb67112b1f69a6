/*
 * Drives the user-facing flows end to end, with location permission granted and the SDK
 * initialised before each test: listing check-in opportunities near a fix, checking in to a store,
 * loading and showing the interstitial ad page, handling clicks inside it, and turning push
 * messages into notifications. Page loads are simulated by calling the SDK's web view client
 * callbacks directly and then idling the main looper so posted work runs. Results are read from
 * the listener's recorded events and payloads, the server's last request bodies, and Robolectric's
 * shadows of started activities, notifications and registered receivers.
 */
package com.nortafen.m2m;

import static com.nortafen.m2m.M2MTestSupport.APP_UUID;
import static com.nortafen.m2m.M2MTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.util.ConnectivityMonitor;
import com.nortafen.m2m.internal.webview.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.webview.M2MWebView;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;
import com.nortafen.m2m.internal.webview.M2MWebViewClient;
import com.nortafen.m2m.server.M2MServerStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Check-in opportunities, engagements and push messages, as an app drives them. */
@RunWith(RobolectricTestRunner.class)
public class M2MEngagementTest extends M2MTestSupport {
    @Before
    public void setUp() throws Exception {
        // Every test starts from an initialised SDK that already holds location permission, so no
        // flow below is blocked on it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        M2MBeaconMonitor.initApplication(app, APP_UUID, listener);
        waitFor("onStartM2MService", () -> listener.has("onStartM2MService"));
    }

    /** The ad page as the web view would report it. */
    private static M2MWebViewClient loadedPage(M2MWebView web) {
        M2MWebViewClient client = web.getWebViewClient();
        // No real page loads under Robolectric, so the finished callback is invoked by hand and
        // the main looper is idled to run what it posted before the caller asserts.
        client.onPageFinished(web, M2MServerStandIn.AD_URL);
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    @Test
    public void getAvailableOpps_withoutAFixIsAnError_withAFixListsThePlacesNearby() throws Exception {
        // With no fix yet, the request ends in an error event.
        M2MBeaconMonitor.getAvailableOpps();
        waitFor("no-fix error", () -> listener.has("onError:-1"));

        // A second request is made and idled, and only then a fix arrives; the opportunities event
        // follows once a fix is available.
        M2MBeaconMonitor.getAvailableOpps();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.7790);
        fix.setLongitude(-122.4190);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor("opportunities", () -> listener.has("onAvailableOpps"));

        // The first recorded payload lists the store with an ad first, and the check-in-locations
        // request carried the fix's latitude.
        JSONObject data = listener.payloads.get(0).getJSONObject("data");
        assertEquals(String.valueOf(M2MServerStandIn.STORE_WITH_AD), data.getJSONArray("locations").getJSONObject(0).getString("place_id"));
        assertEquals(37.779, server.lastBody("/location/check-in-locations").getJSONObject("location").getDouble("latitude"), 1e-6);
        // The fix is inside a store: let its geofence report end here, not in the next test.
        waitFor("the store's geofence entry", () -> server.lastBody("/location/notify") != null);
    }

    @Test
    public void checkInToOpp_queuesTheAd_readyShowsIt_dismissEnds() throws Exception {
        // Checking in to a store that has no ad ends in engagementNotAvailable.
        M2MBeaconMonitor.checkInToOpp(String.valueOf(M2MServerStandIn.STORE_WITHOUT_AD));
        waitFor("no engagement", () -> listener.has("engagementNotAvailable"));

        // For the store with an ad, the SDK's shared web view starts loading the ad URL, and the
        // finished load is then simulated.
        M2MBeaconMonitor.checkInToOpp(String.valueOf(M2MServerStandIn.STORE_WITH_AD));
        waitFor("ad page loading", () -> M2MServerStandIn.AD_URL.equals(shadowOf(M2MWebView.instance(app)).getLastLoadedUrl()));
        M2MWebView web = M2MWebView.instance(app);
        M2MWebViewClient client = loadedPage(web);
        waitFor("engagementReceived", () -> listener.has("engagementReceived"));
        // After engagementReceived the engagement is ready, and it stays ready until the show
        // completes further down.
        assertTrue(M2MBeaconMonitor.isEngagementReady());

        // A resumed activity is built first, and the ad page is started from it when
        // readyForEngagement runs.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        M2MBeaconMonitor.readyForEngagement();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(host).getNextStartedActivity();
        assertEquals(M2MWebViewActivity.class.getName(), shown.getComponent().getClassName());
        // Showing also reports ready to the server with an impression id that begins with imp-.
        waitFor("client ready", () -> server.lastBody("/client/ready") != null);
        assertTrue(server.lastBody("/client/ready").getString("impression_id").startsWith("imp-"));

        // The ad page is built from the very intent that was started; then the page's messages are
        // fed to the client: preload done reports engagementShowing, and show done clears the
        // ready engagement.
        M2MWebViewActivity page = Robolectric.buildActivity(M2MWebViewActivity.class, shown).setup().get();
        client.shouldOverrideUrlLoading(web, "m2m://interstitial/didFinishPreload");
        waitFor("engagementShowing", () -> listener.has("engagementShowing"));
        client.shouldOverrideUrlLoading(web, "m2m://interstitial/didFinishShow");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(M2MBeaconMonitor.isEngagementReady());

        // Back dismisses the ad: the dismissed event fires at once and the page finishes.
        page.onBackPressed();
        assertTrue(listener.has("engagementDismissed"));
        assertTrue(page.isFinishing());
        // The web view made anew in place of the dismissed one is the only one watching the network.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof ConnectivityMonitor).count());
    }

    @Test
    public void pageLoad_aRedirectOrAFailedImageStillFinishes_aFailedPageIsOneError() throws Exception {
        M2MWebView web = M2MWebView.instance(app);
        M2MWebViewClient client = web.getWebViewClient();
        List<M2MError> errors = new ArrayList<>();
        // Collects every error the client reports; the anonymous listener overrides only onError.
        client.addListener(new GenericM2MWebViewClientListener() {
            @Override
            public void onError(M2MError e, M2MWebView webView) {
                errors.add(e);
            }
        });
        // A second start for a redirected URL and a failed sub-resource outside the main frame
        // must not stop the load counting as finished; idling 30 s runs any work the client
        // delayed that long, and the state still reaches SETUPCOMPLETE with no error.
        client.onPageStarted(web, M2MServerStandIn.AD_URL, null);
        client.onPageStarted(web, M2MServerStandIn.AD_URL + "?redirected", null);
        client.onReceivedError(web, request("https://cdn.example/logo.png", false), error());
        client.onPageFinished(web, M2MServerStandIn.AD_URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(M2MWebView.State.SETUPCOMPLETE, M2MWebView.getState());
        assertTrue(errors.isEmpty());

        // A failed main-frame request for the page itself is reported exactly once.
        client.onPageStarted(web, M2MServerStandIn.AD_URL, null);
        client.onReceivedError(web, request(M2MServerStandIn.AD_URL, true), error());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.size());
    }

    /**
     * Minimal request: only the URL and whether it is the main frame vary, and the other getters
     * return fixed values.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * A host-lookup failure, used for both the sub-resource and the main-frame errors.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void interstitialClicks_openTheTarget_closingOnesDismiss() throws Exception {
        String url = M2MServerStandIn.BASE_URL + "/ad/click/ad-1001";
        // Each target opens the click URL with ACTION_VIEW from the ad page; only browser leaves
        // the page open, while browser_close and deeplink finish it.
        for (String target : new String[] {"browser", "browser_close", "deeplink"}) {
            M2MWebView web = M2MWebView.instance(app);
            M2MWebViewClient client = loadedPage(web);
            M2MWebViewActivity page = Robolectric.buildActivity(M2MWebViewActivity.class).setup().get();
            // The click URL is percent-encoded so it survives as one query parameter.
            client.shouldOverrideUrlLoading(web, "m2m://interstitial/click?target=" + target + "&url=" + Uri.encode(url));
            shadowOf(Looper.getMainLooper()).idle();

            Intent opened = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
            assertEquals(target, !target.equals("browser"), page.isFinishing());
        }

        // A click without a target or a url opens nothing; a link an app handles opens there.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the pages above still listening also opened
        }
        // A fresh page after the drain, so the null check sees only what the next two clicks
        // start.
        M2MWebView web = M2MWebView.instance(app);
        M2MWebViewClient client = loadedPage(web);
        M2MWebViewActivity page = Robolectric.buildActivity(M2MWebViewActivity.class).setup().get();
        // One click lacks a target and the other lacks a url; neither opens anything.
        client.shouldOverrideUrlLoading(web, "m2m://interstitial/click?url=" + Uri.encode(url));
        client.shouldOverrideUrlLoading(web, "m2m://interstitial/click?target=browser");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(page).getNextStartedActivity());

        // An app-store link is made resolvable by another app's activity; the client takes over
        // the navigation, returning true, and starts a view intent for it from the page.
        String store = "market://details?id=com.example.coupons";
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.example.store";
        storeApp.activityInfo.name = "com.example.store.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), storeApp);
        assertTrue(client.shouldOverrideUrlLoading(web, store));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(store, shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void handlePushMessage_impressionRunsItsActions_impressionIdAsksTheDecision() throws Exception {
        // The app package gets a MAIN/LAUNCHER activity, so a launch intent for the app resolves
        // before any push is handled.
        ComponentName launcher = new ComponentName(app.getPackageName(), Activity.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        // An impression push with a local_push action: the {{store}} placeholder in the title is
        // filled from fields, and the notification is already posted when handlePushMessage
        // returns.
        Intent push = new Intent().putExtra("message", "{\"impression\":{\"data\":{"
                + "\"fields\":{\"{{store}}\":\"Corner Grocer\"},"
                + "\"actions\":[{\"type\":\"local_push\",\"title\":\"A deal at {{store}}\",\"message\":\"Open for your coupon\"}]}}}");
        assertTrue(M2MBeaconMonitor.handlePushMessage(push));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(323000002);
        assertEquals("A deal at Corner Grocer", posted.extras.getString(Notification.EXTRA_TITLE));

        // A push with only an impression id makes the SDK ask the server for a decision with
        // publisher_push "1"; the reply posts the publisher's notification under another id and
        // leaves a queue_interstitial as the first deferred action.
        Intent decision = new Intent().putExtra("message", "{\"impression_id\":\"" + M2MServerStandIn.PUSH_IMPRESSION_ID + "\"}");
        assertTrue(M2MBeaconMonitor.handlePushMessage(decision));
        waitFor("publisher notification", () -> shadowOf(notifications).getNotification(323000001) != null);
        assertTrue(listener.has("onM2mDecisionWithData"));
        JSONObject asked = server.lastBody("/advertiser/decision");
        assertEquals(M2MServerStandIn.PUSH_IMPRESSION_ID, asked.getString("impression_id"));
        assertEquals("1", asked.getString("publisher_push"));
        posted = shadowOf(notifications).getNotification(323000001);
        assertEquals(M2MServerStandIn.PUBLISHER_NOTIFY_TITLE, posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(M2MServerStandIn.PUBLISHER_NOTIFY, posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("the tapped ad waits for the tap", "queue_interstitial",
                State.singleton().getDecisionData().getDeferredActionHandlers().getJSONObject(0).getString("type"));
        // A message with neither an impression nor an impression id is not handled.
        assertFalse(M2MBeaconMonitor.handlePushMessage(new Intent().putExtra("message", "{}")));
    }
}
