/*
 * Holds the geofencing configuration as a lazily created singleton. loadConfig parses the legacy
 * config into a zone map keyed by spec string, plus a timeout in seconds and an event start and
 * end date. GeofenceRegistrar reads the zones to register geofences. GeofenceIntentService reads
 * everything to decide whether and how to react to a transition.
 */
package de.teldatix.android.eyeguidecf.geofence;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.Config;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GeofenceManager {

    private static GeofenceManager instance;

    private HashMap<String, GeofenceZone> zones;
    private int timeout;
    private Date eventStart, eventEnd;

    /**
     * Synchronized, so concurrent first calls create a single instance. The instance is assigned
     * before loadConfig runs, so a config parse failure is only logged, and a partly loaded
     * manager is still returned.
     */
    public static synchronized GeofenceManager getInstance() {
        if (instance == null) {
            try {
                instance = new GeofenceManager();
                instance.loadConfig(EyeGuideCFApp.getInstance().getLegacyConfig());
            } catch (Exception e) {
                AppLog.logError("GeofenceManager", e);
            }
        }
        return instance;
    }

    public void putZone(String key, GeofenceZone zone) {
        zones.put(key, zone);
    }

    public void loadConfig(final Config legacyConfig) {

        // The map is reused and cleared rather than replaced, so earlier getZones callers see the
        // reload.
        if (zones == null) {
            zones = new HashMap<>();
        } else {
            zones.clear();
        }

        // Returning here leaves timeout and the event dates at their earlier values. On first load
        // that means 0 and null, which makes the intent service ignore callbacks.
        if (legacyConfig == null) {
            AppLog.log("initializing geofencing without config");
            return;
        }

        timeout = legacyConfig.getInt("timeout");
        eventStart = (Date) legacyConfig.get("eventStartDate");
        eventEnd = (Date) legacyConfig.get("eventEndDate");

        if (legacyConfig != null) {

            Map<String, Object> mapping = (Map<String, Object>) legacyConfig.get("mapping");

            if (mapping != null) {

                for (Map.Entry<String, Object> entry : mapping.entrySet()) {
                    // A mapping value with an actions array becomes a multi-action zone. Otherwise
                    // the value map itself is treated as a single action.
                    Object[] actions = (Object[])((Map)entry.getValue()).get("actions");

                    if (actions != null)
                        putZone(entry.getKey(), new GeofenceZone(entry.getKey(), actions));
                    else {
                        if (entry.getValue() instanceof Map)
                            putZone(entry.getKey(), new GeofenceZone(entry.getKey(), (Map<String, Object>)entry.getValue()));
                    }
                }
            }

        }
    }

    public HashMap<String, GeofenceZone> getZones() { return zones; }
    public int getTimeout() { return timeout; }
    public Date getEventStart() {return eventStart; }
    public Date getEventEnd() {return eventEnd; }
    /**
     * Unknown keys yield null, which the intent service logs and skips.
     */
    public GeofenceZone getZone(String hash){
        if (zones.containsKey(hash)){
            return zones.get(hash);
        } else {
            return null;
        }
    }

}
