package de.teldatix.android.eyeguidecf.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.bumptech.glide.gifdecoder.GifDecoder;

/**
 * Plays the frames of a gif: each frame is decoded when the previous one has been shown for its
 * delay. The first frame is shown at once; playing starts with start() and loops until stop().
 */
public class AnimatedImageDrawable extends Drawable implements Runnable {

    /**
     * Lets the owner of the drawable follow and reshape the frames.
     */
    public interface FrameCallback {
        /** false keeps the first frame still */
        boolean shouldAnimate();

        void onFrameChanged(int frameNumber);

        /** the frame to show instead of bitmap, or null to show bitmap */
        Bitmap stripeBitmap(int frameNumber, Bitmap bitmap);

        /** the size to show a width x height frame at, or null for its own size */
        Rect stripeBounds(int width, int height);
    }

    private final GifDecoder decoder;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private FrameCallback frameCallback;
    private Bitmap frame;
    /**
     * -1 until a frame has been decoded.
     */
    private int frameNumber = -1;
    private boolean running;

    public AnimatedImageDrawable(GifDecoder decoder) {
        this(decoder, null);
    }

    public AnimatedImageDrawable(GifDecoder decoder, FrameCallback frameCallback) {
        this.decoder = decoder;
        this.frameCallback = frameCallback;
        // Decodes the first frame at once, so draw shows it before start().
        nextFrame();
    }

    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    public void start() {
        // The running check prevents a second schedule. A single frame, or a callback that
        // refuses, leaves the picture still.
        if (!running && decoder.getFrameCount() > 1
                && (frameCallback == null || frameCallback.shouldAnimate())) {
            running = true;
            // The current frame stays on screen for its own delay.
            scheduleSelf(this, SystemClock.uptimeMillis() + decoder.getNextDelay());
        }
    }

    public void stop() {
        running = false;
        // Removes a run already posted, so a stopped drawable stops advancing.
        unscheduleSelf(this);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Frees the frame and the decoder; the drawable draws nothing afterwards.
     */
    public void recycle() {
        // Stopped first so no scheduled run decodes from a cleared decoder.
        stop();
        decoder.clear();
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
    }

    @Override
    public void run() {
        // A run posted before stop() may still fire; this check ends it.
        if (running) {
            nextFrame();
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + decoder.getNextDelay());
        }
    }

    private void nextFrame() {
        // No frames, as loadGif gives for an unreadable file: frame stays null and nothing is
        // drawn.
        if (decoder.getFrameCount() <= 0) {
            return;
        }
        decoder.advance();
        Bitmap decoded = decoder.getNextFrame();
        if (decoded == null) {
            // A failed decode keeps the previous frame on screen.
            return;
        }
        frameNumber = decoder.getCurrentFrameIndex();
        if (frameCallback != null) {
            Bitmap striped = frameCallback.stripeBitmap(frameNumber, decoded);
            if (striped != null) {
                // The decoder's bitmap is recycled only when a different one replaces it.
                if (striped != decoded) {
                    decoded.recycle();
                }
                decoded = striped;
            }
        }
        // The identity check keeps the bitmap about to be shown from being recycled.
        if (frame != null && frame != decoded) {
            frame.recycle();
        }
        frame = decoded;
        if (frameCallback != null) {
            frameCallback.onFrameChanged(frameNumber);
        }
    }

    private Rect getFrameSize() {
        Rect size = frameCallback == null ? null
                : frameCallback.stripeBounds(decoder.getWidth(), decoder.getHeight());
        return size != null ? size : new Rect(0, 0, decoder.getWidth(), decoder.getHeight());
    }

    @Override
    public int getIntrinsicWidth() {
        return getFrameSize().width();
    }

    @Override
    public int getIntrinsicHeight() {
        return getFrameSize().height();
    }

    @Override
    public void draw(Canvas canvas) {
        // After recycle() the frame is null. A bitmap recycled elsewhere is skipped too.
        if (frame != null && !frame.isRecycled()) {
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Gif frames can have transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
