/*
 * ImageView that shows a JPG, PNG or GIF file, decoding stills into a BitmapDrawable and GIFs into
 * an AnimatedImageDrawable that uses this view as its frame callback. GIF playback follows the
 * view's own visibility: it starts when the drawable is set or the view becomes visible, and stops
 * when the view is hidden or the drawable is replaced. With recycleOnDetach on, replacing the
 * image and detaching from the window both recycle the old bitmap or animation. With stripeScale
 * on, stills and GIF frames pass through BitmapUtils stripe scaling.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.graphics.AnimatedImageDrawable;
import de.teldatix.android.eyeguidecf.graphics.BitmapUtils;

import java.io.File;

public final class AnimatedFileImageView extends ImageView implements AnimatedImageDrawable.FrameCallback {
    /**
     * Governs recycling both on detach and whenever setImageDrawable replaces the image;
     * BannerView turns it off because it owns and reuses the drawables.
     */
    private boolean recycleOnDetach = true;
    private boolean stripeScale = false;

    public AnimatedFileImageView(Context context) {
        super(context);
    }

    public AnimatedFileImageView(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
    }

    public AnimatedFileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setImageFile(File file) {
        // Any other extension, including jpeg, leaves the current drawable in place.
        String extension = StorageManager.INSTANCE.getExtension(file).toLowerCase();
        if (extension.equals("jpg") || extension.equals("png")) {
            Bitmap bitmap = stripeScale ? BitmapUtils.loadStripeScaledBitmap(file) : BitmapUtils.loadBitmap(file);
            setImageDrawable(new BitmapDrawable(EyeGuideCFApp.getInstance().getResources(), bitmap));

        }
        else if (extension.equals("gif")) {
            setImageDrawable(new AnimatedImageDrawable(BitmapUtils.loadGif(file), this));
        }
    }

    public void setStripeScale(boolean stripeScale) {
        this.stripeScale = stripeScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {

        if (getDrawable() instanceof AnimatedImageDrawable) {
            AnimatedImageDrawable animated = (AnimatedImageDrawable) getDrawable();
            animated.stop();
        }

        if (recycleOnDetach) {
            releaseImage();
        }

        if (drawable instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) drawable).setFrameCallback(this);
        }

        super.setImageDrawable(drawable);

        // Starts only when visible; a hidden view starts playback later in onVisibilityChanged.
        if (getDrawable() instanceof AnimatedImageDrawable && getVisibility() == View.VISIBLE) {
            AnimatedImageDrawable animated = (AnimatedImageDrawable) getDrawable();
            animated.start();
        }
    }

    public void setRecycleOnDetach(boolean recycleOnDetach) {
        this.recycleOnDetach = recycleOnDetach;
    }

    public void releaseImage() {
        Drawable drawable = getDrawable();

        // Goes through super because the overridden setImageDrawable calls releaseImage when
        // recycleOnDetach is set, which would recurse without end; the drawable is also detached
        // before it is recycled.
        super.setImageDrawable(null);

        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        } else if (drawable instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) drawable).recycle();
        }
    }


    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // onVisibilityChanged also fires for changes on ancestors; only changes to this view
        // itself start or stop playback.
        if (changedView.equals(this)) {
            switch (visibility) {
                case View.VISIBLE: {
                    if (getDrawable() instanceof AnimatedImageDrawable) {
                        AnimatedImageDrawable animated = (AnimatedImageDrawable) getDrawable();
                        animated.start();
                    }
                    break;
                }
                case View.INVISIBLE:
                case View.GONE: {
                    if (getDrawable() instanceof AnimatedImageDrawable) {
                        AnimatedImageDrawable animated = (AnimatedImageDrawable) getDrawable();
                        animated.stop();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean shouldAnimate() {
        return true;
    }

    @Override
    public void onFrameChanged(int frameNumber) {
    }

    @Override
    public Bitmap stripeBitmap(int frameNumber, Bitmap bitmap) {
        if (stripeScale) return BitmapUtils.scaleToStripe(bitmap);
        else return null;
    }

    @Override
    public Rect stripeBounds(int width, int height) {
        if (stripeScale) return BitmapUtils.scaleToStripe(new Rect(0, 0, width, height));
        else return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (recycleOnDetach) {
            releaseImage();
        }
    }
}
