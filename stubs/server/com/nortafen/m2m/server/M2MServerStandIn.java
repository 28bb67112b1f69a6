// Stand-in for the SDK vendor's ad server at https://api.sdk-vendor.example (an ad server this
// machine cannot reach): a small HTTPS server on port 443 of this machine, reached through the
// hosts file stubs/hosts and the TLS key target/m2m.p12 (see the surefire argLine in pom.xml).
//
// Every API call is a POST of a JSON object (a form body is read too) and answers the envelope
//   {"status":{"result":1,"result_message":"ok"},"data":{...}}
// or, on failure, {"status":{"result":-1,"result_message":msg},"error":{"code":c,"message":msg}}.
// Every call but /publisher/init must carry the "inst_id" and "inst_sign" that init handed out,
// else it fails with error code -2002 (the SDK then re-inits and retries).
//
// What it reads from requests (a location is "location":{"latitude":..,"longitude":..} as
// Json.locationNew makes it; top-level "latitude"/"longitude" are read too):
//   /publisher/init               "app_uuid" (empty: error -3001), "wait_for_ready" ("1"/"0", echoed)
//   /location/check-in            "place_id" (a store's locationId as text), location
//   /location/check-in-locations  location
//   /location/stores              location
//   /i-beacon/notify              "ibeacons":[{"uuid","major","minor","rssi","tx","count","time"}], location
//   /advertiser/decision          "impression_id", "publisher_push" ("1"/"0" or true/false)
// Any other path (e.g. /client/ready, /i-beacon/notify-exit, /i-beacon/notify-wild, /device/log,
// /device/init, /location/notify, /location/notify-exit) is recorded and answers "data":{}.
//
// What it answers in "data":
//   /publisher/init  {"config":{"session_time":2, ..., "beacon_location_refresh_timeout":1,
//                      "ad_url":"https://api.sdk-vendor.example/ad/interstitial.html",
//                      "publisher_notify_title":PUBLISHER_NOTIFY_TITLE,"publisher_notify":PUBLISHER_NOTIFY},
//                     "instance":{"id":"inst-1","signature":"<hex>"},
//                     "proximity_uuids":[PROXIMITY_UUID, OTHER_PROXIMITY_UUID]}
//   /location/stores {"locations":[{"locationId":1001,"chainName":"Corner Grocer",
//                      "latitude":37.7793,"longitude":-122.4193,"radius":100}, ...]}
//                    (StoreLocation's own field names; stores within NEAR_METERS, nearest first)
//   /location/check-in-locations {"locations":[{"place_id":"1001","name":"Corner Grocer",
//                      "latitude":..,"longitude":..,"distance":<metres>}, ...]}
//   /location/check-in, /i-beacon/notify, /advertiser/decision  {"actions":[...]}: empty when the
//                    place/beacon/impression has no ad, else
//                    {"type":"queue_interstitial","impression_id":"imp-3","ads":[{"ad_id":"ad-1001",
//                     "title":..,"body":..,"click_url":..,"click_target":"browser_close"}]}
//                    (/advertiser/decision with publisher_push: {"type":"pub_push","tapped":<that>});
//                    the SAT beacon answers {"type":"sniff-and-tell","survey_id":"survey-100-2",
//                    "sleep_before_range_time":0,"next_range_time":6}
// GET /ad/interstitial.html is the interstitial page (the m2m://interstitial/... protocol).
//
// For tests: start() (idempotent), requests(), lastBody(path), clear(), stop(), and the
// configuration constants below.
package com.nortafen.m2m.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves each request on a pool of four daemon threads through handle. handle answers the
 * interstitial page and the two log paths itself. For any other POST it parses the body, appends
 * the path, the body and the M2M_UUID and M2M_UUID_SRC headers to the shared log, then lets answer
 * build the reply. Instance ids are signed with HMAC-SHA256 under a fixed secret and kept in
 * instances, and answer checks the sent inst_sign against that map before it serves any POST path
 * but /publisher/init. One counter numbers both instances and impressions, so their ids
 * interleave: after a first init gives inst-1, the first queued ad gets imp-2. queueInterstitial
 * records each impression's ad id, which /advertiser/decision later looks up, and the constructor
 * seeds the push impression the same way. When port 443 is already bound, start keeps an instance
 * without a server, and requests and clear then reach the running copy's log over HTTPS.
 */
