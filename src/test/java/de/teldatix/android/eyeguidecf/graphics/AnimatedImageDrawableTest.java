/*
 * Checks the animated drawable on a tiny two-frame GIF. The test turns the hex constant into
 * bytes, writes it to a file and loads it with BitmapUtils. Its frame callback records one pixel
 * of every frame handed to stripeBitmap. A Drawable.Callback collects scheduled runnables instead
 * of running them on a clock, so the test advances frames by running them itself and can see that
 * stop removes the pending one.
 */
package de.teldatix.android.eyeguidecf.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A gif ad (splash, banner) shows its first frame at once and, once started, its frames in turn. */
@RunWith(RobolectricTestRunner.class)
public class AnimatedImageDrawableTest {

    /** 4x2 pixels, a red frame then a blue one, 100 ms each */
    private static final String GIF = "47494638396104000200f00000ff0000ff0000"
            + "21f904000a000000" + "2c0000000004000200000807" + "0001081c28302000"
            + "21f904000a000000" + "2c0000000004000200800000ff0000ff0807" + "0001081c28302000" + "3b";

    @Test
    public void gifPlaysItsFramesInTurnUntilStopped() throws Exception {
        File gif = new File(RuntimeEnvironment.getApplication().getFilesDir(), "banner_fair_320.gif");
        // Each byte takes two hex digits, so the byte array is half the string's length; the cast
        // keeps the low eight bits, so values above 127 are stored as negative bytes with the same
        // bits.
        byte[] bytes = new byte[GIF.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(GIF.substring(2 * i, 2 * i + 2), 16);
        }
        FileOutputStream out = new FileOutputStream(gif);
        out.write(bytes);
        out.close();

        // Pixel (3,1) is the bottom-right corner of the 4x2 frame, so its colour tells which frame
        // was passed in.
        final List<Integer> shown = new ArrayList<>();
        AnimatedImageDrawable drawable = new AnimatedImageDrawable(BitmapUtils.loadGif(gif),
                new AnimatedImageDrawable.FrameCallback() {
                    public boolean shouldAnimate() { return true; }
                    public void onFrameChanged(int frameNumber) { }
                    public Bitmap stripeBitmap(int frameNumber, Bitmap bitmap) {
                        shown.add(bitmap.getPixel(3, 1));
                        return null;
                    }
                    public Rect stripeBounds(int width, int height) { return null; }
                });
        // Runnables are kept in order here and run by hand, which puts frame timing under the
        // test's control.
        final List<Runnable> scheduled = new ArrayList<>();
        drawable.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { scheduled.add(what); }
            public void unscheduleDrawable(Drawable who, Runnable what) { scheduled.remove(what); }
        });
        // The first frame is handed over before start is called, so the list already holds red.
        assertEquals(4, drawable.getIntrinsicWidth());
        assertEquals(Arrays.asList(Color.RED), shown);

        drawable.start();
        // Each runnable that is run moves on one frame and schedules the next, so two runs give
        // blue and then red again, wrapping to the first frame.
        scheduled.remove(0).run();
        scheduled.remove(0).run();
        assertEquals(Arrays.asList(Color.RED, Color.BLUE, Color.RED), shown);

        drawable.stop();
        // stop has to unschedule the runnable that was still pending, leaving the list empty.
        assertTrue(scheduled.isEmpty());
    }
}
