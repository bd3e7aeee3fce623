/*
 * Drives the app under Robolectric through indoor routing on the hall plan. The test opens hall 2,
 * taps stand C05 and its card to make it the destination, and enters hall 1 stand A10 as the start
 * in a dialog. It then checks the stops and distance held by the NavigationManager singleton, and
 * steps through the route with the next button until it reaches hall 2. Last, it cancels the route
 * and uses the location menu to show a position without a route. Each run builds its own AppRun on
 * a temporary folder in the before step and stops it in the after step.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.data.query.routing.RouteStop;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager;

import java.util.ArrayList;
import java.util.List;

/** Indoor routing on the hall plan: a route from stand A10 to C05 across both halls, and "where am I". */
@RunWith(RobolectricTestRunner.class)
public class MapRoutingTest {

	/**
	 * JUnit gives every test method a fresh folder and deletes it afterwards, so AppRun's files
	 * never leak from one run into the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;

	@Before
	public void startServer() throws Exception {
		// A new AppRun is rooted in that folder for each test, and every later step reaches the
		// app through it.
		app = new AppRun(folder.getRoot());
	}

	@After
	public void stopServer() {
		// This pairs with the before step; it runs after each test even when an assert fails.
		app.stop();
	}

	@Test
	public void routeLeadsFromStandA10ToC05AcrossBothHalls() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		activity.handleUri(Uri.parse("egcf://hall?id=2&title=Hall%202"));
		// The plan has to be loaded before the tap below, because the tap uses fixed plan
		// coordinates that only hit stand C05 once hall 2 is drawn.
		AppRun.settle(3000);

		// the destination: a tap on stand C05 shows it, a tap on its card asks where one is
		MapFragmentTest.tap(activity, 900, 250);
		((ViewGroup) MapFragmentTest.left(activity).getView().findViewById(R.id.fragment_hall_plan_entity_slide)).getChildAt(0).performClick();
		// This gives the card's click time to bring up the start-picker dialog, which the next
		// line reads as the latest dialog.
		AppRun.settle(1500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The hall wheel is set before the stand wheel, since stand A10 is looked up within hall
		// 1.
		MapFragmentTest.turn(dialog, R.id.hall, "1");
		MapFragmentTest.turn(dialog, R.id.stand, "A10");
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button starts the route calculation, and the NavigationManager asserts
		// below read its result after this wait.
		AppRun.settle(4000);

		// Each stop becomes "nodeId@mapId", so a single string compare checks the order and the
		// hall of every stop; for example, N8@2 is the first stop in hall 2.
		List<String> stops = new ArrayList<>();
		for (RouteStop stop : NavigationManager.getInstance().getRoutes()) {
			stops.add(stop.getNode().getId() + "@" + stop.getNode().getMapId());
		}
		assertEquals("[dijkstraManualId.Node.S1@1, N1@1, N4@1, N5@1, N8@2, N9@2, N7@2, dijkstraManualId.Node.S5@2]", stops.toString());
		// With a delta of 0.1, any distance from 877.3 to 877.5 passes.
		assertEquals(877.4, NavigationManager.getInstance().getDistance(), 0.1);

		// the route starts in hall 1; stepping on crosses into hall 2 and reaches C05
		assertEquals("1", MapFragmentTest.map(activity).getCurrentMapId());
		String start = ((TextView) MapFragmentTest.left(activity).getView().findViewById(R.id.fragment_hall_plan_navigation_title)).getText().toString();
		// The title text is passed as the assert message, so a failure prints what was shown; it
		// must name the start stand and the approximate total.
		assertTrue(start, start.contains("A10") && start.contains("~875"));
		// Six taps on next take the route from its first step to the last one, which the title
		// below reports as 7/7, and the waits let each map change finish.
		for (int i = 0; i < 6; i++) {
			MapFragmentTest.left(activity).getView().findViewById(R.id.fragment_hall_plan_navigation_button_next).performClick();
			AppRun.settle(2000);
		}
		assertEquals("2", MapFragmentTest.map(activity).getCurrentMapId());
		String last = ((TextView) MapFragmentTest.left(activity).getView().findViewById(R.id.fragment_hall_plan_navigation_title)).getText().toString();
		// The quantity 43 both selects the plural form and fills its placeholder, so the text
		// matches the app's wording for any locale.
		assertTrue(last, last.endsWith("7/7: " + activity.getString(R.string.goal_reached, activity.getResources().getQuantityString(R.plurals.in_x_meter, 43, 43))));

		// where am I: after the route is closed, stand B12 is picked and its hall shows the position
		MapFragmentTest.left(activity).getView().findViewById(R.id.fragment_hall_plan_navigation_button_cancel).performClick();
		// The location menu item is fired through the menu itself, as a tap on it would.
		MapFragmentTest.menu(activity).performIdentifierAction(R.id.default_menu_location, 0);
		AppRun.settle(1500);
		dialog = ShadowDialog.getLatestDialog();
		MapFragmentTest.turn(dialog, R.id.hall, "1");
		MapFragmentTest.turn(dialog, R.id.stand, "B12");
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(3000);
		// The cancel step has emptied the route list, yet a current route still exists and holds
		// the picked stand's node S3.
		assertFalse(NavigationManager.getInstance().hasRoutes());
		assertEquals("S3", NavigationManager.getInstance().getCurrentRoute().getStop().getId());
		assertEquals("1", MapFragmentTest.map(activity).getCurrentMapId());
		assertTrue(MapFragmentTest.map(activity).isShowLocationOnMap());
	}
}
