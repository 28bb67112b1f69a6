/*
 * Lazily created singleton for the SDK's runtime state. Other classes read and write it from
 * several threads, so most accessors of shared fields are synchronized. Data that must survive a
 * restart (last init time, BLE obtainability, push token) is read straight from the "m2m-state"
 * SharedPreferences on each call, so those methods need a Context. The nested ListenerManager fans
 * each publisher callback out to every registered listener.
 */
package com.nortafen.m2m.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.M2MListenerInterface;
import com.nortafen.m2m.internal.data.DecisionData;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Process-wide runtime state of the SDK. Values that must survive the process (init time, BLE
 * state, push token) are kept in SharedPreferences; the rest lives in memory.
 */
public class State {
    private static final String TAG = "inmarket." + State.class.getSimpleName();
    private static final String SHARED_PREFS = "m2m-state";

    public enum BEACON_SLEEP_STATE {
        REGULAR_BEACON_SLEEP, BEACON_SLEEP_DECAY, INSIDE_GEOFENCE_RESET_BEACON_SLEEP
    }

    /**
     * Created on first use in singleton(), and kept for the rest of the process.
     */
    private static State instance = null;

    private Context context;
    private final ListenerManager listenerManager = new ListenerManager();
    /**
     * A weak reference, so a finished activity can still be garbage-collected while State outlives
     * it.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private boolean foreground = false;
    /** null until set: then the config's wait-for-ready setting decides. */
    private Boolean readyForEngagement = null;
    private String deviceUuid;
    private String deviceUuidSource;
    private boolean limitAdTracking = false;
    private HashMap<String, String> m2mKeywords;
    private long rangeStartTime = 0;
    private long rangeEndTime = 0;
    private int wildRangeNum = 0;
    private BEACON_SLEEP_STATE beaconSleepState = BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP;
    private String publisherLink;
    private String publisherNotifyTitle;
    private String publisherNotify;
    private boolean adNotify = false;

    private State() {
    }

    /**
     * Synchronized, so callers racing on the first use still get a single State.
     */
    public static synchronized State singleton() {
        if (instance == null) {
            instance = new State();
        }
        return instance;
    }

    /**
     * Goes through the application context, so the same preferences file is opened whatever
     * context the caller passes.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True when no init has been recorded yet or the init interval from the config has passed.
     */
    public static boolean isInitIntervalExpired(Context context) {
        long last = prefs(context).getLong("last_init_secs", 0);
        long now = System.currentTimeMillis() / 1000;
        // A stored value of 0 or less (never initialised) counts as expired. For example, with
        // last = 700, now = 1000 and an interval of 300, the difference is 300, which is >= 300,
        // so the interval has expired.
        return last <= 0 || now - last >= M2MSvcConfig.instance(context).getInitInterval();
    }

    public static void setInitIntervalPreference(Context context, long secs) {
        // commit() writes synchronously, so the next isInitIntervalExpired call sees the new time.
        prefs(context).edit().putLong("last_init_secs", secs).commit();
    }

    public synchronized Context getContext() {
        return context;
    }

