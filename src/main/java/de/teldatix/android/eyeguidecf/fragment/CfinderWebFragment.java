package de.teldatix.android.eyeguidecf.fragment;

import android.text.TextUtils;

public class CfinderWebFragment extends MapFragment {

    @Override
    protected void applyExtraParams() {
        if (!TextUtils.isEmpty(uri.getQueryParameter("showcfinder"))) {
            showScreen(16);
        }
    }
}
