/*
 * Holds a context for two device checks: whether Bluetooth is available through the beacon
 * manager, and whether the app's notifications are enabled.
 */
package com.nortafen.m2m.internal.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.nortafen.notouch.altbeacon.beacon.BeaconManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class M2MUtil {
    Context context = null;

    public M2MUtil(Context context) {
        this.context = context;
    }

    /**
     * Returns true or false from the availability check, or the caught exception itself, so
     * callers must test the type of the result.
     */
    public Object verifyBluetooth() {
        try {
            if (!BeaconManager.getInstanceForApplication(context).checkAvailability()) {
                return false;
            }
        } catch (Exception e) {
            return e;
        }

        return true;
    }

    public boolean areNotificationsEnabled() {
        Boolean result = true;
        NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
        try {
            // Looked up by reflection: when the method is absent, notifications count as enabled,
            // while access or invocation failures are rethrown unchecked.
            Method method = mgr.getClass().getMethod("areNotificationsEnabled");
            result = (Boolean) method.invoke(mgr);
        } catch (final NoSuchMethodException e) {
            // The method is not available, so notifications are treated as enabled.
            return result;
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite);
        }

        return result;
    }
}
