// Stand-in for the AltBeacon library's org.altbeacon.beacon.service.BeaconService
// (android-beacon-library is not served): the scanning service, which on this device scans nothing.
package org.altbeacon.beacon.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BeaconService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // No binder here, unlike AltBeacon's service, which returns one.
        return null;
    }
}
