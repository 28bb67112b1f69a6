// Stand-in for the repackaged beacon-scanning library's NonBeaconLeScanCallback (the Bluetooth
// radio is a device this machine lacks).
package com.nortafen.notouch.altbeacon.beacon.service.scanner;

import android.bluetooth.BluetoothDevice;

/** Receives the BLE adverts that none of the manager's beacon parsers recognised. */
public interface NonBeaconLeScanCallback {
    void onNonBeaconLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
