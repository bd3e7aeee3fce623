/*
 * Checks two things after startup with the beacon preference and Bluetooth both turned on: no
 * service has been started, and the settings page hides its beacon row. The preference is written
 * before AppRun.start so the app can read it during startup. The settings page is then opened
 * through handleUri, the same route a link takes.
 */
package de.teldatix.android.eyeguidecf.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.teldatix.android.eyeguidecf.ServicePages.left;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Job 41: beacons are off in this build (no BLE service): with beacons and Bluetooth on, no scan starts and the settings offer no beacon switch. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScannerTest {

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
	public void noBeaconScanStartsAndSettingsOfferNoSwitch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The preference file name is the package-name string plus "_prefs". commit writes
		// synchronously, so the value is stored before the activity starts.
		context.getSharedPreferences(context.getString(R.string.app_package_name) + "_prefs", Context.MODE_PRIVATE)
				.edit().putBoolean("bleServiceEnabled", true).commit();
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The shadow adapter reports Bluetooth as on, so isBluetoothEnabled below is true. The
		// test then shows that this alone starts no service.
		shadowOf(adapter).setEnabled(true);
		EgcfFragmentActivity activity = app.start(null);
		assertTrue(EyeGuideCFApp.getInstance().isBluetoothEnabled());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		activity.handleUri(Uri.parse("egcf://settings"));
		AppRun.settle(1500);
		assertEquals(View.GONE, left(activity).getView().findViewById(R.id.page_settings_common_beacon_row).getVisibility());
	}
}
