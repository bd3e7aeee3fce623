/*
 * Callbacks through which a controller reports its filter mode, new data and errors to the screen
 * showing it.
 */
package de.teldatix.android.eyeguidecf.guide2015.listing;

import de.teldatix.android.eyeguidecf.fragment.BaseFragment;

public interface ControllerListener {

    void onModeChanged(GuideController.FilterMode mode);

    void onDataChanged();

    BaseFragment.DialogRequester getSettings();

    void onError(Exception ex);
}
