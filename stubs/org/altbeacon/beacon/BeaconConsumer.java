// Stand-in for the AltBeacon library's org.altbeacon.beacon.BeaconConsumer (android-beacon-library
// is not served): what binds to the BeaconManager.
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
