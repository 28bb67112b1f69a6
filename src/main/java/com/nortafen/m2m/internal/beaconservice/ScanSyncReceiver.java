/*
 * Coordinates beacon scan wake times among apps that carry this receiver, so that one can
 * reschedule to another's wake time. An app about to sleep calls pingOthers, which clears its own
 * record and sends its next wake time and monitoring settings to each matching receiver as
 * explicit broadcasts. A receiver registered through register records acceptable offers in
 * SharedPreferences, keyed by package hash code. One sleep interval after the first offer of a
 * round, a main-thread runnable picks the best offer and reschedules the periodic task to that
 * time. A flag in the same preferences marks the round as evaluated until it is reset.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.IoUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Radio contention management...
 */
public class ScanSyncReceiver extends BroadcastReceiver {

    private static final String TAG = "inmarket." + ScanSyncReceiver.class.getSimpleName();

    public static final String ACTION_SCAN_SYNC = "com.nortafen.m2m.internal.beaconservice.BeaconPeriodicTasksBroadcast.SYNC";

    /**
     * Nothing is registered when scan sync is disabled in the config, so onReceive only runs for
     * apps that enabled it.
     */
    public static synchronized void register(Context appContext, ScanSyncReceiver instance) {
        if (!M2MSvcConfig.instance(appContext).isScanSyncEnabled()) {
            Log.v(TAG, "register() - scan sync is not enabled; returning");
            return;
        }

        Log.v(TAG, "register() - entering");

        IntentFilter filter = new IntentFilter();
        filter.addAction( ACTION_SCAN_SYNC );
        appContext.registerReceiver( instance, filter );
    }

    /**
     * Broadcasts this app's next wake time, in milliseconds since the epoch, and is skipped when
     * scan sync is off or the app is in the foreground. Clearing the evaluated flag and the
     * recorded map first starts a new round, so offers recorded before this ping are dropped.
     */
    public static synchronized void pingOthers(Context context, long wakeTime) {
        if (!M2MSvcConfig.instance(context).isScanSyncEnabled()) {
            Log.v(TAG, "pingOthers() - scan sync is not enabled; returning");
            return;
        }

        if (State.singleton().isForeground(context)) {
            Log.v(TAG, "pingOthers() - in foreground, so not emitting scan sync broadcast");
            return;
        }
        int hashCode = context.getPackageName().hashCode();

        Log.v(TAG, "pingOthers() - Pinging others with wake time " + new Date(wakeTime) + " from app with hash code " + hashCode);
        // for the sake of safety, clean this to give us a fresh start
        setOtherAppWakeTimeEvald(context, false);
        setOtherAppWakeTimes( context, new HashMap<Integer, AppInfo>() );

        Intent syncIntent = new Intent(ACTION_SCAN_SYNC);
        AppInfo oai = new AppInfo();
        oai.populateWithMyInfo(context, wakeTime);
        oai.addToIntent(syncIntent);

        ScanSyncReceiver.sendImplicitBroadcast(context, syncIntent);
    }

    // ----- impl

    private Handler updateWakeHandler;

