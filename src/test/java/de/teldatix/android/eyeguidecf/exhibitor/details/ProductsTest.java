/*
 * Checks the product list and a theme-filtered list, then shows that clicking a locked innovation
 * raises the not-unlocked dialog and leaves the list in place, while an ordinary product opens its
 * details. Finally it pages down from a product on the theme page and expects a new dialog while
 * the details stay put.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.vdrk.rokatech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.guide2015.entitylist.EntityListFragment;

/** Job 14: products and innovations, lists and details; a locked innovation shows the not-unlocked dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest extends EntityPageRun {

	@Test
	public void productsListOpenDetailsAndLockedInnovationsShowTheDialog() throws Exception {
		open("egcf://products?title=Products");
		// the locked innovation is listed under its subtitle
		assertArrayEquals(new String[]{"Gripper X", "Innovation: vibration sensor", "Plan 7"}, names());
		// The theme filter T2 drops Plan 7 and keeps the two automation entries.
		open("egcf://themes_products?id=T2&title=Automation%20innovations");
		assertArrayEquals(new String[]{"Gripper X", "Innovation: vibration sensor"}, names());

		click("Innovation: vibration sensor");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertEquals(activity.getString(R.string.ig_not_unlocked), text(dialog.getWindow().getDecorView(), android.R.id.message));
		// The left pane still holds the list, so the locked entry opened no details.
		assertTrue(left() instanceof EntityListFragment);
		// The first dialog is dismissed but kept as a reference, because the paging check below
		// compares against it to prove that a second dialog appeared.
		dialog.dismiss();

		click("Gripper X");
		View detail = shown(R.id.product_details_webbt);
		assertTrue(left() instanceof ProductDetailsFragment);
		assertEquals("Alpha Robotics GmbH", text(detail, R.id.product_details_companybt));
		assertEquals("http://alpha.example/x", text(detail, R.id.product_details_webbt));
		assertEquals("1/A10", text(detail, R.id.details_stand_location_bt));
		assertTrue(webData(detail, R.id.product_details_productinfo).contains("Grips fragile parts."));

		// on the theme page the locked innovation follows Gripper X: paging down to it shows the dialog too
		open("egcf://themes?id=T2&title=Automation");
		click("Gripper X");
		left().onOptionsItemSelected(new RoboMenuItem(R.id.default_menu_paging_down));
		AppRun.settle(1000);
		assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		// The details still name Alpha Robotics GmbH, so paging down left Gripper X on screen.
		assertEquals("Alpha Robotics GmbH", text(left().getView(), R.id.product_details_companybt));
	}
}
