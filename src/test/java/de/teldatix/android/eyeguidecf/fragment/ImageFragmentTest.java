/*
 * Opens the image link, lays the fragment's view out as a 300x400 pane and fires a global layout
 * pass, then checks the size of the bitmap placed in the image view.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static de.teldatix.android.eyeguidecf.ServicePages.left;
import static de.teldatix.android.eyeguidecf.ServicePages.tap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.ServicePages;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Job 48: the image link shows the placeholder picture of the pics pack, scaled to cover the pane. */
@RunWith(RobolectricTestRunner.class)
public class ImageFragmentTest {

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
	public void imageLinkShowsThePicture() throws Exception {
		EgcfFragmentActivity activity = ServicePages.open(app);
		tap(activity, "egcf://image?title=Hall%20overview");
		ImageFragment image = (ImageFragment) left(activity);
		image.getView().layout(0, 0, 300, 400);
		// The manual layout and the global layout dispatch give the fragment the pane size that
		// the scaling is checked against.
		image.getView().getViewTreeObserver().dispatchOnGlobalLayout();
		ImageView view = (ImageView) image.getView().findViewById(R.id.fragment_image_imageview);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// the 96x64 placeholder covers 300x400: scaled by 400/64
		assertEquals(600, shown.getWidth());
		assertEquals(400, shown.getHeight());
	}
}