    /**
     * Handles one sync broadcast. After the opt-in, scan sync and background checks, it validates
     * the offer, records it if acceptable and starts the round's evaluation timer if none is
     * pending. Each offer is judged against this app's own settings.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!M2MSvcConfig.instance(context).getBeaconOptin()) {
            Log.v(TAG, "onReceive() - beacon optin false; returning");
            return;
        }

        if (!M2MSvcConfig.instance(context).isScanSyncEnabled()) {
            Log.v(TAG, "onReceive() - scan sync is not enabled; returning");
            return;
        }

        if (State.singleton().isForeground(context)) {
            Log.v(TAG, "onReceive() - in foreground, so not processing received scan sync broadcast");
            return;
        }

        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(ACTION_SCAN_SYNC)) {
            // record the received wake time, then after one sleep interval pick the best one
            // all reads/writes go through the SharedPreferences and are synchronized
            AppInfo receivedApp = new AppInfo(intent);
            // Any absent extra reads back as 0 and so fails this check.
            if ( !receivedApp.hasWhatWeNeed() ) { // if doesn't have everything expected, unclear if it came from our code
                Log.w(TAG, "onReceive() - Expected extras not received");
                return;
            }

            // our own info, with a wake time far in the future
            AppInfo oai = new AppInfo();
            // A wake time of now plus 1,000,000 ms (about 16.7 minutes) means this app's own entry
            // loses to any offer with the same release number and an earlier time when the best is
            // picked.
            oai.populateWithMyInfo( context, System.currentTimeMillis() + 1000000L );

            // Checking and recording happen under the same lock the runnable takes, so it can't
            // evaluate the map between the flag check and the write.
            synchronized (ScanSyncReceiver.this) {
                // if received app is not doable, exit w/out even recording it
                if ( !receivedApp.isDoable( oai ) ) {
                    Log.v(TAG, "onReceive() - ignoring (not doable) received wake time \"" + new Date(receivedApp.nextWakeTime) + "\" from package hashCode " + receivedApp.pkgHashCode);
                    return;
                }
                // the queued runnable may already have evaluated this round
                if (getOtherAppWakeTimeEvald(context)) {
                    if (BeaconPeriodicTasksBroadcastReceiver.isScheduled(context)) {
                        Log.v(TAG, "onReceive() - ignoring (wake handler already ran this round) received wake time \"" + new Date(receivedApp.nextWakeTime) + "\" from package hashCode " + receivedApp.pkgHashCode);
                        return;
                    }
                    // evaluated, but nothing is scheduled
                    Log.v(TAG, "onReceive() - (would ignore, except no intent is scheduled) received wake time \"" + new Date(receivedApp.nextWakeTime) + "\" from package hashCode " + receivedApp.pkgHashCode);
                    // so reset the flag and start a new round
                    setOtherAppWakeTimeEvald(context, false);
                }

                Log.v(TAG, "onReceive() - recording wake time \"" + new Date(receivedApp.nextWakeTime) + "\" from package hashCode " + receivedApp.pkgHashCode);

                HashMap<Integer, AppInfo> times = getOtherAppWakeTimes( context );
                // Keyed by package hash code, so a newer offer from the same app replaces its
                // earlier one.
                times.put( receivedApp.pkgHashCode, receivedApp );

                setOtherAppWakeTimes( context, times );
            }

            synchronized (ScanSyncReceiver.this) {
                // Only one timer per round: a pending handler, or a round already marked
                // evaluated, means none is posted. The runnable clears the field first so the next
                // round can post again.
                if (null == updateWakeHandler && !getOtherAppWakeTimeEvald(context)) {
                    updateWakeHandler = new Handler(Looper.getMainLooper());
                    // Fires on the main looper after one monitor sleep interval of uptime, e.g. 60
                    // s gives 60,000 ms, letting offers from several apps accumulate first.
                    updateWakeHandler.postAtTime(() -> {
                        Log.v(TAG, "onReceive().updateWakeHandler entering runnable");
                        updateWakeHandler = null;
                        synchronized (ScanSyncReceiver.this) {
                            // Marks the round evaluated before choosing, so offers arriving
                            // afterwards fall under the evaluated-round rule in the receive path.
                            setOtherAppWakeTimeEvald(context, true);
                            HashMap<Integer, AppInfo> times = getOtherAppWakeTimes(context);
                            if (times.size() == 0) {
                                Log.v(TAG, "onReceive().updateWakeHandler no wakeTimes accumulated");
                            }
                            else {
                                AppInfo bestApp = new AppInfo();
                                // The search starts from this app's own info with the far-future
                                // wake time captured when the timer was set. A recorded offer
                                // replaces it when isBetterThan says so, e.g. equal release
                                // numbers and an earlier wake time.
                                bestApp.populateWithMyInfo( context, oai.nextWakeTime );
                                // pick the best of the recorded apps; a wake time already past is rejected below
                                for ( Map.Entry<Integer, AppInfo> ent : times.entrySet() ) {
                                    AppInfo other = ent.getValue();
                                    if ( other.isBetterThan( bestApp ) ) {
                                        bestApp = ent.getValue();
                                    }
                                }
                                // The chosen time must be more than 250 ms ahead; a time already
                                // past or too close keeps the current schedule.
                                if ( bestApp.nextWakeTime > System.currentTimeMillis() + 250L ) {
                                    // If the winner is this app's own entry nothing changes;
                                    // otherwise the pending periodic task is cancelled and
                                    // rescheduled to the winner's wake time.
                                    if ( bestApp.pkgHashCode != oai.pkgHashCode ) {
                                        Log.v(TAG, "SyncReceiver.onReceive() - accepted wake time \"" + new Date(bestApp.nextWakeTime) + "\" from package hashCode " + bestApp.pkgHashCode + " (my hash code " + oai.pkgHashCode + ")");
                                        BeaconPeriodicTasksBroadcastReceiver.cancel(context);
                                        BeaconPeriodicTasksBroadcastReceiver.schedule(context, bestApp.nextWakeTime, true);
                                    } else {
                                        Log.v(TAG, "SyncReceiver.onReceive() - the selected app to sync with has the same hashcode as ours, so ignoring");
                                    }
                                }
                                else {
                                    Log.v(TAG, "SyncReceiver.onReceive() - rejecting old wake time \"" + new Date(bestApp.nextWakeTime) + "\" from package hashCode " + bestApp.pkgHashCode + " (my hash code " + oai.pkgHashCode + ")");
                                }
                            }
                        }
                    }, SystemClock.uptimeMillis() + M2MSvcConfig.instance(context).getMonitorSleepInterval() * 1000);
                }
            }
        } else {
            Log.w(TAG, "onReceive() - Wrong intent action for the sync receiver");
        }
    } // onReceive()

    /**
     * Reads the recorded offers, stored as a Base64 string of a Java-serialized HashMap keyed by
     * package hash code. With nothing stored it returns a new empty map; callers change the
     * returned map and write it back with setOtherAppWakeTimes.
     */
    public static synchronized HashMap<Integer, AppInfo> getOtherAppWakeTimes(Context context) {
        SharedPreferences sharedPref =
                context.getSharedPreferences("m2m_scan_wake_times", Context.MODE_PRIVATE);
        String serialized = sharedPref.getString("wakeTimesByHashCode", null);
        if (serialized == null)
            return new HashMap<Integer, AppInfo>();
        return (HashMap<Integer, AppInfo>) IoUtil.deserializeObject( Base64.decode( serialized, Base64.DEFAULT ) );
    }

