/*
 * Clips the ImageView's drawing to a circle centred in the padded content area. onDraw builds the
 * circle path each frame from the current size and padding, so no size callback is needed. With no
 * drawable, or with the flag set, it draws unclipped.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cut to the largest circle inside the view, e.g. a person's
 * photo; with the circular transformation disabled (a placeholder icon) it draws like an
 * ImageView.
 */
public class CircleImageView extends ImageView {
    private final Path circle = new Path();
    private boolean disableCircularTransformation;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Redraws only when the flag actually changes.
     */
    public void setDisableCircularTransformation(boolean disable) {
        if (disableCircularTransformation != disable) {
            disableCircularTransformation = disable;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (disableCircularTransformation || getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        circle.reset();
        // The radius is half the shorter content side: a 100 × 80 content area gives radius 40,
        // centred at 50, 40 plus the padding.
        circle.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
                Math.min(width, height) / 2f, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        // Restoring to the saved count keeps the clip from reaching later drawing.
        canvas.restoreToCount(saved);
    }
}