    /**
     * The application context is kept, so no activity is held.
     */
    public synchronized void setContext(Context context) {
        // A null context is stored as null. A context whose getApplicationContext() is null is
        // kept as given.
        if (context != null && context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        this.context = context;
    }

    public DecisionData getDecisionData() {
        return DecisionData.singleton(this);
    }

    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    public synchronized boolean isReadyForEngagement() {
        if (readyForEngagement == null) {
            // While readyForEngagement is unset: with no context yet the answer is true, otherwise
            // it is the opposite of the config's wait-for-ready flag. Once setReadyForEngagement
            // has been called, that value wins.
            return context == null || !M2MSvcConfig.instance(context).isWaitForReady();
        }
        return readyForEngagement;
    }

    public synchronized void setReadyForEngagement(boolean ready) {
        readyForEngagement = ready;
    }

    public synchronized void setForeground(Context context, boolean foreground) {
        Log.v(TAG, "setForeground(" + foreground + ")");
        this.foreground = foreground;
    }

    public synchronized boolean isForeground(Context context) {
        return foreground;
    }

    public boolean isBackground(Context context) {
        return !isForeground(context);
    }

    /**
     * Returns null once the activity has been collected or cleared by onActivityDestroyed.
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Package-private, so only code in this package, such as the lifecycle callbacks, moves the
     * current activity.
     */
    void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Both fields are set under one lock, so a single call never leaves a new id paired with the
     * old source.
     */
    public synchronized void setDeviceUuid(String source, String id) {
        deviceUuidSource = source;
        deviceUuid = id;
    }

    public synchronized String getDeviceUuid() {
        return deviceUuid;
    }

    public synchronized String getDeviceUuidSource() {
        return deviceUuidSource;
    }

    public boolean getLimitAdTracking() {
        return limitAdTracking;
    }

    public void setLimitAdTracking(boolean limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
    }

    /**
     * Kept only in preferences, under "push_token", so it survives a process restart.
     */
    public void setPushToken(Context context, String pushToken) {
        prefs(context).edit().putString("push_token", pushToken).commit();
    }

    public String getPublisherLink() {
        return publisherLink;
    }

    public String getPublisherNotifyTitle() {
        return publisherNotifyTitle;
    }

    public String getPublisherNotify() {
        return publisherNotify;
    }

    public boolean isAdNotify() {
        return adNotify;
    }

    /**
     * The publisher's link and notification texts, as the init reply's config gives them.
     */
    public void setPublisherSettings(String link, String notifyTitle, String notify, boolean adNotify) {
        this.publisherLink = link;
        this.publisherNotifyTitle = notifyTitle;
        this.publisherNotify = notify;
        this.adNotify = adNotify;
    }

    /**
     * Returns the stored map itself, so the caller and State share one instance.
     */
    public synchronized HashMap<String, String> getM2mKeywords() {
        return m2mKeywords;
    }

    public synchronized void setM2mKeywords(HashMap<String, String> keywords) {
        m2mKeywords = keywords;
    }

    public long getRangeStartTime() {
        return rangeStartTime;
    }

    /**
     * Milliseconds, like setRangeEndTime.
     */
    public void setRangeStartTime(long ms) {
        rangeStartTime = ms;
    }

    public long getRangeEndTime() {
        return rangeEndTime;
    }

    public void setRangeEndTime(long ms) {
        rangeEndTime = ms;
    }

    public synchronized int getWildRangeNum() {
        return wildRangeNum;
    }

    /**
     * Synchronized, so increments from several threads are not lost. clearWildRangeNum resets the
     * count to 0.
     */
    public synchronized void incrementRangeNum() {
        wildRangeNum++;
    }

    public synchronized void clearWildRangeNum() {
        wildRangeNum = 0;
    }

    /**
     * Bluetooth counts as broken once the BLE adapter was last seen as not obtainable.
     */
    public boolean isBtBroken() {
        Context c = getContext();
        // With no context, Bluetooth counts as not broken. The preference defaults to true, so a
        // device where obtainability was never recorded is not broken either.
        return c != null && !isBleObtainable(c);
    }

    public boolean isBleObtainable(Context context) {
        // Defaults to true until setBleObtainable stores a value.
        return prefs(context).getBoolean("ble_obtainable", true);
    }

    public void setBleObtainable(Context context, boolean obtainable) {
        prefs(context).edit().putBoolean("ble_obtainable", obtainable).commit();
    }

    public int getBleLastObtained(Context context) {
        // Defaults to 0 until setBleLastObtained stores a count.
        return prefs(context).getInt("ble_last_obtained", 0);
    }

    public void setBleLastObtained(Context context, int count) {
        prefs(context).edit().putInt("ble_last_obtained", count).commit();
    }

    public synchronized BEACON_SLEEP_STATE getBeaconSleepState() {
        return beaconSleepState;
    }

    public synchronized void setBeaconSleepState(BEACON_SLEEP_STATE state) {
        // null falls back to REGULAR_BEACON_SLEEP, so getBeaconSleepState never returns null.
        beaconSleepState = (state == null ? BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP : state);
    }

    /**
     * Keeps the publisher's listeners and hands every callback to each of them, on the calling
     * thread.
     */
    public static class ListenerManager implements M2MListenerInterface {
        /**
         * Copy-on-write list: each dispatch loop iterates a snapshot, so a listener that registers
         * or unregisters during a callback does not disturb the loop in progress.
         */
        private final List<M2MListenerInterface> listeners = new CopyOnWriteArrayList<>();

        public void register(M2MListenerInterface listener) {
            // Null and already registered listeners are skipped, so each listener is called once
            // per callback, in registration order.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void unregister(M2MListenerInterface listener) {
            listeners.remove(listener);
        }

        @Override
        public void engagementReceived() {
            for (M2MListenerInterface l : listeners) l.engagementReceived();
        }

        @Override
        public void engagementShowing() {
            for (M2MListenerInterface l : listeners) l.engagementShowing();
        }

        @Override
        public void engagementDismissed() {
            for (M2MListenerInterface l : listeners) l.engagementDismissed();
        }

        @Override
        public void onError(JSONObject errorInfo) {
            for (M2MListenerInterface l : listeners) l.onError(errorInfo);
        }

        @Override
        public void engagementNotAvailable() {
            for (M2MListenerInterface l : listeners) l.engagementNotAvailable();
        }

        @Override
        public void onStartM2MService() {
            for (M2MListenerInterface l : listeners) l.onStartM2MService();
        }

        @Override
        public void onAvailableOpps(JSONObject checkins) {
            for (M2MListenerInterface l : listeners) l.onAvailableOpps(checkins);
        }

        @Override
        public void onDetection(JSONObject incoming) {
            for (M2MListenerInterface l : listeners) l.onDetection(incoming);
        }

        @Override
        public void onM2mDecisionWithData(JSONObject decisionData) {
            for (M2MListenerInterface l : listeners) l.onM2mDecisionWithData(decisionData);
        }
    }
}
