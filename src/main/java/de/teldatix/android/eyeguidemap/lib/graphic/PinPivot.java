package de.teldatix.android.eyeguidemap.lib.graphic;

/**
 * the point of a pin graphic that sits on the marked position
 */
public enum PinPivot {
    CENTER,//the middle of the graphic
    /**
     * With BOTTOM, the pin is drawn wholly above the marked position.
     */
    BOTTOM//the middle of the bottom edge
}
