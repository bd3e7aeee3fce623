package de.teldatix.android.eyeguidecf.beacon;

import android.bluetooth.BluetoothDevice;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;

/**
 * Parser for iBeacon advertisements that yields GuideBeacons, the only beacons BeaconScanner
 * handles: identifier 1 is the proximity UUID, identifiers 2 and 3 the two 16-bit values after it.
 */
public final class GuideBeaconParser extends BeaconParser {

  public GuideBeaconParser() {
    // Bytes 2-3 must be 0215. Identifier 1 is bytes 4-19 (16 bytes), identifiers 2 and 3 are bytes
    // 20-21 and 22-23, and byte 24 is the power.
    setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
  }

  @Override
  public Beacon fromScanData(final byte[] scanData, final int rssi,
      final BluetoothDevice device) {
    // Passing a GuideBeacon makes the parser fill it instead of a plain Beacon.
    return fromScanData(scanData, rssi, device, new GuideBeacon());
  }

}
