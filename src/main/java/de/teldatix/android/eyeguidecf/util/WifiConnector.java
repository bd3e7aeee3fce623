/*
 * Connects the device to a named WiFi network on a background AsyncTask and, for one connect mode,
 * then registers a free tariff on a captive web portal. connect shows the connecting dialog and
 * starts the task. doInBackground reuses or adds a saved network configuration and switches to it.
 * It then polls until WiFi reports connected, and on API 21+ briefly binds the process to a WiFi
 * network for the two portal POSTs. The task's single result is null, the portal's response text,
 * or an Exception; onPostExecute dismisses the dialog and maps an Exception to the failure toast
 * and anything else to success.
 */
package de.teldatix.android.eyeguidecf.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.BaseActivity;
import de.teldatix.android.eyeguidecf.fragment.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiConnector {

    public static void connect(String ssid, String key, String wifiConnectMode, BaseFragment fragment) {

        // The dialog stays up until onPostExecute calls requestDismiss on the same fragment, if
        // that fragment is still reachable.
        fragment.showScreen(BaseActivity.DIALOG_CONNECTING_WIFI);

        WifiConnectTask connectTask = new WifiConnectTask(fragment);
        // Argument order must match doInBackground, which reads args[0] as the mode, args[1] as
        // the SSID and args[2] as the key.
        connectTask.execute(wifiConnectMode, ssid, key);
    }

    private static boolean isWifiConnected(ConnectivityManager connman) {
        NetworkInfo netInfo = connman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // If netInfo is null the logging call throws, the empty catch swallows it, and the null
        // check on the return still yields false.
        try {
            AppLog.log("WiFi state: " + netInfo.getDetailedState().toString());
        } catch (Exception e) {
        }
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * The result type is Object so one value can carry null, the portal response String, or the
     * Exception that ended the attempt.
     */
    private static class WifiConnectTask extends AsyncTask<Object, Void, Object> {
        /**
         * Held weakly so a pending task does not keep the fragment alive; onPostExecute must cope
         * with a cleared reference.
         */
        private WeakReference<BaseFragment> hostRef;
        WifiManager wifiManager;
        ConnectivityManager connectivityManager;

        /**
         * Unquoted SSID, kept for the analytics call in onPostExecute.
         */
        String ssid;

        public WifiConnectTask(BaseFragment host) {
            hostRef = new WeakReference<>(host);

            wifiManager = (WifiManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) EyeGuideCFApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object... args) {
            String mode = (String) args[0];
            this.ssid = (String) args[1];
            // WifiConfiguration.SSID holds the name in double quotes, so the quoted form is used
            // both for the lookup and for a new config; MyNet becomes "MyNet" with the quotes.
            String ssid = "\"" + this.ssid + "\"";
            String key = (String) args[2];

            wifiManager.setWifiEnabled(true);
            int netId = -1;
            try {
                AppLog.log("connecting with: \"" + this.ssid + "\"");

                // Takes the first saved configuration with the same quoted SSID; when one is
                // found, its stored credentials are used and the passed key is ignored.
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                if (list != null) {
                    for (WifiConfiguration i : list) {
                        if (ssid.equals(i.SSID)) {
                            AppLog.log("found existing: " + i.networkId);
                            netId = i.networkId;
                            break;
                        }
                    }
                }

                // New networks use WPA-PSK when a key is given and no key management otherwise;
                // the key is quoted because WifiConfiguration reads a quoted preSharedKey as an
                // ASCII passphrase.
                if (netId == -1) {

                    WifiConfiguration wifiConfig = new WifiConfiguration();
                    wifiConfig.SSID = ssid;

                    if (!TextUtils.isEmpty(key)) {
                        wifiConfig.preSharedKey = "\"" + key + "\"";
                    }

                    wifiConfig.status = WifiConfiguration.Status.ENABLED;
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    if (!TextUtils.isEmpty(key)) {
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    } else {
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    }

                    // addNetwork returns -1 on failure, and that value is still passed to
                    // enableNetwork below.
                    netId = wifiManager.addNetwork(wifiConfig);
                }

                // Drops the current association, waits one second, then enables netId with
                // disableOthers set. Any exception here is only logged, so the task still goes on
                // to poll the connection.
                wifiManager.disconnect();
                Thread.sleep(1000);
                wifiManager.enableNetwork(netId, true);

            } catch (Exception e) {
                AppLog.logError(e);
            }
            boolean connected;

            // Portal registration runs only when mode equals the one literal checked here; a null
            // mode skips it.
            boolean needsHttp = mode != null && mode.equals("m3connect");
            try {
                int tries = 0;
                do {
                    connected = isWifiConnected(connectivityManager);
                    // The loop waits while disconnected, also while the device is still associating
                    // with netId. It stops after at most 30 polls of 250 ms, about 7.5 seconds.
                    if (!connected && tries < 30) {
                        Thread.sleep(250);
                        tries++;
                        continue;
                    }
                    break;
                } while (true);
                // The loop ends either connected or with tries at 30; one last check decides
                // between a timeout and going on. The exception is returned rather than thrown, so
                // onPostExecute reports it.
                if (tries >= 30 && !isWifiConnected(connectivityManager)) {
                    return new RuntimeException("timeout waiting for WiFi connection");
                }

                AppLog.log("proceeding with network " + wifiManager.getConnectionInfo().getNetworkId());

                if (needsHttp) {
                    Thread.sleep(250);
                    // Below API 21 there is no NetworkRequest API, so the portal is called over
                    // whatever route the system picks.
                    if (Build.VERSION.SDK_INT < 21) {
                        return registerFreeTariff();

                    } else {
                        // bind the process to the WiFi network so the portal requests go through it
                        final Object lock = new Object();
                        // Guarded by lock; once the finally block sets it, a late onAvailable no
                        // longer binds the process or unregisters itself.
                        final boolean[] finished = new boolean[1];
                        NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                        // onAvailable binds and unregisters only while finished is false, and in
                        // every case wakes the waiting task.
                        final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                AppLog.log("network available");
                                synchronized (lock) {
                                    if (!finished[0]) {
                                        // API 23 and later use bindProcessToNetwork; older
                                        // releases use the static setProcessDefaultNetwork. Both
                                        // route the process's new sockets over the given network.
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            connectivityManager.bindProcessToNetwork(network);

                                        } else {
                                            ConnectivityManager.setProcessDefaultNetwork(network);
                                        }
                                        connectivityManager.unregisterNetworkCallback(this);
                                    }

                                    AppLog.log("stopping wait");
                                    lock.notifyAll();
                                }
                            }
                        };
                        connectivityManager.requestNetwork(builder.build(), callback);
                        AppLog.log("starting wait");
                        synchronized (lock) {
                            // Waits at most 2 seconds; registerFreeTariff runs afterwards whether
                            // or not a network was bound in time.
                            lock.wait(TimeUnit.SECONDS.toMillis(2));
                        }
                        AppLog.log("wait finished");

                        // The finally runs after success or exception: it marks finished, drops
                        // the callback and clears the process binding so later traffic uses the
                        // default network.
                        try {
                            return registerFreeTariff();

                        } finally {
                            synchronized (lock) {
                                finished[0] = true;
                            }
                            // The callback may already have unregistered itself in onAvailable, in
                            // which case this call throws IllegalArgumentException.
                            try {
                                connectivityManager.unregisterNetworkCallback(callback);
                            } catch (IllegalArgumentException e) {
                            }
                            if (Build.VERSION.SDK_INT >= 23) {
                                connectivityManager.bindProcessToNetwork(null);

                            } else {
                                ConnectivityManager.setProcessDefaultNetwork(null);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Exceptions from the wait and from registerFreeTariff, including checked ones
                // passed through rethrow, become the task result.
                return e;
            }

            return null;
        }

        /**
         * Creates a portal session that lists tariffs, picks the first tariff marked is_free, and
         * registers it for that session with terms accepted. Returns the register response body;
         * any failure, including JSON and I/O errors, leaves through rethrow.
         */
        String registerFreeTariff() {
            try {
                StringBuffer loginResponse = new StringBuffer();
                int responseCode = HttpHelper.postText("https://portal.m3connect.de/api/v1/create-session/",
                        "authorization=api_key%3DYOUR_API_KEY&with-tariffs=1", null, loginResponse);
                if (responseCode != 200) {
                    AppLog.log("response: " + loginResponse.toString());
                    throw new RuntimeException("unexpected response from server: " + responseCode);
                }

                String serverResponse = loginResponse.toString();
                JSONObject loginObject = new JSONObject(serverResponse);
                // get returns a Boolean for a JSON true, so equals(true) holds only then; a
                // missing ok key makes get throw a JSONException.
                if (!loginObject.get("ok").equals(true)) {
                    AppLog.log("response: " + serverResponse);
                    throw new RuntimeException("unexpected response from server");
                }

                JSONArray tariffs = loginObject.getJSONArray("tariffs");
                Integer tariffId = null;
                // Takes the first entry with is_free true; getBoolean throws if an entry has no
                // is_free key.
                for (int i = 0; i < tariffs.length(); i++) {
                    JSONObject tariff = tariffs.getJSONObject(i);
                    if (tariff.getBoolean("is_free")) {
                        tariffId = (Integer) tariff.get("id");
                        break;
                    }
                }

                if (tariffId == null) {
                    AppLog.log("response: " + serverResponse);
                    throw new RuntimeException("no free tariff found");
                }

                StringBuffer registerResponse = new StringBuffer();
                // The form body carries the session value from the first response and the chosen
                // tariff id.
                String registerRequest = "authorization=session%3D" + loginObject.get("session") + "&tariff=" + tariffId + "&registration_type=terms-only&registration[terms]=1";
                responseCode = HttpHelper.postText("https://portal.m3connect.de/api/v1/register/free/", registerRequest, null, registerResponse);
                if (responseCode != 200) {
                    AppLog.log("serverResponse: " + serverResponse);
                    AppLog.log("request: tariff=" + tariffId);
                    AppLog.log("response: " + registerResponse.toString());
                    throw new RuntimeException("unexpected response from server: " + responseCode);
                }
                return registerResponse.toString();

            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The dialog is dismissed before the result is examined, so it closes on both success
            // and failure.
            BaseFragment fragment = hostRef.get();
            if (fragment != null) {
                fragment.requestDismiss();
            }
            // Only an Exception counts as failure; null and the response String both count as
            // success.
            if (result instanceof Exception) {
                AnalyticsTracker.getInstance().trackWifiConnect(ssid, false);
                if (fragment != null && fragment.getContext() != null) {
                    Toast.makeText(fragment.getContext(), R.string.connected_to_wifi_failure, Toast.LENGTH_SHORT).show();
                }
                AppLog.logError(WifiConnectTask.class, (Exception) result);

            } else {
                AnalyticsTracker.getInstance().trackWifiConnect(ssid, true);
                if (fragment != null && fragment.getContext() != null) {
                    Toast.makeText(fragment.getContext(), R.string.connected_to_wifi_success, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * The cast to the inferred type parameter is unchecked and erased, so the original
         * Throwable, checked or not, propagates unchanged while callers write throw rethrow(t) to
         * satisfy the compiler.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