public final class M2MServerStandIn {
    public static final String HOST = "api.sdk-vendor.example";
    public static final String BASE_URL = "https://" + HOST;
    public static final String AD_URL = BASE_URL + "/ad/interstitial.html";

    /** Our beacons' proximity uuid; AD_BEACON and SAT_BEACON are (major, minor) under it. */
    public static final String PROXIMITY_UUID = "5A4BCFCE-174E-4BAC-A814-092E77F6B7E5";
    public static final String OTHER_PROXIMITY_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    public static final int[] AD_BEACON = {100, 1};
    public static final int[] SAT_BEACON = {100, 2};
    public static final String SAT_SURVEY_ID = "survey-100-2";

    /** Stores (locationId = check-in place id): the first three are in one town, the last far away. */
    public static final long STORE_WITH_AD = 1001;
    public static final long STORE_WITHOUT_AD = 1002;
    public static final double NEAR_METERS = 20000;
    /** An impression the server knows without a check-in first (for push messages). */
    public static final String PUSH_IMPRESSION_ID = "imp-push-1";
    /** The publisher's notification texts the init config gives (for publisher pushes). */
    public static final String PUBLISHER_NOTIFY_TITLE = "News from your app";
    public static final String PUBLISHER_NOTIFY = "An offer is waiting for you";

    private static final Object[][] STORES = {
            // locationId, chainName, latitude, longitude, radius (m), ad id or null
            {1001L, "Corner Grocer", 37.7793, -122.4193, 100, "ad-1001"},
            {1002L, "Hilltop Pharmacy", 37.7850, -122.4090, 150, null},
            {1003L, "Bayside Books", 37.7955, -122.3937, 100, "ad-1003"},
            {2001L, "Riverside Market", 40.7128, -74.0060, 100, "ad-2001"},
    };
    private static final String BEACON_AD_ID = "ad-beacon-100-1";
    private static final String SECRET = "stand-in-instance-secret";
    private static final String LOG_PATH = "/__standin/requests";
    private static final String CLEAR_PATH = "/__standin/clear";

    private static M2MServerStandIn instance;

    /** The server, or null when another class loader of this JVM (another Robolectric sandbox) runs it. */
    private final HttpsServer server;
    private final List<JSONObject> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> instances = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> impressions = Collections.synchronizedMap(new HashMap<>());
    private final AtomicInteger counter = new AtomicInteger();

    /** One recorded API call. */
    public static final class Request {
        public final String path;
        public final JSONObject body;
        /** The M2M_UUID and M2M_UUID_SRC headers (null when absent). */
        public final String uuid;
        public final String uuidSource;

        Request(String path, JSONObject body, String uuid, String uuidSource) {
            this.path = path;
            this.body = body;
            this.uuid = uuid;
            this.uuidSource = uuidSource;
        }

        @Override
        public String toString() {
            return path + " " + body;
        }
    }

    private M2MServerStandIn(HttpsServer server) {
        this.server = server;
        impressions.put(PUSH_IMPRESSION_ID, "ad-1001");
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized M2MServerStandIn start() {
        if (instance != null) {
            return instance;
        }
        try {
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            instance = new M2MServerStandIn(server);
            server.createContext("/", instance::handle);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "m2m-server-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (BindException e) {
            // Port taken by the copy of this class in another Robolectric sandbox of this JVM:
            // use that one (requests() then reads its log over HTTPS).
            instance = new M2MServerStandIn(null);
        } catch (Exception e) {
            throw new IllegalStateException("M2M server stand-in failed to start", e);
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null && instance.server != null) {
            instance.server.stop(0);
        }
        instance = null;
    }

    /** Every API call received so far, oldest first. */
    public List<Request> requests() {
        JSONArray all;
        try {
            all = new JSONArray(server != null ? logJson() : fetch("GET", LOG_PATH));
            List<Request> result = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                result.add(new Request(r.getString("path"), new JSONObject(r.getString("body")),
                        r.optString("uuid", null), r.optString("uuid_src", null)));
            }
            return result;
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body of the latest call to path, or null. */
    public JSONObject lastBody(String path) {
        List<Request> all = requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.equals(path)) {
                return all.get(i).body;
            }
        }
        return null;
    }

