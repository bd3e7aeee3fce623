/*
 * Rotates a set of banner images inside a two-child ViewSwitcher, cross-fading to the next one
 * every rotationSeconds. setImages decodes every file up front into the drawables array, which
 * this view owns and recycles on the next setImages, so its child views are told not to recycle. A
 * Handler runs RotationHandler, which puts the next drawable on the hidden child and calls
 * showNext. The end of the fade-in starts any GIF and posts the next run, so each delay counts
 * from the end of the previous transition. Rotation needs more than one image, pauses while the
 * view is not visible, and will not start while animation is disabled.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.graphics.AnimatedImageDrawable;
import de.teldatix.android.eyeguidecf.graphics.BitmapUtils;

import java.io.File;

public final class BannerView extends ViewSwitcher {
    private Handler handler;
    private RotationHandler rotator;
    Animation fadeOutAnimation, fadeInAnimation;
    /**
     * Indexed like the files passed to setImages; imageCount stays zero until every entry has
     * loaded.
     */
    Drawable[] drawables;
    private int rotationSeconds;
    /**
     * Last visibility seen for this view, so repeated notifications with the same value do not
     * toggle rotation.
     */
    private int lastVisibility;

    private int imageCount;
    private boolean rotating, animationDisabled;
    private int currentIndex;

    public BannerView(Context context) {
        super(context);
        init();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        lastVisibility = getVisibility();
        handler = new Handler();
        imageCount = 0;
        currentIndex = 0;
        drawables = null;
        rotator = new RotationHandler();
        // 864000 seconds is ten days, so without a configured value the banner changes at most
        // once in that span.
        rotationSeconds = EyeGuideCFApp.getInstance().getConfig().getInt("bannerRotationTime", 864000);

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        // Both fades report to the rotator, which reacts only to the end of the fade-in.
        fadeInAnimation.setAnimationListener(rotator);
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(rotator);
        setInAnimation(fadeInAnimation);
        setOutAnimation(fadeOutAnimation);

        ViewGroup.LayoutParams fullParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // ViewSwitcher accepts at most two children. Recycling is off because these views only
        // borrow entries of drawables, and replacing one would otherwise recycle a bitmap still
        // kept for a later turn.
        for (int i = 0; i <= 1; i++) {
            ImageView imageView = new AnimatedFileImageView(getContext());
            ((AnimatedFileImageView) imageView).setRecycleOnDetach(false);
            ((AnimatedFileImageView) imageView).setStripeScale(true);
            addView(imageView, fullParams);
        }
    }

    /**
     * files must be non-empty and startAt a valid index, otherwise drawables[startAt] throws;
     * returns false on a null file or an unsupported extension.
     */
    public boolean setImages(File[] files, int startAt) {
        recycleDrawables();
        drawables = new Drawable[files.length];
        imageCount = 0;
        currentIndex = 0;
        Drawable drawable;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            if (file == null) {
                AppLog.log(getClass(), "file is null");
                // An early return leaves drawables partly filled and imageCount at zero; entries
                // loaded so far are not recycled until the next call.
                return false;
            }

            String extension = StorageManager.INSTANCE.getExtension(file).toLowerCase();
            if (extension.equals("jpg") || extension.equals("png")) {
                Bitmap bitmap = BitmapUtils.loadStripeScaledBitmap(file);
                drawable = new BitmapDrawable(EyeGuideCFApp.getInstance().getResources(), bitmap);
            }
            else if (extension.equals("gif")) {
                // No frame callback here; AnimatedFileImageView.setImageDrawable attaches itself
                // when the drawable is shown, so GIF frames get stripe scaling then.
                drawable = new AnimatedImageDrawable(BitmapUtils.loadGif(file));

            } else {
                AppLog.log(getClass(), "Invalid file extension.");
                return false;
            }
            drawables[i] = drawable;
        }
        // Set only after every file has decoded, so a failed call leaves imageCount at zero and
        // setRotating cannot start.
        imageCount = files.length;
        currentIndex = startAt;

        ImageView currentView = (ImageView) getCurrentView();
        currentView.setImageDrawable(drawables[startAt]);

        if (getVisibility() == View.VISIBLE) {
            setRotating(true);
        }
        return true;
    }

    /**
     * Cancels the pending turn and runs it at once; it does nothing while not rotating, and the
     * following turn is scheduled at the end of the fade-in.
     */
    public void showNextImmediately() {
        handler.removeCallbacks(rotator);
        rotator.run();
    }

    public void setAnimationDisabled(boolean state) {
        animationDisabled = state;
    }

    public boolean isAnimationDisabled() {
        return animationDisabled;
    }

    /**
     * Returns the index of the currently displayed image.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    private Drawable detachDrawable(View view) {
        Drawable drawable = null;
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            drawable = imageView.getDrawable();
            // Clears the view so it no longer references a drawable about to be recycled; the
            // child views themselves do not recycle it.
            imageView.setImageDrawable(null);
        }
        return drawable;
    }

    private void recycleDrawables() {

        // Stops the timer first so no queued turn touches recycled drawables.
        setRotating(false);

        if (drawables != null) {
            for (int i = 0; i < getChildCount(); i++) {
                detachDrawable(getChildAt(i));
            }
            Drawable[] allDrawables = drawables;
            int count = drawables.length;

            for (int index = 0; index < count; ++index) {
                Drawable drawable = allDrawables[index];
                if (drawable != null) {
                    if (drawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    } else if (drawable instanceof AnimatedImageDrawable) {
                        AnimatedImageDrawable animated = (AnimatedImageDrawable) drawable;
                        animated.recycle();
                    }
                }
            }
        }
    }

    private void setRotating(boolean rotating) {
        if (animationDisabled) {
            rotating = false;
        }
        // With zero or one image the flag never changes and nothing is posted or removed.
        // rotationSeconds * 1000 is int arithmetic and stays in range only up to 2147483 seconds.
        if (this.rotating != rotating) {
            if (imageCount > 1) {
                if (rotating) {
                    handler.postDelayed(rotator, rotationSeconds * 1000);
                } else {
                    handler.removeCallbacks(rotator);
                }
                this.rotating = rotating;
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (changedView.equals(this)) {
            // INVISIBLE and GONE both stop rotation; only a change of value is acted on.
            if (lastVisibility == visibility) {
                return;
            }
            setRotating(visibility == View.VISIBLE);
            lastVisibility = visibility;
        }
    }

    private final class RotationHandler implements Animation.AnimationListener, Runnable {
        public void run() {
            if (rotating) {
                if (((ImageView) getCurrentView()).getDrawable() instanceof AnimatedImageDrawable) {
                    AnimatedImageDrawable animated = (AnimatedImageDrawable) ((ImageView) getCurrentView()).getDrawable();
                    animated.stop();
                }
                // Wraps to the start: with three images, index 2 advances to 0.
                currentIndex = (currentIndex + 1 >= imageCount) ? 0 : currentIndex + 1;
                ((ImageView) getNextView()).setImageDrawable(drawables[currentIndex]);
                // The next drawable is already on the hidden child, so showNext fades it in.
                showNext();
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // The fade-out end is ignored; the fade-in end marks a finished transition, starts a
            // GIF on the new current view and schedules the next turn if still rotating.
            if (animation.equals(fadeInAnimation)) {
                if (((ImageView) getCurrentView()).getDrawable() instanceof AnimatedImageDrawable) {
                    AnimatedImageDrawable animated = (AnimatedImageDrawable) ((ImageView) getCurrentView()).getDrawable();
                    animated.start();
                }
                if (rotating) {
                    handler.postDelayed(this, rotationSeconds * 1000);
                }
            }
        }
    }
}
