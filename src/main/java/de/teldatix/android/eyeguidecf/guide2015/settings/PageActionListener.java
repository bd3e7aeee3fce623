/*
 * Callback through which a settings page reports a numbered action.
 */
package de.teldatix.android.eyeguidecf.guide2015.settings;

import android.view.View;

interface PageActionListener {
    void onPageAction(View pageView, int actionId);
}
