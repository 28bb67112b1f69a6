// Stand-in for the repackaged beacon-scanning library's Beacon (the library itself is not
// available here); built by BeaconParser from one advert.
package com.nortafen.notouch.altbeacon.beacon;

import java.util.Collections;
import java.util.List;

/** One beacon sighting: its identifiers, calibrated tx power, the rssi heard and the sender's address. */
public class Beacon {
    private final List<Identifier> identifiers;
    private final int txPower;
    private final int rssi;
    private final String bluetoothAddress;

    Beacon(List<Identifier> identifiers, int txPower, int rssi, String bluetoothAddress) {
        this.identifiers = Collections.unmodifiableList(identifiers);
        this.txPower = txPower;
        this.rssi = rssi;
        this.bluetoothAddress = bluetoothAddress;
    }

    /** The identifier at position i (0 = the proximity UUID for the layout the code sets), or null. */
    public Identifier getIdentifier(int i) {
        // An index past the end gives null here; the library's list lookup throws instead.
        return i < identifiers.size() ? identifiers.get(i) : null;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < identifiers.size(); i++) {
            sb.append(i == 0 ? "" : " ").append("id").append(i + 1).append(": ").append(identifiers.get(i));
        }
        return sb.append(" rssi ").append(rssi).append(" tx ").append(txPower)
                .append(" mac ").append(bluetoothAddress).toString();
    }
}
