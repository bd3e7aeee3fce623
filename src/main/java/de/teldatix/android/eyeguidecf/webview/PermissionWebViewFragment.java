/*
 * Reports the app's location, beacon, bluetooth and push states to the loaded web page by calling
 * its setPermission function. It first runs when the page reports ready and again on each resume
 * after that, so the page sees changes made while the app was in the background. Nothing is sent
 * while no beacon configuration exists.
 */
package de.teldatix.android.eyeguidecf.webview;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.webkit.WebView;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.fragment.WebFragment;

import java.util.Locale;

public class PermissionWebViewFragment extends WebFragment {

    /**
     * Stays false until the page first reports ready, so onResume never calls into a page that has
     * not loaded.
     */
    private boolean permissionsInjected = false;

    @Override
    public void onResume() {
        super.onResume();

        // Once set, the flag is never reset, so each later resume sends the states again.
        if (permissionsInjected) {
            injectPermissions(webView);
        }
    }

    @Override
    protected void onPageReady(WebView webView) {
        super.onPageReady(webView);

        permissionsInjected = true;
        injectPermissions(webView);
    }

    private void injectPermissions(WebView webView) {
        // Each call passes 1 for granted or enabled and 0 otherwise; Locale.ROOT keeps the number
        // in ASCII digits whatever the device locale.
        if (EyeGuideCFApp.getInstance().getBeaconConfig() != null) {
            webView.loadUrl(String.format(Locale.ROOT, "javascript:setPermission('location', %d);",
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ? 1 : 0));

            webView.loadUrl(String.format(Locale.ROOT, "javascript:setPermission('ibeacon', %d);",
                    EyeGuideCFApp.getInstance().getBooleanPref("bleServiceEnabled", false) ? 1 : 0));

            // Devices without a bluetooth adapter send no bluetooth value at all instead of 0.
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            if (bluetooth != null) {
                webView.loadUrl(String.format(Locale.ROOT, "javascript:setPermission('bluetooth', %d);",
                        bluetooth.isEnabled() ? 1 : 0));
            }

            webView.loadUrl(String.format(Locale.ROOT, "javascript:setPermission('push', %d);",
                    AppSettings.isPushNotificationsEnabled() ? 1 : 0));
        }
    }
}
