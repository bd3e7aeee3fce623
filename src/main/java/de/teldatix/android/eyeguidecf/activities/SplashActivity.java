/*
 * Shows a full-screen image for a few seconds, then ends with RESULT_OK and a result intent
 * holding status 7 and, when given, a link. onCreate builds the window and calls loadFromIntent,
 * which subclasses replace; by default it looks up the splash file for the "id" extra, records a
 * view and passes the file to showImage. The screen ends on whichever comes first: a tap, the
 * five-second timeout or onPause. The handler field doubles as a finished flag: finishWithLink
 * sets it to null, and callers check it before finishing.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.content.AdManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.views.AnimatedFileImageView;

import java.io.File;

public class SplashActivity extends Activity {

    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_bottom_to_middle, R.anim.no_fade_center);

        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.splash);

        // Must exist before loadFromIntent runs, because showImage posts the timeout on it and
        // finishing removes that timeout.
        this.handler = new Handler();

        DisplayMetrics dimensions = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dimensions);

        loadFromIntent();
    }

    protected void loadFromIntent() {
        loadContent(getIntent().getStringExtra("id"), false);
    }

    private void loadContent(String id, boolean animate) {
        File file = AdManager.getInstance().splashFile(id);

        // Analytics failures are only logged, so they never keep the image from showing.
        try {
            AnalyticsTracker.getInstance().trackSplashView(id);
        } catch(Exception e) {
            AppLog.logError(e);
        }

        showImage(file, animate);
    }

    protected void showImage(final File file, boolean animate) {
        final AnimatedFileImageView imageView = (AnimatedFileImageView) findViewById(R.id.splash_image);

        // With nothing to show, the screen ends at once with no link, before any timeout is
        // posted.
        if (file == null) {
            finishSplash();
            return;
        }

        // The old image fades out, the new file is set when that ends, and then it fades in. The
        // click listener and timeout below are set up right away, not after the animation.
        if (animate) {
            Animation anim_out_image = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            final Animation anim_in_image =  AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

            anim_out_image.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    imageView.setImageFile(file);
                    anim_in_image.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {}
                    });
                    imageView.startAnimation(anim_in_image);
                }
            });

            imageView.startAnimation(anim_out_image);

        } else {
            imageView.setImageFile(file);
        }

        imageView.setStripeScale(false);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (handler != null) {
                    skip();
                }
            }
        });

        // close the splash automatically after five seconds
        handler.postDelayed(timeoutTask, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            finishSplash();
        }
    }

    protected void skip() {
        finishSplash();
    }

    protected void finishSplash() {
        finishWithLink(null);
    }

    /**
     * Removing the timeout first keeps it from finishing the screen again later. The exit
     * transition is set after finish() so the slide-down replaces the default closing animation.
     */
    protected void finishWithLink(String link) {
        handler.removeCallbacks(timeoutTask);
        handler = null;

        Intent data = new Intent();

        data.putExtra("status", 7);
        if (link != null) {
            data.putExtra("egcfLink", link);
        }

        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(0, R.anim.slide_middle_to_bottom);
    }

    private final Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            finishSplash();
        }
    };

}
