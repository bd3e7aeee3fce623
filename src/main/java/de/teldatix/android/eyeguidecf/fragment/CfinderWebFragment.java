package de.teldatix.android.eyeguidecf.fragment;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ListView;

import com.vdrk.rokatech.R;

public class CfinderWebFragment extends MapFragment {

    @Override
    public void showSplash() {
        // The finder dialog opens only when the "showcfinder" query parameter is present and
        // non-empty; otherwise nothing is shown.
        if (!TextUtils.isEmpty(uri.getQueryParameter("showcfinder"))) {
            showScreen(16);
        }
    }

    /**
     * Dialog 16 is the finder: the facility types of this map (toilets...) from the map's POI
     * list; checking one marks its places on the map as the list beside the map does.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        if (id == 16) {
            // Needs the fragment view to exist already. The dialog reuses the adapter instance of
            // the on-screen POI list, so both show the same rows and the same checked state.
            ListView poiList = (ListView) getView().findViewById(R.id.poi_list);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setAdapter(poiList.getAdapter(), null)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Every other dialog id is handled by the base class.
        return super.onCreateDialog(id);
    }
}