    public static synchronized void setOtherAppWakeTimes(Context context, HashMap<Integer, AppInfo> times) {
        SharedPreferences sharedPref =
                context.getSharedPreferences("m2m_scan_wake_times", Context.MODE_PRIVATE);
        // If serialization yields null, nothing is written and the previous map stays. commit
        // writes synchronously, so a following read sees the new value.
        byte[] ser = IoUtil.serializeObject(times);
        if (ser != null) {
            sharedPref.edit()
                    .putString("wakeTimesByHashCode", Base64.encodeToString(ser, Base64.DEFAULT))
                    .commit();
        }
    }

    /**
     * Whether the current round's best offer has been chosen; false when never set.
     */
    public static synchronized Boolean getOtherAppWakeTimeEvald(Context context) {
        SharedPreferences sharedPref =
                context.getSharedPreferences("m2m_scan_wake_times", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("wakeTimeEvald", false);
    }

    public static synchronized void setOtherAppWakeTimeEvald(Context context, Boolean wakeTimeEvald) {
        SharedPreferences sharedPref =
                context.getSharedPreferences("m2m_scan_wake_times", Context.MODE_PRIVATE);
        sharedPref.edit()
                .putBoolean("wakeTimeEvald", wakeTimeEvald)
                .commit();
    }

    /**
     * Sends a copy of the intent to each receiver the package manager resolves for its action,
     * naming that receiver's component explicitly. With no match nothing is sent.
     */
    private static void sendImplicitBroadcast(Context ctxt, Intent i) {
        // note: any app with a receiver for this intent's action is included
        List<ResolveInfo> matches = ctxt.getPackageManager().queryBroadcastReceivers(i, 0);
        for (ResolveInfo resolveInfo : matches) {
            Intent explicit = new Intent(i);
            Log.v( TAG, "sending sync ping to " + resolveInfo.activityInfo.applicationInfo.packageName );
            ComponentName cn =
                    new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                            resolveInfo.activityInfo.name);
            explicit.setComponent(cn);
            ctxt.sendBroadcast(explicit);
        }
    }

    /**
     * Offer passed between apps: a wake time plus the monitoring settings that decide whether two
     * apps can share a schedule. It travels as intent extras and is stored serialized inside the
     * recorded map.
     */
    static class AppInfo implements Serializable {
        /**
         * Under standard Java serialization, maps stored with a different value here fail to
         * deserialize.
         */
        public static final long serialVersionUID = 20170829120402L;

        public long nextWakeTime;
        public int pkgHashCode;
        public int m2mRelsno;
        public int currentSleepInterval;
        public int monitorSessionTime;
        public int monitorMaxSleepInterval;
        public int monitorSleepInterval;
        public int monitorPercentageDecay;

        public AppInfo() {
        }

