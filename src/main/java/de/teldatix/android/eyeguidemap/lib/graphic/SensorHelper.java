/*
 * Combines the latest accelerometer and magnetic-field readings into a rotation matrix and then an
 * orientation, and passes each result to the OrientationListener. Compass accuracy changes go to
 * an optional AccuracyListener. Events are ignored until start() is called. stop() also clears
 * both readings, so after the next start both sensors must report again before any orientation is
 * sent.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the accelerometer and magnetic field readings into the device orientation (azimuth,
 * pitch, roll in radians) and reports it, and the compass accuracy, while started.
 */
public class SensorHelper implements SensorEventListener {

    private final OrientationListener orientationListener;
    private AccuracyListener accuracyListener;
    /**
     * The newest reading of each sensor; it stays until that sensor reports again, so each
     * orientation pairs the newest values of both.
     */
    private final float[] aValues = new float[3];
    private final float[] mValues = new float[3];
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    /**
     * Set once the matching array holds a reading taken since the last start; an orientation needs
     * both.
     */
    private boolean hasA;
    private boolean hasM;
    private boolean started;

    public SensorHelper(OrientationListener orientationListener) {
        this.orientationListener = orientationListener;
    }

    public void setAccuracyListener(AccuracyListener accuracyListener) {
        this.accuracyListener = accuracyListener;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        // Clearing the flags keeps readings from before stop from being paired with fresh ones
        // after a restart.
        started = false;
        hasA = false;
        hasM = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // While stopped, readings are not stored at all.
        if (!started) {
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, aValues, 0, 3);
            hasA = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mValues, 0, 3);
            hasM = true;
        } else {
            // Other sensor types leave the state unchanged and trigger no computation.
            return;
        }
        // getRotationMatrix returns false when the two readings give no usable matrix, and then
        // nothing is reported; the inclination matrix is not needed, so null is passed.
        if (hasA && hasM && SensorManager.getRotationMatrix(rotation, null, aValues, mValues)) {
            SensorManager.getOrientation(rotation, orientation);
            // The listener gets this helper's own arrays, which are overwritten on later events,
            // so a listener that keeps a reference sees them change.
            orientationListener.onOrientationChanged(aValues, mValues, orientation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the magnetic sensor's accuracy is reported; the narrowing cast keeps the small
        // SensorManager status values intact.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracyListener != null) {
            accuracyListener.onAccuracyChanged((short) accuracy);
        }
    }

    public interface OrientationListener {
        /**
         * @param values azimuth, pitch and roll in radians
         */
        void onOrientationChanged(float[] aValues, float[] mValues, float[] values);
    }

    public interface AccuracyListener {
        void onAccuracyChanged(short accuracy);
    }
}
