package de.teldatix.android.eyeguidemap.lib.util;

/**
 * where the map is placed in the view when it is shown first
 */
public enum Anchor {
    TOP_LEFT,
    CENTER,
    BOTTOM_RIGHT
}
