/*
 * Connects fused location updates to a Listener, reporting each new location and which marker
 * zones were entered or left. When the client connects and both location permissions are granted,
 * it reports the last known location and then registers itself for updates. Each later update goes
 * through a better-location check and is reported only when its coordinates differ. enteredZoneIds
 * keeps zone membership between updates, so entries and exits are reported once per transition.
 */
package de.teldatix.android.eyeguidemap.lib.map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.teldatix.android.eyeguidemap.lib.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * location updater
 * notifies listeners for location changes and when the user enters and exits zones
 * (markers with a radius set, with user location inside its radius)
 */
public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private Context context;
    private Location lastLocation;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * Titles of the zones the user is inside right now; markers with the same title share one
     * membership.
     */
    private List<String> enteredZoneIds = new ArrayList<String>();

    private Listener listener;
    /**
     * Null until setZones is called; while null, zone callbacks still fire with empty lists.
     */
    private List<MapMarker> zones;

    public LocationTracker(Context context, GoogleApiClient apiClient, LocationRequest locationRequest, Listener listener) {
        this.context = context;
        this.apiClient = apiClient;
        this.locationRequest = locationRequest;
        this.listener = listener;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // both location permissions are required before requesting updates
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation may return null, and the null goes straight to the listener.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            listener.onLocationUpdated(lastLocation);
            notifyZoneChanges(lastLocation);
            // Updates are requested only after the first report, and only in this permission
            // branch.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location l) {
        // pickBetterLocation decides between the new fix and the stored one; the result is handled
        // only if its latitude or longitude differ.
        Location newLocation = AndroidUtils.pickBetterLocation(l, lastLocation);
        if (!isSameLocation(newLocation, lastLocation)) {
            // Zone callbacks fire before the location callback, and lastLocation is replaced last.
            notifyZoneChanges(newLocation);
            listener.onLocationUpdated(newLocation);
            lastLocation = newLocation;
        }
    }

    /**
     * Compares each zone against the location and records transitions in enteredZoneIds. Both
     * listener calls happen on every run, even when the lists are empty.
     */
    private void notifyZoneChanges(Location l) {
        List<MapMarker> entered = new ArrayList<MapMarker>();
        List<MapMarker> exited = new ArrayList<MapMarker>();
        if (zones != null) {
            for (MapMarker zoneCoord : zones) {

                if (zoneCoord.isInside(l) && !enteredZoneIds.contains(zoneCoord.getTitle())) {
                    enteredZoneIds.add(zoneCoord.getTitle());
                    entered.add(zoneCoord);
                }
                // isInside is false for a null location, so a null location reports every entered
                // zone as exited.
                if (!zoneCoord.isInside(l) && enteredZoneIds.contains(zoneCoord.getTitle())) {
                    enteredZoneIds.remove(zoneCoord.getTitle());
                    exited.add(zoneCoord);
                }

            }
        }
        listener.onZonesEntered(entered);
        listener.onZonesExited(exited);
    }

    public void setZones(List<MapMarker> zones) {

        // Keeps the caller's list as given; enteredZoneIds is not cleared, so membership carries
        // over to zones with the same titles.
        this.zones = zones;
    }

    public interface Listener {

        /**
         * inform when the location of the user changed
         */
        void onLocationUpdated(Location location);

        /**
         * @param entered //Called, when user enters the bounds of a marker radius
         */
        void onZonesEntered(List<MapMarker> entered);

        /**
         * @param exited //Called when user exits the marker radius
         */
        void onZonesExited(List<MapMarker> exited);

    }

    private boolean isSameLocation(Location l1, Location l2) {
        // Either location being null counts as different, so the first update after a null
        // lastLocation is always reported.
        return !(l1 == null || l2 == null) && (l1.getLongitude() == l2.getLongitude()) && (l1.getLatitude() == l2.getLatitude());
    }
}
