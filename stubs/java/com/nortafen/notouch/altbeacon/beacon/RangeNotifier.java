// Stand-in for the repackaged beacon-scanning library's RangeNotifier (the Bluetooth radio is a
// device this machine lacks).
package com.nortafen.notouch.altbeacon.beacon;

import java.util.Collection;

/** Told of the beacons seen in a ranged region. */
public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
