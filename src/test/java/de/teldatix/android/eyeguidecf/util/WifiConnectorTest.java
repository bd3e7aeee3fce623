package de.teldatix.android.eyeguidecf.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static de.teldatix.android.eyeguidecf.ServicePages.tap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.ServicePages;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Job 45: a Wi-Fi link joins the network; the hotspot portal, a fixed outside host, is not reached offline. */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;

	@Before
	public void startServer() throws Exception {
		app = new AppRun(folder.getRoot());
	}

	@After
	public void stopServer() {
		app.stop();
	}

	@Test
	public void wifiLinkJoinsTheNetworkAndTriesThePortal() throws Exception {
		EgcfFragmentActivity activity = ServicePages.open(app);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		tap(activity, "egcf://guest:fair2030@wifi/FairGuest?login=m3connect");
		AppRun.settle(6000);
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"FairGuest\"", joined.SSID);
		assertEquals("\"fair2030\"", joined.preSharedKey);
		assertEquals(activity.getString(R.string.connected_to_wifi_failure), ShadowToast.getTextOfLatestToast());
	}
}
