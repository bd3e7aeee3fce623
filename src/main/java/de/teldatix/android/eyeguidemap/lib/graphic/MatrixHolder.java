package de.teldatix.android.eyeguidemap.lib.graphic;

import android.graphics.Matrix;

/**
 * holds a transformation matrix of the map view
 */
public class MatrixHolder {

    /**
     * Final, so every user of a holder shares one matrix that is changed in place, never replaced.
     */
    final Matrix matrix = new Matrix();
}
