/*
 * Represents one circular zone parsed from a spec string "latitude longitude radius". For example,
 * "48.1 11.5 200" gives 48.1, 11.5 and 200 metres. The zone holds the actions to run on its
 * transitions. The spec is kept verbatim because it serves as both geofence request id and
 * preference-key prefix.
 */
package de.teldatix.android.eyeguidecf.geofence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeofenceZone {
    private double latitude;
    private double longitude;
    private int radius;
    private String spec;
    private List<ZoneAction> actions = new ArrayList<>();

    /**
     * Defines zones with exactly one action.
     */
    public GeofenceZone(String spec, Map<String, Object> action) {
        this.spec = spec;
        // The split uses single spaces. A spec with fewer than three tokens, or with a non-numeric
        // token, throws here, and GeofenceManager.getInstance logs that exception.
        String[] tokens = spec.split(" ");

        this.latitude = Double.parseDouble(tokens[0].trim());
        this.longitude = Double.parseDouble(tokens[1].trim());
        this.radius = Integer.parseInt(tokens[2].trim());
        actions.add(new ZoneAction(action));

    }

    /**
     * Defines zones with potentially more then one action.
     */
    public GeofenceZone(String spec, Object[] actions) {

        this.spec = spec;
        String[] tokens = spec.split(" ");

        this.latitude = Double.parseDouble(tokens[0].trim());
        this.longitude = Double.parseDouble(tokens[1].trim());
        this.radius = Integer.parseInt(tokens[2].trim());
        addActions(actions);
    }

    /**
     * Each element must be a map of action properties, or the cast throws.
     */
    private void addActions(Object[] actions) {
        for (Object a : actions) {
            this.actions.add(new ZoneAction((Map<String, Object>) a));
        }

    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public String getSpec() {
        return spec;
    }

    public List<ZoneAction> getActions() { return actions; }
}
