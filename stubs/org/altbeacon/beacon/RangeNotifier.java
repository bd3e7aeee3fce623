// Stand-in for the AltBeacon library's org.altbeacon.beacon.RangeNotifier (android-beacon-library is
// not served): told the beacons seen in a region after each scan.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
