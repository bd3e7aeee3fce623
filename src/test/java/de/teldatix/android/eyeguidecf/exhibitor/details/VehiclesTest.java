/*
 * Opens the vehicles list, checks its only entry and that its row shows a loaded picture, then
 * opens the entry and checks the company, web link and stand in the product details.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.vdrk.rokatech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: vehicles, list (with pictures) and details. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest extends EntityPageRun {

	@Test
	public void vehiclesListWithPicturesAndDetails() throws Exception {
		open("egcf://vehicles?title=Vehicles");
		assertArrayEquals(new String[]{"E-Van 300"}, names());
		// The row for the single vehicle is read as list child 1, and its logo view must be
		// visible and hold a drawable, which proves the picture loaded.
		ImageView picture = (ImageView) listView().getChildAt(1).findViewById(R.id.list_item_product_logo);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertNotNull(picture.getDrawable());

		click("E-Van 300");
		View detail = shown(R.id.product_details_webbt);
		assertTrue(left() instanceof ProductDetailsFragment);
		assertEquals("Beta Motors AG", text(detail, R.id.product_details_companybt));
		assertEquals("http://beta.example/van", text(detail, R.id.product_details_webbt));
		assertEquals("1/A12", text(detail, R.id.details_stand_location_bt));
	}
}
