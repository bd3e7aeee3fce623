package de.teldatix.android.eyeguidecf.fragment;

import android.text.TextUtils;

public class CfinderWebFragment extends MapFragment {

    @Override
    public void showSplash() {
        if (!TextUtils.isEmpty(uri.getQueryParameter("showcfinder"))) {
            showScreen(16);
        }
    }
}
