/*
 * Shows the current interstitial ad from AdManager in place of a splash image, reusing the whole
 * timing and finishing flow of SplashActivity. A tap on the image records a click and returns the
 * destination link, while every way of ending moves AdManager on to the next interstitial.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.content.AdManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

import java.io.File;

public class InterstitialActivity extends SplashActivity {

    private String contentId;
    private String link;

    @Override
    protected void loadFromIntent() {
        contentId = AdManager.getInstance().getInterstitialName();
        File file =  AdManager.getInstance().interstitialFile(contentId);
        link = AdManager.getInstance().getInterstitialDestination();

        // The close button appears only when there is a destination, so the user can dismiss the
        // ad without following the link.
        if (!TextUtils.isEmpty(link)) {
            ImageView closeView = (ImageView)findViewById(R.id.splash_close_view);

            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (handler != null) {
                        finishSplash();
                    }
                }
            });
        }

        AnalyticsTracker.getInstance().trackInterstitialView(contentId);

        showImage(file, false);
    }

    @Override
    protected void skip() {

        if (!TextUtils.isEmpty(link)) {
            AnalyticsTracker.getInstance().trackInterstitialClick(contentId);
        }

        finishWithLink(link);
    }

    @Override
    protected void finishWithLink(String link) {
        super.finishWithLink(link);
        AdManager.getInstance().advanceInterstitial();
    }
}
