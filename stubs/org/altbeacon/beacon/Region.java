// Stand-in for the AltBeacon library's org.altbeacon.beacon.Region (android-beacon-library is not
// served): a named set of beacons; a null identifier matches any value.
package org.altbeacon.beacon;

public class Region {
    private final String uniqueId;
    private final Identifier[] identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.identifiers = new Identifier[] {id1, id2, id3};
    }

    @Override
    public String toString() {
        return uniqueId + " id1: " + identifiers[0] + " id2: " + identifiers[1] + " id3: " + identifiers[2];
    }
}
