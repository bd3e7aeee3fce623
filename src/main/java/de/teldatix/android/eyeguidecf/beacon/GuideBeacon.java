/*
 * Beacon subclass whose Parcelable CREATOR restores parceled beacons as GuideBeacon. It exposes
 * the three identifiers under the names the scanner uses.
 */
package de.teldatix.android.eyeguidecf.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import org.altbeacon.beacon.Beacon;

public final class GuideBeacon extends Beacon {
  public static final Parcelable.Creator<GuideBeacon> CREATOR = new Parcelable.Creator<GuideBeacon>() {

    @Override
    public GuideBeacon createFromParcel(final Parcel source) {
      return new GuideBeacon(source);
    }

    @Override
    public GuideBeacon[] newArray(final int size) {
      return new GuideBeacon[size];
    }

  };

  protected GuideBeacon() {
    super();
  }

  protected GuideBeacon(final Parcel source) {
    super(source);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    super.writeToParcel(dest, flags);
  }

  public String getUuid() {
    return this.getId1().toString();
  }

  /**
   * getMajor reads the third identifier and getMinor the second. beaconKey and findGroups rely on
   * these two getters.
   */
  public int getMajor() {
    return this.getId3().toInt();
  }

  public int getMinor() {
    return this.getId2().toInt();
  }

}
