package com.nortafen.m2m.internal.beaconservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.beaconservice.data.BeaconStates;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.data.SniffAndTellConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.IBeaconNotifyWildNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.notouch.altbeacon.beacon.BeaconManager;
import com.nortafen.notouch.altbeacon.beacon.Identifier;
import com.nortafen.notouch.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Receives intents from the AlarmManager based on our wakeup intervals.
 *
 * Whenever this alarm fires, a BeaconService scan session is started.
 *
 */
public class BeaconPeriodicTasksBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG = "inmarket." + BeaconPeriodicTasksBroadcastReceiver.class.getSimpleName();

    private static final String ACTION = BeaconPeriodicTasksBroadcastReceiver.class.getCanonicalName();

    private MonitorNotifierImpl monitorNotifier;

    public static synchronized boolean isScheduled(Context context) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // means an alarm is pending.
        PendingIntent pendingIntent = BeaconPeriodicTasksBroadcastReceiver.getPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Schedules a session to start at the given time. A value of 0 is treated as 5.
     * @param context
     * @param numOfSeconds
     * @param useSecondsSinceEpoch if true, then numOfSeconds is interpreted as an epoch time in milliseconds, otherwise it is assumed to be the number of seconds from the current time
     */
    public static synchronized void schedule(Context context, long numOfSeconds, boolean useSecondsSinceEpoch) {
        Context applicationContext = context.getApplicationContext();
        long seconds = numOfSeconds;
        if (numOfSeconds == 0) {
            seconds = 5;
        }
        long triggerTimeMilliseconds;
        if (useSecondsSinceEpoch) {
            // In epoch mode the value is used as milliseconds, although the parameter name says
            // seconds. A zero here becomes 5, which is a moment in 1970, so the alarm fires at
            // once.
            triggerTimeMilliseconds = seconds;
        } else {
            // Example: numOfSeconds 0 becomes 5, so the alarm fires 5000 ms from now.
            triggerTimeMilliseconds = System.currentTimeMillis() + seconds * 1000;
        }
        // Relative requests leave an existing alarm alone, so repeated calls cannot keep pushing
        // the checkup back. Absolute epoch requests always replace the pending alarm.
        if (isScheduled(context) && !useSecondsSinceEpoch) {
            Log.BT.v(TAG, "schedule() - the intent " + BeaconPeriodicTasksBroadcastReceiver.class.getCanonicalName() + " is already scheduled, so doing nothing");
        } else {
            Log.BT.v(TAG, "schedule() - next checkup at "+"\"" + new Date(triggerTimeMilliseconds) + "\"");
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent, so only one checkup alarm
            // exists at a time.
            PendingIntent pendingIntent = getPendingIntent(context, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            // Use the more exact API based on what version of the OS this runs on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // This call still fires in Doze idle. Plain setExact would be deferred until
                    // the next maintenance window.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimeMilliseconds, pendingIntent);
                }
                else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTimeMilliseconds, pendingIntent);
                }
            }
            else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeMilliseconds, pendingIntent);
            }

            if(!useSecondsSinceEpoch) {
                // Only relative schedules are announced to others, so the epoch time received from
                // a ping does not trigger another ping.
                ScanSyncReceiver.pingOthers(context, triggerTimeMilliseconds);
            }
        }

    }

    private static PendingIntent getPendingIntent(Context context, int flag) {
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), BeaconPeriodicTasksBroadcastReceiver.class);
        intent.setAction(ACTION);
        intent.setPackage(context.getPackageName());
        // The request code and the intent (class, action, package) must match the ones used in
        // isScheduled and cancel. Otherwise FLAG_NO_CREATE will not find the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), BeaconPeriodicTasksBroadcastReceiver.class.hashCode(), intent, flag);
        return pendingIntent;
    }


    /**
     * Cancels any scheduled scan session start that hasn't occurred yet.
     */
    public static synchronized void cancel(Context context)
    {
        Log.BT.v(TAG, "cancel() - entering" );
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            mgr.cancel(pi);
            // The PendingIntent itself is cancelled too, so a later isScheduled returns false.
            pi.cancel();
        }
        Log.PUB_INFO.i("inmarket.M2M", "cancel() - Canceled Operation");
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.BT.d(TAG, "onReceive() - entering with intent: " + intent);
        M2MServiceUtil.sendDeviceLogEntry(context, "beacon-periodic-tasks", intent + "");

        // Update the scan interval unless we're currently ranging
        if (State.singleton().getWildRangeNum() <= 1 && !BeaconService.serviceState.isRanging(context)) {
            updateScanIntervalAndSessionLength(context.getApplicationContext());
        }


        // Cancel any scheduled checkups
        cancel(context);
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);

        // Start the beacon service if it is already not running

        M2MSvcConfig config = M2MSvcConfig.instance(context);
        if (config.getBeaconOptin()) {

            // Next: reschedule next checkup based on current scan interval
            int scheduledTimeInSeconds = BeaconService.serviceState.getCurrentSleepInterval()+M2MSvcConfig.instance(context).getMonitorSessionTime();
            schedule(context.getApplicationContext(), scheduledTimeInSeconds, false);


            // Then, start the scan service and schedule it to shut down when our session is over
            scheduleStopScan(context.getApplicationContext());

            BeaconService.start(context);
            if (BeaconService.isStarted()) {
                // Flipping background mode to the opposite value and then to false makes the
                // manager see a real change even when it is already in foreground mode, so the
                // scan settings get reapplied on every wakeup.
                beaconManager.setBackgroundMode(!beaconManager.getBackgroundMode());
                // The pair always ends in foreground mode, whatever the mode was before.
                beaconManager.setBackgroundMode(false);
            }
        }
        else {
            Log.BT.v(TAG, "onReceive() - beacon_optin is 0, so not rescheduling");
        }

        // Report any beacons that exited
        if (monitorNotifier == null) {
            monitorNotifier = new MonitorNotifierImpl(context, BeaconService.serviceState);
        }
        List<IBeacon> expiredBeaconsList = BeaconStates.singleton(context).trimExpiredOurBeacons();
        for (IBeacon  expiredBeacon : expiredBeaconsList) {
            ExecutorUtil.executeTask(() -> {
                // The exit region is rebuilt from the beacon's stored UUID, major and minor.
                // UUID.fromString throws on a malformed UUID string.
                monitorNotifier.didExitRegion(new Region(expiredBeacon.getRegion().getUniqueId(), Identifier.fromUuid(UUID.fromString(expiredBeacon.getProximityUuid())), Identifier.fromInt(expiredBeacon.getMajor()), Identifier.fromInt(expiredBeacon.getMinor())));
            });
        }

        if (State.singleton().getWildRangeNum() <= 1 && !BeaconService.serviceState.isRanging(context)) {
            reportFeralBeacons(context, true);
        }

        // Finally, just trim any expired versions of evictable objects for good measure
        BeaconStates.singleton(context).trimExpiredFeralBeacons();

       new BLEStateChangeHelper().checkOnBluetoothAdapter(context.getApplicationContext());

    }

    /**
     * With enableCooldown true, beacons still in cooldown are dropped from the batch, and beacons
     * whose cooldown has expired are reported and their cooldown entry cleared. A beacon seen for
     * the first time gets a cooldown entry and is reported. With enableCooldown false, existing
     * cooldowns are neither checked nor cleared.
     */
    static void reportFeralBeacons(Context context, boolean enableCooldown ){

        // Next: if there are any unreported feral beacons, send the query for those now
        ServiceState serviceState = BeaconService.serviceState;
        M2MSvcConfig m2mServiceCOnfig = M2MSvcConfig.instance(context);

        ArrayList<IBeacon > copyOfFeralBeacons = new ArrayList<>();
        int feralBeaconsSize;
        List<IBeacon>  ibeaconList;
        // Asked once, so the cooldowns started below and the send further down agree on it.
        boolean wildTaskActive = ExecutorUtil.isNetworkTaskActive(IBeaconNotifyWildNetTask.class);
        // Cooldown filtering, saving and the snapshot all happen under the feral map's lock, so
        // the size and list match each other.
        synchronized (serviceState.getFeralBeacons()) {
                Iterator<Map.Entry<String, IBeacon >> iterator = serviceState.getFeralBeacons().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, IBeacon > pair = iterator.next();
                    String ibeaconName = pair.getKey();
                    if(serviceState.getFeralBeaconCooldown().containsKey(ibeaconName)) {
                        if(enableCooldown) {
                        Long dateInMSec = serviceState.getFeralBeaconCooldown().get(ibeaconName);

                        Date cooldownDate = new Date(dateInMSec.longValue());
                        Date currentDate = new Date();
                        if (currentDate.after(cooldownDate)) {
                            Log.BT.d( "inmarket.FERALBEACON", "IBeacon " + ibeaconName + " has been cool for " + (currentDate.getTime() - cooldownDate.getTime()) + " milliseconds now.");
                            serviceState.getFeralBeaconCooldown().remove(ibeaconName);
                        } else {
                            // Removing through the iterator is the only safe way to drop an entry
                            // while looping over the map.
                            iterator.remove();
                            Log.BT.d( "inmarket.FERALBEACON", "IBeacon " + ibeaconName + " has NOT cooled down yet, still " + (cooldownDate.getTime() - currentDate.getTime()) + " milliseconds to go.");
                        }
                    }else{
                            Log.BT.d("inmarket.FERALBEACON", "IBeacon " + ibeaconName + "already exists. Do not modify the cool down");

                        }

                    }else if (!wildTaskActive) {
                        // A beacon whose report waits for a running notify-wild task starts its
                        // cooldown only when it is sent.
                        Log.BT.v( "inmarket.FERALBEACON", "reportFeralBeacons() - adding " + ibeaconName + " to the cooldown map");
                        // This stores an absolute expiry time. Example: a cooldown of 60 gives now
                        // + 60000 ms.
                        long cooldownEndInMSec = System.currentTimeMillis()+ (m2mServiceCOnfig.getFeralBeaconCooldown() * 1000);

                        serviceState.getFeralBeaconCooldown().put(ibeaconName, cooldownEndInMSec);
                    }

                }
            Log.BT.i("inmarket.FERALBEACON", "feralBeaconCooldown" + serviceState.getFeralBeaconCooldown().toString());

            serviceState.saveFeralBeaconCooldown(context);
            feralBeaconsSize = serviceState.getFeralBeacons().size();
            ibeaconList = new ArrayList<>(serviceState.getFeralBeacons().values());
            }
        // If a notify-wild task is already running, nothing is sent and the feral map is kept for
        // the next call.
        if (wildTaskActive) {
                Log.BT.v("inmarket.FERALBEACON", "M2M IBeaconNotifyWildNetTask is already executing...saving feral beacons for later");
        } else {
                SniffAndTellConfig satConfig = new SniffAndTellConfig(context);

                String surveyId = null;
                if (feralBeaconsSize == 0){
                    Log.PUB_INFO.i("inmarket.M2M", "No Feral Beacons To Report");
                    //Clear any stored values, just in case indexing got off somehow
                    State.singleton().clearWildRangeNum();
                    satConfig.setSurvey_id(null);
                    satConfig.setSurveyTimesatamp(0);
                    satConfig.save();
                } else {
                    if (satConfig != null && satConfig.getSurvey_id() != null) {

                        long surveyTimestamp = satConfig.getSurveyTimesatamp();
                        long timeDifference = ((new Date()).getTime() - surveyTimestamp);
                        // A survey ID is attached only if it is at most 40000 ms old.
                        if (timeDifference > M2mConstants.VALID_SURVEY_INTERVAL) {
                            // It's been more than 40 seconds, survey probably too old
                            Log.PUB_INFO.i("inmarket.M2M", "The survey is " + (timeDifference / 1000)+ " secs old. So not using it in NotifyWild ");
                        } else {
                            //Get surveyId if there's a current SAT Action
                            surveyId = satConfig.getSurvey_id();
                        }

                    }
                    Log.PUB_INFO.i("inmarket.M2M", "Found Ferral Beacons:" + feralBeaconsSize);
                    Log.BT.d("inmarket.FERALBEACON", "reportFeralBeacons() - Calling /i-beacon/notify-wild with " + feralBeaconsSize + " iBeacons");
                    Log.PUB_INFO.i("inmarket.M2M", "SurveyId:" + surveyId);

                    final IBeaconNotifyWildNetTask request = new IBeaconNotifyWildNetTask(surveyId);
                    request.ibeacons = ibeaconList;
                    // The beacons in the list copy are removed after it is taken, so they are sent
                    // once; one added since the copy stays for the next call.
                    synchronized (serviceState.getFeralBeacons()) {
                        serviceState.getFeralBeacons().values().removeAll(ibeaconList);
                    }

                    int refreshLocationTimeout = m2mServiceCOnfig.getRefreshLocationTimeout();
                    LocationManager.singleton(context).getLocationUpdate(context,refreshLocationTimeout , new LocationManager.LocationCallback() {
                        @Override
                        public void onLocation(Location location) {
                            request.location = location;
                            request.setSuccessListener(()->{
                                Log.PUB_INFO.i("inmarket.M2M", "Successful IBeaconNotifyWild Request");
                                // The wild range count is kept when the reply carries a
                                // sniff-and-tell action block, so ranging can continue.
                                if(!request.isHasSATActionBlock()) {

                                    State.singleton().clearWildRangeNum();
                                }

                            });
                            // On failure the beacons already cleared from the map are not
                            // re-queued.
                            request.setErrorListener((error)-> {
                                Log.PUB_INFO.i("inmarket.M2M", "IBeaconNotifyWildNetTask failed with error:"+error.toString());
                                //Clear any stored values, just in case indexing got off somehow
                                State.singleton().clearWildRangeNum();
                                //Clear Sniff and Tell
                                satConfig.reset();
                            });

                            //Send our request once the location is known
                            ExecutorUtil.executeTask(request);

                        }
                    });

                }

            }
    }

    private void updateScanIntervalAndSessionLength(Context context) {
        Log.PUB_INFO.i("inmarket.M2M", "static updateScanIntervalAndSessionLength() entered for "+context.getPackageName());
        ServiceState      serviceState = BeaconService.serviceState;
        M2MSvcConfig config       = M2MSvcConfig.instance(context);
        State             bState       = State.singleton();

        GeofenceConfig geofenceConfig =  GeofenceConfig.load(context);
        if (geofenceConfig != null) {

            if (bState.getBeaconSleepState() == State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP) {
                serviceState.setCurrentSleepInterval(config.getMonitorSleepInterval());
                if (!bState.isForeground(context)) {
                    // In the background, the next wakeup starts decaying from the base interval.
                    bState.setBeaconSleepState(State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY);
                }
            }
            else if (bState.getBeaconSleepState() == State.BEACON_SLEEP_STATE.INSIDE_GEOFENCE_RESET_BEACON_SLEEP) {
                serviceState.setCurrentSleepInterval(config.getMonitorSleepInterval());
                bState.setBeaconSleepState(State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY);

                // Case when app is in background and geofence is triggering after some time only
                if (bState.isForeground(context)) {
                    bState.setBeaconSleepState(State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
                }
            } else {
                // if app is in foreground reset current sleep period to default
                if (bState.isForeground(context)) {
                    serviceState.setCurrentSleepInterval(config.getMonitorSleepInterval());
                    bState.setBeaconSleepState(State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
                } else {
                    int maxSleepInterval = config.getMonitorMaxSleepInterval();
                    int decayPercentage = config.getMonitorPercentageDecay();

                    // Example: a 300 s interval with 20% decay adds 60 s, giving 360 s, which is
                    // then capped at the maximum.
                    int decayValue =
                            (int) Math.round(((double) serviceState.getCurrentSleepInterval() * decayPercentage) / 100);

                    int newSleepInterval = serviceState.getCurrentSleepInterval() + decayValue;
                    Log.BT.v(TAG, "currentSleepInterval " + serviceState.getCurrentSleepInterval() + " newSleepInterval " + newSleepInterval
                              + " decay percentage " + decayPercentage + " decayValue " + decayValue + " maxSleepInterval " + maxSleepInterval);
                    if (newSleepInterval > maxSleepInterval) {
                        newSleepInterval = maxSleepInterval;
                    }

                    // increase current sleep period
                    serviceState.setCurrentSleepInterval(newSleepInterval);
                }
            }
        } else {
            serviceState.setCurrentSleepInterval(config.getMonitorSleepInterval()); // wont need to decay since app is outside geofence
        }
            Log.PUB_INFO.i("inmarket.M2M", "updateScanIntervalAndSessionLength() for "+context.getPackageName()+" for " + serviceState.getCurrentSleepInterval() + " seconds");
            Log.BT.v(TAG, "static updateScanIntervalAndSessionLength() entered for "+context.getPackageName()+" for " + serviceState.getCurrentSleepInterval() + " with " + config.getMonitorSleepInterval() + " bstate " + bState.getBeaconSleepState().toString());
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);

            //Dualbeacon service update auto adjust the sleep and scan times along with scanPeriods
            BeaconService.updateScanAndSleep(beaconManager, serviceState.getCurrentSleepInterval(), config.getMonitorSessionTime());
    }

    public void scheduleStopScan(Context context) {
        int sessionLengthInSeconds = M2MSvcConfig.instance(context).getMonitorSessionTime();
        Log.v(TAG, "scheduleStopScan() - STOP_SCAN - in "+sessionLengthInSeconds+" seconds");
        // Stop the scan on the main thread once the session length has passed
        Handler handler = new Handler(Looper.getMainLooper());
        // Seconds are converted to milliseconds for postDelayed.
        handler.postDelayed(()->handleStopScan(context),sessionLengthInSeconds*1000);

    }

    /**
     * Stops the scan/ranging BeaconService and then unbinds it. If, however, the app or any other executing element is actively ranging then this function will reschedule the stop-scan.
     */
    public void handleStopScan(Context context) {
        // This uses the same ranging test as onReceive. While ranging continues, the stop is
        // retried every session length.
        if (State.singleton().getWildRangeNum() <= 1 && !BeaconService.serviceState.isRanging(context)) {
            Log.v(TAG, "handleStopScan() - STOP_SCAN - stopping beacon service");
            BeaconService.stopAndUnbind();
        } else {
            Log.v(TAG, "handleStopScan() - STOP_SCAN - still ranging, so will schedule another stop");
            scheduleStopScan(context);
        }

    }
}
