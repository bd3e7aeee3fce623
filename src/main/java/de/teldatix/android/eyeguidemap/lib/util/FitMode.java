package de.teldatix.android.eyeguidemap.lib.util;

/**
 * how the map is scaled when it is shown first
 */
public enum FitMode {
    SEE_ALL,//the whole map fits into the view
    FILL//the map fills the view, one side may overflow
}
