package de.teldatix.android.eyeguidemap.lib.graphic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Feeds the touch events of the map view to a gesture and a scale detector, which report taps,
 * scrolls, flings and pinches to one listener.
 */
public class GestureHandler {

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public GestureHandler(Context context, GestureListener listener) {
        gestureDetector = new GestureDetector(context, listener);
        scaleDetector = new ScaleGestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector is called first and on its own line, so it sees every event. Inside
        // the || it would be skipped whenever the gesture detector handles one.
        boolean handled = scaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || handled;
    }

    /**
     * listener for the gestures on the map
     */
    public abstract static class GestureListener extends GestureDetector.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {
    }
}
