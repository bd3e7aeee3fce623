/*
 * Registers every configured zone as a Play services geofence. connect checks for Play services
 * and a non-empty legacy config, then builds and connects a GoogleApiClient. Only after the
 * onConnected callback, and only with fine location permission granted, is the geofencing request
 * built from GeofenceManager's zones. That request is added with a cached PendingIntent that
 * targets GeofenceIntentService.
 */
package de.teldatix.android.eyeguidecf.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofenceRegistrar implements GoogleApiClient.ConnectionCallbacks {

    private GoogleApiClient apiClient;
    private Context context;

    PendingIntent pendingIntent;

    /**
     * The context is stored for later use by onConnected and getPendingIntent.
     */
    public void connect(Context context) {
        this.context = context;

        // If Play services is unavailable or the config is missing, no client is created, so
        // nothing is registered and no callback follows.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
            return;

        if (EyeGuideCFApp.getInstance().getLegacyConfig() == null || EyeGuideCFApp.getInstance().getLegacyConfig().isEmpty())
            return;

        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();

        // Connection is asynchronous, and the geofences are added in onConnected.
        apiClient.connect();
    }


    private GeofencingRequest buildGeofencingRequest() {
        List<Geofence> zones = new ArrayList<>();

        Set<Map.Entry<String, GeofenceZone>> entries = GeofenceManager.getInstance().getZones().entrySet();

        for (Map.Entry<String, GeofenceZone> entry : entries) {
            GeofenceZone zone = entry.getValue();


            zones.add(new Geofence.Builder()
                    .setRequestId(zone.getSpec())
                    .setCircularRegion(zone.getLatitude(), zone.getLongitude(), zone.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setNotificationResponsiveness(GeofenceManager.getInstance().getTimeout() * 1000)
                    .setLoiteringDelay(60 * 1000)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }


        if (!zones.isEmpty()) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // With no initial-trigger flags, zones the device is already inside at registration
            // are not reported as entered.
            builder.setInitialTrigger(0);
            builder.addGeofences(zones);
            return builder.build();
        }

        // With no zones there is no request, and onConnected then skips registration.
        return null;
    }

    private PendingIntent getPendingIntent() {

        // The first PendingIntent is reused, so repeated registrations use the same intent.
        if (pendingIntent != null) {
            return pendingIntent;
        }

        Intent intent = new Intent(context, GeofenceIntentService.class);
        // FLAG_UPDATE_CURRENT with request code 0 reuses any matching existing PendingIntent and
        // updates its extras.
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine location permission the connection succeeds but no geofences are added, and
        // there is no retry here.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            GeofencingRequest geofencingRequest = buildGeofencingRequest();
            if (geofencingRequest != null) {
                LocationServices.GeofencingApi.addGeofences(apiClient, geofencingRequest, getPendingIntent());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


}