        public AppInfo(Intent intent) {
            nextWakeTime = intent.getLongExtra("next_wake_time", 0L);
            pkgHashCode = intent.getIntExtra("pkg_hash_code", 0);
            m2mRelsno = intent.getIntExtra("m2m_relsno", 0);
            currentSleepInterval = intent.getIntExtra("current_sleep_interval", 0);
            monitorSessionTime = intent.getIntExtra("monitor_session_time", 0);
            monitorMaxSleepInterval = intent.getIntExtra("monitor_max_sleep_interval", 0);
            monitorSleepInterval = intent.getIntExtra("monitor_sleep_interval", 0);
            monitorPercentageDecay = intent.getIntExtra("monitor_percentage_decay", 0);
        }

        /**
         * Fills in this app's values. The release number is the parsed constant 309, and the
         * current sleep interval comes from the static BeaconService state.
         */
        public void populateWithMyInfo(Context context, long wakeTime) {

            this.nextWakeTime = wakeTime;
            this.pkgHashCode = context.getPackageName().hashCode();
            this.m2mRelsno = Integer.valueOf("309");
            this.currentSleepInterval = BeaconService.serviceState.getCurrentSleepInterval();
            this.monitorSessionTime = M2MSvcConfig.instance(context).getMonitorSessionTime();
            this.monitorMaxSleepInterval = M2MSvcConfig.instance(context).getMonitorMaxSleepInterval();
            this.monitorSleepInterval = M2MSvcConfig.instance(context).getMonitorSleepInterval();
            this.monitorPercentageDecay = M2MSvcConfig.instance(context).getMonitorPercentageDecay();
        }

        public void addToIntent(Intent intent) {
            intent.putExtra("next_wake_time", this.nextWakeTime);
            intent.putExtra("pkg_hash_code", this.pkgHashCode);
            intent.putExtra("m2m_relsno", this.m2mRelsno);
            intent.putExtra("current_sleep_interval", this.currentSleepInterval);
            intent.putExtra("monitor_session_time", this.monitorSessionTime);
            intent.putExtra("monitor_max_sleep_interval", this.monitorMaxSleepInterval);
            intent.putExtra("monitor_sleep_interval", this.monitorSleepInterval);
            intent.putExtra("monitor_percentage_decay", this.monitorPercentageDecay);
        }

        /**
         * Every field except the percentage decay must be non-zero, so a zero decay still passes.
         */
        public boolean hasWhatWeNeed() {
            return this.nextWakeTime != 0
                    && this.pkgHashCode != 0
                    && this.m2mRelsno != 0
                    && this.currentSleepInterval != 0
                    && this.monitorSessionTime != 0
                    && this.monitorMaxSleepInterval != 0
                    && this.monitorSleepInterval != 0;
        }

        /**
         * Accepts an offer whose wake time falls in this app's sleep window, widened by 10 s on
         * each side, and whose four monitoring settings all match oai. With a 60 s sleep interval
         * and a 300 s maximum, the wake time must be above now+50,000 ms and below now+310,000 ms.
         * The window bounds come from the config instance, not from oai.
         */
        public boolean isDoable( AppInfo oai ) {
            // my idea of the current time.  not necessarily the time on the other device
            long now = System.currentTimeMillis();
            boolean doable;
            if (// within ten seconds of the sleep interval window
                    this.nextWakeTime > (now + M2MSvcConfig.instance().getMonitorSleepInterval() * 1000 - 10000L)
                            && this.nextWakeTime < (now + M2MSvcConfig.instance().getMonitorMaxSleepInterval() * 1000 + 10000L)
                            // and other app has the same monitoring settings
                            && oai.monitorMaxSleepInterval == this.monitorMaxSleepInterval
                            && oai.monitorSessionTime == this.monitorSessionTime
                            && oai.monitorPercentageDecay == this.monitorPercentageDecay
                            && oai.monitorSleepInterval == this.monitorSleepInterval
                            ) {
                doable = true;
            } else {
                doable = false;
            }
            Log.v( TAG, "isDoable(" + this.nextWakeTime + ") - is "+(doable?"":"NOT ")+"doable." );
            return doable;
        }

        /**
         * A higher release number always wins; with equal numbers the earlier wake time wins, and
         * a lower number never does. For example, 309 at now+70 s beats 309 at now+90 s, and 310
         * beats both whatever its time.
         */
        public boolean isBetterThan( AppInfo oai ) {
            return this.m2mRelsno > oai.m2mRelsno
                    || ( this.m2mRelsno >= oai.m2mRelsno && this.nextWakeTime < oai.nextWakeTime );
        }
    }

}
