// Stand-in for the repackaged beacon-scanning library's BeaconConsumer (the Bluetooth radio is a
// device this machine lacks); only the members the m2m code calls.
package com.nortafen.notouch.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/** Something that binds to the BeaconManager; told when the (stand-in) scan service is connected. */
public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
