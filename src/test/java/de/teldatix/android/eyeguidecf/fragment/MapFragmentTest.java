package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabWidget;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.adapters.CursorWheelAdapter;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;
import de.teldatix.android.eyeguidemap.lib.map.GeoPolygon;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The hall plan as users reach it from the start: tiles, halls, POIs, stand links, favourites, legend. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;

	@Before
	public void startServer() throws Exception {
		// Each test gets a fresh app rooted in its own temporary folder, so no files carry over
		// from one test to the next.
		app = new AppRun(folder.getRoot());
	}

	@After
	public void stopServer() {
		app.stop();
	}

	static Fragment left(EgcfFragmentActivity activity) {
		// The main pane's fragment is replaced on every navigation, so the helpers look it up
		// again on each call instead of keeping a reference.
		return activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
	}

	static TouchImageView map(EgcfFragmentActivity activity) {
		return AppRun.find(left(activity).getView(), TouchImageView.class);
	}

	static List<String> marked(EgcfFragmentActivity activity) {
		List<String> names = new ArrayList<>();
		for (GeoPolygon p : map(activity).getMarkedAreas()) {
			names.add(p.getName());
		}
		return names;
	}

	static Menu menu(EgcfFragmentActivity activity) {
		return ((Toolbar) activity.findViewById(R.id.left_toolbar)).getMenu();
	}

	/** Taps the map where the given point of the map image is shown. */
	static void tap(EgcfFragmentActivity activity, float x, float y) throws Exception {
		TouchImageView view = map(activity);
		float[] pt = {x, y};
		// Tap positions are given in map-image coordinates. The image matrix maps them onto the
		// screen, so a tap lands on the same spot of the plan whatever the zoom or offset.
		view.getImageMatrix().mapPoints(pt);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt[0], pt[1], 0));
		// The up event comes 50 ms after the down event at the same point, so it reads as a tap,
		// not a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt[0], pt[1], 0));
		// Advancing the main looper by 500 ms runs the tap handling that is posted with a delay,
		// before the app is left to settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AppRun.settle(2000);
	}

	/** Turns a wheel of the location dialog to the given label, as a user's scroll does. */
	static void turn(Dialog dialog, int wheelId, String label) throws Exception {
		WheelView wheel = (WheelView) dialog.findViewById(wheelId);
		// The item is found by its label, so the test does not depend on the order of the wheel's
		// items. Setting the item alone notifies nobody, so the dialog's scroll listener is then
		// called as it would be at the end of a real scroll.
		wheel.setCurrentItem(((CursorWheelAdapter) wheel.getViewAdapter()).indexOfItem(label));
		((OnWheelScrollListener) dialog).onScrollingFinished(wheel);
		AppRun.settle(1500);
	}

	@Test
	public void hallPlanShowsTilesHallsStandsPoisFavouritesAndLegend() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
		AppRun.settle(3000);

		// the site plan: its tiles load and are drawn, the other maps are offered as levels
		assertEquals("0", ((BaseFragment) left(activity)).uri.getQueryParameter("id"));
		TouchImageView view = map(activity);
		// The first draw may only request the tiles.
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		AppRun.settle(1500);
		Canvas canvas = new Canvas(shown);
		// After the wait, a second draw onto a fresh canvas records only what is drawn once the
		// tiles have had time to load.
		view.draw(canvas);
		String drawn = shadowOf(canvas).getDescription();
		// The site plan is two 1024 x 1024 tiles side by side, at x = 0 and x = 1024.
		assertTrue(drawn, drawn.contains("Bitmap (1024 x 1024) at (0,0)") && drawn.contains("Bitmap (1024 x 1024) at (1024,0)"));

		assertEquals(2, ((ListView) left(activity).getView().findViewById(R.id.layer_list)).getAdapter().getCount());
		assertTrue(menu(activity).findItem(R.id.default_menu_map_show_legend).isVisible());
		// No favourite is saved yet, so the favourites item stays hidden.
		assertFalse(menu(activity).findItem(R.id.default_menu_map_show_favourites).isVisible());

		// a tap on hall 1 opens its map; its toilets are marked when checked in the POI list
		tap(activity, 500, 350);
		// Image point (500, 350) lies inside hall 1 on the site plan.
		assertEquals("1", ((BaseFragment) left(activity)).uri.getQueryParameter("id"));
		ListView pois = (ListView) left(activity).getView().findViewById(R.id.poi_list);
		assertEquals(1, pois.getAdapter().getCount());
		// A fresh row is built from the adapter and clicked, just as a tap on the first POI would
		// do.
		pois.getAdapter().getView(0, null, pois).performClick();
		assertEquals("[M14]", marked(activity).toString());

		// a stand link opens the stand's hall with the stand marked
		activity.handleUri(Uri.parse("egcf://hall?stand_id=S5&title=C05"));
		// A stand link names no map id, yet hall 2 is opened because it holds stand S5.
		AppRun.settle(3000);
		assertEquals("2", map(activity).getCurrentMapId());
		assertEquals("[M22]", marked(activity).toString());
		// a later link to the same hall without a stand marks no stand
		activity.handleUri(Uri.parse("egcf://hall?id=2&title=Hall%202"));
		AppRun.settle(3000);
		// Only the absence of M22 is checked, since other marks may remain.
		assertFalse(marked(activity).contains("M22"));

		// a favourite exhibitor's stand is marked on the favourites map
		SyncManager.getInstance().saveState("F3", Exhibitor.class, "Cyan Software Ltd");
		// The favourite is saved before hall 1 is opened, so the newly opened map offers the
		// favourites item.
		activity.handleUri(Uri.parse("egcf://hall?id=1&title=Hall%201"));
		AppRun.settle(3000);
		assertTrue(menu(activity).findItem(R.id.default_menu_map_show_favourites).isVisible());
		menu(activity).performIdentifierAction(R.id.default_menu_map_show_favourites, 0);
		AppRun.settle(3000);
		assertTrue(marked(activity).contains("M13"));

		// the legend opens from the site plan
		activity.handleUri(Uri.parse("egcf://hall?id=0&title=Hall%20plan"));
		AppRun.settle(3000);
		menu(activity).performIdentifierAction(R.id.default_menu_map_show_legend, 0);
		AppRun.settle(3000);
		WebView page = AppRun.find(left(activity).getView(), WebView.class);
		// The legend comes from the local web pack, not from a remote page.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/web/1/en/legende.html"));
	}

}
