/*
 * Classifies the Bluetooth adapter as available or unavailable, then keeps a signed counter in the
 * shared State singleton so that a "ble" device log entry is sent once per run of identical
 * results. Positive counts track consecutive available checks and negative counts track
 * consecutive unavailable ones. The obtainable flag in State records which side the counter is on.
 * Each call to checkOnBluetoothAdapter is one sample, and any log entry goes out through
 * sendDeviceLogEntryBLE to M2MServiceUtil.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.DeadObjectException;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.log.Log;

public class BLEStateChangeHelper {
  private static final String TAG = "inmarket." + BLEStateChangeHelper.class.getSimpleName();
  
  /*
   * Possible states of the bluetooth adapter check
   */
  private enum BLEServiceEvent {
      BLE_ADAPTER_UNAVAILABLE,
      BLE_ADAPTER_DEADOBJECT,
      BLE_ADAPTER_STOPSCANLE_NPE,
      BLE_ADAPTER_AVAILABLE,
      ;
  }
  
  /**
   * Meant to be called repeatedly, because a change is reported only on the second consecutive
   * call that sees it. For example, going from unavailable to available moves the counter from 0
   * to 1 on the first call, logs and sets it to 2 on the second, and leaves it at 2 afterwards.
   */
  public void  checkOnBluetoothAdapter(Context appContext) {

    BLEServiceEvent bluetoothState;
    try {
      // If the manager is null, the resulting exception lands in the generic catch below and
      // counts as unavailable, as do other runtime failures here.
      BluetoothManager bluetoothManager =
          (BluetoothManager) appContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
      if (bluetoothAdapter == null) {
          bluetoothState = BLEServiceEvent.BLE_ADAPTER_UNAVAILABLE;
      }
      else if (bluetoothAdapter.isEnabled()) {
          bluetoothState = BLEServiceEvent.BLE_ADAPTER_AVAILABLE;
      } else {
          bluetoothState = BLEServiceEvent.BLE_ADAPTER_UNAVAILABLE;
      }
  }
  catch (SecurityException e) {
      Log.e(TAG, "Cannot consruct bluetooth adapter.  Security Exception");
      bluetoothState = BLEServiceEvent.BLE_ADAPTER_UNAVAILABLE;
  }
  catch (Exception e) {
      // The class check also accepts subclasses of DeadObjectException; this state differs from
      // unavailable only in the value written to the log.
      if (DeadObjectException.class.isAssignableFrom(e.getClass())) {
          bluetoothState = BLEServiceEvent.BLE_ADAPTER_DEADOBJECT;
      }
      else {
          bluetoothState = BLEServiceEvent.BLE_ADAPTER_UNAVAILABLE;
      }
  }
    if (bluetoothState.equals(BLEServiceEvent.BLE_ADAPTER_AVAILABLE)) {
          // reset num times obtainable counter
          int bleLastObtainedCount;
          // Crossing over from the unavailable side resets the counter to zero, so counting
          // restarts with this check.
          if (!State.singleton().isBleObtainable(appContext)) {
            State.singleton().setBleLastObtained(appContext, 0);
            State.singleton().setBleObtainable(appContext, true);
            bleLastObtainedCount  = 0;
          }
          else {
              bleLastObtainedCount = State.singleton().getBleLastObtained(appContext);
          }
        Log.BT.v("inmarket.BLESTATE", "serviceEventReceiver.onReceive() - "+bleLastObtainedCount + ">=1");
      if (bleLastObtainedCount >= 1) {
          // Log only the first transition of BLE adapter going from being not obtainable to be obtainable.
          if (bleLastObtainedCount == 1) {
                sendDeviceLogEntryBLE(appContext,bluetoothState.toString());
            State.singleton().setBleLastObtained(appContext, bleLastObtainedCount + 1);
          }
      } else {
        // After a flip the counter is zero here, so it becomes 1 and the next available check
        // logs.
        State.singleton().setBleLastObtained(appContext, bleLastObtainedCount + 1);
      }
    } else if (    bluetoothState.equals(BLEServiceEvent.BLE_ADAPTER_UNAVAILABLE )
            || bluetoothState.equals(BLEServiceEvent.BLE_ADAPTER_DEADOBJECT)
            || bluetoothState.equals(BLEServiceEvent.BLE_ADAPTER_STOPSCANLE_NPE)) {
        // reset num times obtainable counter
        int bleLastObtainedCount;
        // Mirror of the available branch with negative counts: 0 becomes -1, the next check logs
        // at -1 and the counter settles at -2.
        if (State.singleton().isBleObtainable(appContext)) {
          State.singleton().setBleLastObtained(appContext, 0);
          State.singleton().setBleObtainable(appContext, false);
          bleLastObtainedCount  = 0;
        }
        else {
              bleLastObtainedCount = State.singleton().getBleLastObtained(appContext);
        }
        Log.BT.v("inmarket.BLESTATE", "serviceEventReceiver.onReceive() - "+bleLastObtainedCount + "<=-1");
        if (bleLastObtainedCount <= -1) {
          // Log only the first transition of BLE adapter going from being obtainable to be not obtainable.
          if (bleLastObtainedCount == -1) {
                sendDeviceLogEntryBLE(appContext,bluetoothState.toString());
            State.singleton().setBleLastObtained(appContext, bleLastObtainedCount - 1);
          }
        } else {
            State.singleton().setBleLastObtained(appContext, bleLastObtainedCount - 1);
        }
    }
  }
  
  /*
   * Sends a device log entry for the ble provider with the new value.
   */
  private void sendDeviceLogEntryBLE(Context context, String newValue) {
      Log.BT.v("inmarket.BLESTATE", "serviceEventReceiver.sendDeviceLogEntryBLE(" + newValue + ")");
      // The entry is keyed "ble" and carries the state name, for example BLE_ADAPTER_DEADOBJECT.
      M2MServiceUtil.sendDeviceLogEntry(
              context.getApplicationContext(), "ble", newValue);

  }
}
