// Stand-in for the repackaged beacon-scanning library's MonitorNotifier (the Bluetooth radio is a
// device this machine lacks).
package com.nortafen.notouch.altbeacon.beacon;

/** Told when a monitored region is entered or left. */
public interface MonitorNotifier {
    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
