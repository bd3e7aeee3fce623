// Stand-in for the AltBeacon library's org.altbeacon.beacon.Beacon (android-beacon-library is not
// served): a seen beacon with its identifiers, which travels in a Parcel.
package org.altbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the identifiers, as bytes, travel in the Parcel here; the library's Beacon also parcels
 * distance, RSSI and address.
 */
public class Beacon implements Parcelable {
    final List<Identifier> identifiers = new ArrayList<Identifier>();

    protected Beacon() {
    }

    protected Beacon(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            identifiers.add(new Identifier(in.createByteArray()));
        }
    }

    public Identifier getId1() {
        return identifiers.get(0);
    }

    public Identifier getId2() {
        return identifiers.get(1);
    }

    public Identifier getId3() {
        return identifiers.get(2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(identifiers.size());
        for (Identifier identifier : identifiers) {
            out.writeByteArray(identifier.toByteArray());
        }
    }
}
