/*
 * Drives the search tab through its views. Clicking the fourth tab puts a SearchFragment in the
 * left pane, and typing letters into its filter field fills the suggestion list. Clicking a
 * suggestion replaces the pane with a SearchTabsFragment, whose pager holds one titled page per
 * result type. The adapters only appear after loading, so the test polls for each one before
 * reading it.
 */
package de.teldatix.android.eyeguidecf.guide2015.search.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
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
import de.teldatix.android.eyeguidecf.guide2015.data.model.search.SearchWord;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

/** The search tab: typed letters suggest words, a chosen word shows its results per type in tabs. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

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
	public void suggestionsLeadToResultTabsPerType() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
		// Gives the tab switch time to place the search fragment in the left pane.
		AppRun.settle(1000);
		Fragment search = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		assertTrue(search instanceof SearchFragment);

		((EditText) search.getView().findViewById(R.id.fragment_entity_list_text_filter)).setText("rob");
		ListView suggestions = (ListView) search.getView().findViewById(R.id.fragment_entity_list_listview);
		// Polls up to 50 times at 200 ms, about 10 seconds in all, until the suggestion list has
		// an adapter; if none appears, the next line fails with a NullPointerException.
		for (int i = 0; i < 50 && suggestions.getAdapter() == null; i++) {
			AppRun.settle(200);
		}
		// "rob" must yield exactly one suggestion, the word "robot".
		assertEquals(1, suggestions.getAdapter().getCount());
		assertEquals("robot", ((SearchWord) suggestions.getAdapter().getItem(0)).getWord());

		// Clicks position 0, the single suggestion, without a row view.
		suggestions.performItemClick(null, 0, 0);
		AppRun.settle(500);
		Fragment results = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		assertTrue(results instanceof SearchTabsFragment);
		ViewPager pager = (ViewPager) results.getView().findViewById(R.id.fragment_entity_search_pager);
		// Same polling as for the suggestions, this time waiting for the results pager's adapter.
		for (int i = 0; i < 50 && pager.getAdapter() == null; i++) {
			AppRun.settle(200);
		}
		StringBuilder tabs = new StringBuilder();
		// Joins the page titles in pager order with ", ", so both the set of types and their order
		// are checked.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			tabs.append(i > 0 ? ", " : "").append(pager.getAdapter().getPageTitle(i));
		}
		assertEquals("Exhibitors, Events, Brands, Pages, Persons, Jobs, Licences", tabs.toString());
		// The list found inside the pager is taken as the Exhibitors page, the first tab.
		ListView exhibitors = AppRun.find(pager, ListView.class);
		assertEquals("Alpha Robotics GmbH", ((Entity) exhibitors.getAdapter().getItem(0)).getName());
	}
}
