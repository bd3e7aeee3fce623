package de.teldatix.android.eyeguidemap.lib.graphic;

import java.util.List;

import de.teldatix.android.eyeguidemap.lib.map.GeoPolygon;
import de.teldatix.android.eyeguidemap.lib.map.MapMarker;

/**
 * Turns the map view's selection events into the taps that a map screen handles: tapped areas
 * arrive as markers. The other events are ignored unless a subclass overrides them.
 */
public abstract class MapListener implements TouchImageView.MapListener {

    /**
     * Gets the selected areas as the view passes them; the list is handed on unchanged.
     */
    public abstract void onMarkersTapped(List<GeoPolygon> polygons);

    /** Called when a tap hit no stand with information; nothing happens by default. */
    public void onRouteRequested() {
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onHotspotSelected(MapMarker mapMarker) {
    }

    /**
     * Of the view's events, only area selections are passed on by default.
     */
    @Override
    public void onAreasSelected(List<GeoPolygon> list) {
        onMarkersTapped(list);
    }

    @Override
    public void onMapChanged() {
    }
}
