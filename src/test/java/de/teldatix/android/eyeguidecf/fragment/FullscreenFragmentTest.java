/*
 * Shows that the scanner link is refused with a toast outside kiosk mode. It then turns on kiosk
 * mode through the config link, restarts the main screen and opens the scanner, feeding it one
 * camera frame that holds a QR code for a product link and expecting the product details.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.teldatix.android.eyeguidecf.ServicePages.left;
import static de.teldatix.android.eyeguidecf.ServicePages.tap;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.ServicePages;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.exhibitor.details.ProductDetailsFragment;

/** Job 35: the code scanner opens only in kiosk mode, and a scanned link opens its page. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenFragmentTest {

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
	public void codeScannerOnlyInKioskModeOpensTheScannedLink() throws Exception {
		EgcfFragmentActivity activity = ServicePages.open(app);
		tap(activity, "egcf://dbscan");
		// Outside kiosk mode the web page stays in the left pane.
		assertEquals(activity.getString(R.string.not_supported_feature_text), ShadowToast.getTextOfLatestToast());
		assertTrue(left(activity) instanceof WebFragment);

		// the kiosk's config link, then the main screen that the app restarts with
		Robolectric.buildActivity(EgcfFragmentActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("egcf://config?kioskTimeout=600"))).setup();
		// A fresh activity stands for the restarted main screen, and the earlier activity
		// reference is dropped.
		activity = Robolectric.buildActivity(EgcfFragmentActivity.class).setup().get();
		AppRun.settle(1500);
		activity.handleUri(Uri.parse("egcf://dbscan"));
		AppRun.settle(1500);
		FullscreenFragment scanner = (FullscreenFragment) left(activity);
		int size = 240;
		BitMatrix code = new QRCodeWriter().encode("egcf://products?id=PR1", BarcodeFormat.QR_CODE, size, size);
		// A YUV 4:2:0 preview frame is size*size luminance bytes followed by half as many chroma
		// bytes, so 240*240*3/2 = 86400 bytes.
		byte[] frame = new byte[size * size * 3 / 2];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Only the luminance plane is filled: dark modules become 0 and light modules 255,
				// and the chroma bytes stay zero.
				frame[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// The preview size is set on the camera passed along, so that it matches the frame's
		// dimensions.
		parameters.setPreviewSize(size, size);
		camera.setParameters(parameters);
		scanner.onPreviewFrame(frame, camera);
		AppRun.settle(2000);
		assertTrue(String.valueOf(left(activity)), left(activity) instanceof ProductDetailsFragment);
	}
}
