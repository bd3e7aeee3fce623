// Stand-in for the AltBeacon library's org.altbeacon.beacon.MonitorNotifier (android-beacon-library
// is not served): told when the device enters or leaves a region.
package org.altbeacon.beacon;

public interface MonitorNotifier {
    int OUTSIDE = 0;
    int INSIDE = 1;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
