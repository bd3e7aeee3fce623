/*
 * Checks favourites end to end. The star helper opens detail screens and taps their star a given
 * number of times. The favourites helper opens the favourites tab and a list of one type, polling
 * until the list has its adapter. names renders each favourite as name and SyncManager state. The
 * test then reorders products in edit mode and opens the list again to see that the order was
 * kept.
 */
package de.teldatix.android.eyeguidecf.guide2015.entitylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.ListAdapter;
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
import de.teldatix.android.eyeguidecf.guide2015.adapter.EditModeAdapter;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;

/** Favourites as users keep them: stars on the detail screens, the lists per type, their order and state. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;
	private EgcfFragmentActivity activity;

	@Before
	public void startServer() throws Exception {
		app = new AppRun(folder.getRoot());
	}

	@After
	public void stopServer() {
		app.stop();
	}

	/**
	 * The fixed 1500 ms lets each opened screen load before it is used.
	 */
	private Fragment open(String uri) throws InterruptedException {
		return AppRun.open(activity, uri, 1500);
	}

	/** Taps the star of a detail screen as often as given. */
	private void star(String uri, int starId, int taps) throws InterruptedException {
		Fragment detail = open(uri);
		for (int i = 0; i < taps; i++) {
			detail.getView().findViewById(starId).performClick();
		}
	}

	/** Opens the favourites tab, then its list of the given type. */
	private ListView favourites(String type) throws InterruptedException {
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
		AppRun.settle(1000);
		Fragment list = open("egcf://favorites?type=" + type + "&title=Favourites");
		assertTrue(list instanceof RoundTripFragment);
		ListView listView = (ListView) list.getView().findViewById(R.id.fragment_entity_list_listview);
		// The adapter is set later; polling goes up to 50 times at 200 ms, about ten seconds, and
		// it can still return a list with no adapter, which names treats as empty.
		for (int i = 0; i < 50 && listView.getAdapter() == null; i++) {
			AppRun.settle(200);
		}
		return listView;
	}

	/**
	 * Gives "name state" pairs joined by ", ", for example "Gripper X 4, Plan 7 8"; a null adapter
	 * gives an empty string.
	 */
	private static String names(ListAdapter adapter) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// section rows are no favourites
			if (!(adapter.getItem(i) instanceof Favouritable)) {
				continue;
			}
			Favouritable item = (Favouritable) adapter.getItem(i);
			names.append(names.length() > 0 ? ", " : "").append(item.getName()).append(" ").append(SyncManager.getInstance().getState(item));
		}
		return names.toString();
	}

	@Test
	public void starsFillTheListsPerTypeInTheirOrderAndState() throws Exception {
		activity = app.start(null);
		star("egcf://jobs?id=J1", R.id.job_details_title, 1);
		star("egcf://products?id=PR1", R.id.product_details_title, 1);
		// a second tap marks a favourite as completed
		star("egcf://products?id=PR2", R.id.product_details_title, 2);

		// One tap gives state 4 and two taps give state 8, as the asserts show.
		assertEquals("Robot engineer 4", names(favourites("jobs").getAdapter()));
		ListView products = favourites("products");
		assertEquals("Gripper X 4, Plan 7 8", names(products.getAdapter()));

		// reorder in edit mode: the drag swaps two rows, leaving edit mode keeps the order
		Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		// The menu belongs to the list in the left pane; the same item enters edit mode and later
		// leaves it.
		Menu menu = activity.getMenuFor((RoundTripFragment) list);
		assertTrue(menu.findItem(R.id.fragment_entity_list_edit_menu).isVisible());
		menu.performIdentifierAction(R.id.fragment_entity_list_edit_menu, 0);
		// swapItems returns true when the swap happened, and it needs the adapter to be in edit
		// mode.
		assertTrue(((EditModeAdapter) products.getAdapter()).swapItems(0, 1));
		menu.performIdentifierAction(R.id.fragment_entity_list_edit_menu, 0);
		AppRun.settle(500);

		// Opening the list again reads it anew, so the swapped order must have been saved, not
		// only shown.
		assertEquals("Plan 7 8, Gripper X 4", names(favourites("products").getAdapter()));
	}
}
