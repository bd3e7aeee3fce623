// Stand-in for the AltBeacon library's org.altbeacon.beacon.BeaconManager (android-beacon-library is
// not served): a device without a Bluetooth radio. Binding connects at once; monitoring reports
// every region as OUTSIDE and ranging reports a scan that found no beacon.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.altbeacon.beacon.logging.LogManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One shared manager posts its bind, monitoring and ranging callbacks to the main looper and runs
 * no scanning service, unlike the library's BeaconManager, which binds BeaconService and waits for
 * it.
 */
public class BeaconManager {
    private static final String TAG = "BeaconManager";
    private static BeaconManager instance;
    private static String distanceModelUpdateUrl;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<BeaconParser>();
    private final Set<BeaconConsumer> consumers = new CopyOnWriteArraySet<BeaconConsumer>();
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;
    private long foregroundScanPeriod;
    private long backgroundScanPeriod;
    private long foregroundBetweenScanPeriod;
    private long backgroundBetweenScanPeriod;
    private boolean backgroundMode;

    private BeaconManager() {
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    /** Where the library would fetch its distance model from; this device fetches nothing. */
    public static void setDistanceModelUpdateUrl(String url) {
        distanceModelUpdateUrl = url;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public void bind(final BeaconConsumer consumer) {
        consumers.add(consumer);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (consumers.contains(consumer)) {
                    LogManager.d(TAG, "consumer bound, %d parsers, no Bluetooth radio", beaconParsers.size());
                    consumer.onBeaconServiceConnect();
                }
            }
        });
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void setForegroundScanPeriod(long millis) {
        foregroundScanPeriod = millis;
    }

    public void setBackgroundScanPeriod(long millis) {
        backgroundScanPeriod = millis;
    }

    public void setForegroundBetweenScanPeriod(long millis) {
        foregroundBetweenScanPeriod = millis;
    }

    public void setBackgroundBetweenScanPeriod(long millis) {
        backgroundBetweenScanPeriod = millis;
    }

    public void setBackgroundMode(boolean background) {
        backgroundMode = background;
    }

    public void startMonitoringBeaconsInRegion(final Region region) throws RemoteException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (monitorNotifier != null) {
                    // Each start reports OUTSIDE once and never calls didEnterRegion or
                    // didExitRegion; the library reports state as its scans find beacons.
                    monitorNotifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
                }
            }
        });
    }

    public void startRangingBeaconsInRegion(final Region region) throws RemoteException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rangeNotifier != null) {
                    // The scan periods set above are only logged here; the library's BeaconManager
                    // uses them to time its scans.
                    LogManager.d(TAG, "scan of %d ms found no beacon in %s", backgroundMode ? backgroundScanPeriod : foregroundScanPeriod, region);
                    rangeNotifier.didRangeBeaconsInRegion(Collections.<Beacon>emptyList(), region);
                }
            }
        });
    }
}