    /** Forgets the recorded calls. */
    public void clear() {
        if (server != null) {
            log.clear();
        } else {
            try {
                fetch("POST", CLEAR_PATH);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private String logJson() {
        synchronized (log) {
            return new JSONArray(log).toString();
        }
    }

    private static String fetch(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore", "target/m2m.p12");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && path.equals("/ad/interstitial.html")) {
                send(exchange, 200, "text/html; charset=utf-8", PAGE);
            } else if ("GET".equals(method) && path.equals(LOG_PATH)) {
                send(exchange, 200, "application/json; charset=utf-8", logJson());
            } else if ("POST".equals(method) && path.equals(CLEAR_PATH)) {
                log.clear();
                send(exchange, 200, "application/json; charset=utf-8", "[]");
            } else if ("POST".equals(method)) {
                byte[] raw = readAll(exchange.getRequestBody());
                JSONObject body = parseBody(new String(raw, StandardCharsets.UTF_8),
                        exchange.getRequestHeaders().getFirst("Content-Type"));
                JSONObject entry = new JSONObject().put("path", path).put("body", body.toString());
                entry.putOpt("uuid", exchange.getRequestHeaders().getFirst("M2M_UUID"));
                entry.putOpt("uuid_src", exchange.getRequestHeaders().getFirst("M2M_UUID_SRC"));
                log.add(entry);
                send(exchange, 200, "application/json; charset=utf-8", answer(path, body).toString());
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String path, JSONObject body) throws JSONException {
        if (path.equals("/publisher/init")) {
            return init(body);
        }
        String instId = body.optString("inst_id", "");
        if (!instId.equals("") && body.optString("inst_sign", "").equals(instances.get(instId))) {
            JSONObject data = new JSONObject();
            switch (path) {
                case "/location/check-in":
                    data.put("actions", checkIn(body.optString("place_id", "")));
                    break;
                case "/location/check-in-locations":
                case "/location/stores":
                    double[] fix = location(body);
                    if (fix == null) {
                        return error(-1, "A location is required");
                    }
                    data.put("locations", path.equals("/location/stores") ? stores(fix) : places(fix));
                    break;
                case "/i-beacon/notify":
                    data.put("actions", beaconActions(array(body, "ibeacons")));
                    break;
                case "/advertiser/decision":
                    String adId = impressions.get(body.optString("impression_id", ""));
                    if (adId == null) {
                        return error(-1, "Unknown impression");
                    }
                    JSONObject ad = queueInterstitial(adId);
                    data.put("actions", new JSONArray().put(truthy(body.opt("publisher_push"))
                            ? new JSONObject().put("type", "pub_push").put("tapped", ad) : ad));
                    break;
                default:
                    break;
            }
            return ok(data);
        }
        return error(-2002, "Instance not initialized");
    }

    private JSONObject init(JSONObject body) throws JSONException {
        if (body.optString("app_uuid", "").isEmpty()) {
            return error(-3001, "Invalid App UUID");
        }
        String id = body.optString("inst_id", "");
        if (id.isEmpty() || !body.optString("inst_sign", "").equals(instances.get(id))) {
            id = "inst-" + counter.incrementAndGet();
            instances.put(id, sign(id));
        }
        JSONObject config = new JSONObject()
                .put("beacon_optin", 1)
                .put("session_time", 2)
                .put("decision_interval", 5)
                .put("ibeacon_cooldown", 120)
                .put("feral_beacon_cooldown", 60)
                .put("monitor_session_time", 10)
                .put("monitor_sleep_interval", 30)
                .put("monitor_max_sleep_interval", 60)
                .put("monitor_decay_percentage", 20)
                .put("monitor_expire_seconds", 30)
                .put("init_interval", 600)
                .put("local_push_optin", 1)
                .put("geofence_optin", 1)
                .put("beacon_location_refresh_timeout", 1)
                .put("wait_for_ready", truthy(body.opt("wait_for_ready")) ? 1 : 0)
                .put("enable_moat", 0)
                .put("location_log_interval", 60)
                .put("geofence_normal_sleep", 60)
                .put("geofence_topopps_dist", 300)
                .put("min_distance_location_update", 500)
                .put("geofence_expiry_interval", 3600)
                .put("dwell_time", 0)
                .put("boundary_region_radius", 2000)
                .put("location_exits_enabled", 1)
                .put("ad_url", AD_URL)
                .put("publisher_notify_title", PUBLISHER_NOTIFY_TITLE)
                .put("publisher_notify", PUBLISHER_NOTIFY);
        return ok(new JSONObject()
                .put("config", config)
                .put("instance", new JSONObject().put("id", id).put("signature", instances.get(id)))
                .put("proximity_uuids", new JSONArray().put(PROXIMITY_UUID).put(OTHER_PROXIMITY_UUID)));
    }

    private JSONArray checkIn(String placeId) throws JSONException {
        JSONArray actions = new JSONArray();
        for (Object[] store : STORES) {
            if (String.valueOf(store[0]).equals(placeId) && store[5] != null) {
                actions.put(queueInterstitial((String) store[5]));
            }
        }
        return actions;
    }

    private JSONArray beaconActions(JSONArray beacons) throws JSONException {
        JSONArray actions = new JSONArray();
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            JSONObject b = beacons.optJSONObject(i);
            if (b == null || !PROXIMITY_UUID.equalsIgnoreCase(b.optString("uuid", b.optString("proximity_uuid")))) {
                continue;
            }
            int major = b.optInt("major", -1);
            int minor = b.optInt("minor", -1);
            if (major == AD_BEACON[0] && minor == AD_BEACON[1]) {
                actions.put(queueInterstitial(BEACON_AD_ID));
            } else if (major == SAT_BEACON[0] && minor == SAT_BEACON[1]) {
                actions.put(new JSONObject().put("type", "sniff-and-tell").put("survey_id", SAT_SURVEY_ID)
                        .put("sleep_before_range_time", 0).put("next_range_time", 6));
            }
        }
        return actions;
    }

    private JSONObject queueInterstitial(String adId) throws JSONException {
        String impressionId = "imp-" + counter.incrementAndGet();
        impressions.put(impressionId, adId);
        JSONObject ad = new JSONObject()
                .put("ad_id", adId)
                .put("title", "Offer " + adId)
                .put("body", "A coupon for your next visit.")
                .put("click_url", BASE_URL + "/ad/click/" + adId)
                .put("click_target", "browser_close");
        return new JSONObject().put("type", "queue_interstitial").put("impression_id", impressionId)
                .put("ads", new JSONArray().put(ad));
    }

    private JSONArray stores(double[] fix) throws JSONException {
        JSONArray result = new JSONArray();
        for (Object[] store : near(fix)) {
            result.put(new JSONObject().put("locationId", store[0]).put("chainName", store[1])
                    .put("latitude", store[2]).put("longitude", store[3]).put("radius", store[4]));
        }
        return result;
    }

    private JSONArray places(double[] fix) throws JSONException {
        JSONArray result = new JSONArray();
        for (Object[] store : near(fix)) {
            result.put(new JSONObject().put("place_id", String.valueOf(store[0])).put("name", store[1])
                    .put("latitude", store[2]).put("longitude", store[3])
                    .put("distance", Math.round(distance(fix, store))));
        }
        return result;
    }

    private static List<Object[]> near(double[] fix) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] store : STORES) {
            if (distance(fix, store) <= NEAR_METERS) {
                result.add(store);
            }
        }
        result.sort((a, b) -> Double.compare(distance(fix, a), distance(fix, b)));
        return result;
    }

    /** Great-circle distance in metres from the fix to the store. */
    private static double distance(double[] fix, Object[] store) {
        double lat1 = Math.toRadians(fix[0]);
        double lat2 = Math.toRadians((Double) store[2]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((Double) store[3] - fix[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** {latitude, longitude} from "location":{...} or top-level fields, or null. */
    private static double[] location(JSONObject body) {
        JSONObject loc = object(body, "location");
        for (JSONObject o : new JSONObject[] {loc, body}) {
            if (o != null && o.has("latitude") && o.has("longitude")) {
                double lat = o.optDouble("latitude");
                double lon = o.optDouble("longitude");
                if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                    return new double[] {lat, lon};
                }
            }
        }
        return null;
    }

    private static JSONObject object(JSONObject body, String key) {
        Object v = body.opt(key);
        if (v instanceof String) {
            try {
                return new JSONObject((String) v);
            } catch (JSONException e) {
                return null;
            }
        }
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    private static JSONArray array(JSONObject body, String key) {
        Object v = body.opt(key);
        if (v instanceof String) {
            try {
                return new JSONArray((String) v);
            } catch (JSONException e) {
                return null;
            }
        }
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    private static boolean truthy(Object v) {
        return v != null && (Boolean.TRUE.equals(v) || "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v)));
    }

    private static JSONObject parseBody(String text, String contentType) throws JSONException {
        if (text.trim().isEmpty()) {
            return new JSONObject();
        }
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            JSONObject form = new JSONObject();
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                form.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            return form;
        }
        return new JSONObject(text);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String id) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(id.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("result", 1).put("result_message", "ok"))
                .put("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("result", -1).put("result_message", message))
                .put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The interstitial page: shows the first ad of the payload and speaks the m2m:// protocol. */
    private static final String PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>Offer</title></head>\n"
            + "<body style=\"margin:0;font-family:sans-serif;background:#fff\">\n"
            + "<div id=\"ad\" style=\"padding:24px\" onclick=\"tap()\"><h1 id=\"title\"></h1><p id=\"text\"></p></div>\n"
            + "<button onclick=\"hide()\">Close</button>\n"
            + "<script>\n"
            + "var ad = null;\n"
            + "function call(uri) { if (window.M2MWebView && M2MWebView.callUri) { M2MWebView.callUri(uri); } else { location.href = uri; } }\n"
            + "function preload(payload) {\n"
            + "  var actions = (payload && payload.data && payload.data.actions) || [];\n"
            + "  for (var i = 0; i < actions.length && !ad; i++) { if (actions[i].ads && actions[i].ads.length) { ad = actions[i].ads[0]; } }\n"
            + "  document.getElementById('title').textContent = ad ? ad.title : '';\n"
            + "  document.getElementById('text').textContent = ad ? ad.body : '';\n"
            + "  call('m2m://interstitial/didFinishPreload');\n"
            + "}\n"
            + "function prepareToShow() { call('m2m://interstitial/didFinishPrepareToShow'); }\n"
            + "function show() { call('m2m://interstitial/didFinishShow'); }\n"
            + "function tap() { if (ad) { call('m2m://interstitial/click?target=' + encodeURIComponent(ad.click_target) + '&url=' + encodeURIComponent(ad.click_url)); } }\n"
            + "function hide() { call('m2m://interstitial/didFinishHide'); }\n"
            + "function unload() { ad = null; call('m2m://interstitial/didFinishUnload'); }\n"
            + "function rangingResults(results) { }\n"
            + "function willSendRequestWithURL(url) { }\n"
            + "window.onload = function () { call('m2m://interstitial/didFinishLoad'); };\n"
            + "</script></body></html>\n";
}
