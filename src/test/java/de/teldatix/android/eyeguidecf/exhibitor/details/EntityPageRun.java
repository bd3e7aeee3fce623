/*
 * Base class for tests of the list and detail pages. Each test gets a fresh AppRun in a temporary
 * folder and a started main activity. It opens a page with an egcf link through open, then reads
 * the left pane with names, click, shown, text and webData. Waits are done by polling with
 * AppRun.settle, bounded by a count or by the clock. A page that loads late is therefore awaited,
 * and one that never loads ends in an assertion error.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.SimpleEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app for a test of the entity pages (lists and details as the home page's links open
 * them) and reads what the left pane shows.
 */
public abstract class EntityPageRun {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected AppRun app;
	protected EgcfFragmentActivity activity;

	@Before
	public void start() throws Exception {
		app = new AppRun(folder.getRoot());
		activity = app.start(null);
	}

	@After
	public void stopServer() {
		app.stop();
	}

	protected void open(String uri) throws InterruptedException {
		activity.handleUri(Uri.parse(uri));
		AppRun.settle(2000);
	}

	protected Fragment left() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
	}

	protected ListView listView() {
		return AppRun.find(left().getView(), ListView.class);
	}

	/** Idles until the left pane shows the view with the given id; returns the pane's view. */
	protected View shown(int id) throws InterruptedException {
		// The deadline is wall-clock time, 15 s from now. Each miss settles for 100 ms before
		// looking again. A null root, a missing view or a present but hidden view all count as not
		// shown.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			View root = left().getView();
			if (root != null && root.findViewById(id) != null && root.findViewById(id).isShown()) {
				return root;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(activity.getResources().getResourceEntryName(id) + " is not shown in " + left());
			}
			AppRun.settle(100);
		}
	}

	/** The names of the list's entries, section headers left out. */
	protected String[] names() throws InterruptedException {
		List<String> names = new ArrayList<>();
		// Waits up to 150 rounds of 100 ms for the list's adapter. If none arrives, the loop below
		// is skipped and an empty array is returned.
		for (int i = 0; i < 150 && listView().getAdapter() == null; i++) {
			AppRun.settle(100);
		}
		ListAdapter adapter = listView().getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Every item that is not a SimpleEntity must be an Entity, or the cast fails.
			if (!(adapter.getItem(i) instanceof SimpleEntity)) {
				names.add(((Entity) adapter.getItem(i)).getName());
			}
		}
		return names.toArray(new String[0]);
	}

	protected void click(String name) throws InterruptedException {
		ListView list = listView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Entity) list.getAdapter().getItem(i)).getName())) {
				// The adapter position serves as both the child index and the id, so the entry
				// must be among the list's children counted from the first one.
				list.performItemClick(list.getChildAt(i), i, i);
				AppRun.settle(2000);
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String webData(View root, int id) {
		return shadowOf((WebView) root.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	/** The last activity started with the given action; other starts (ads) are passed over. */
	protected static Intent started(String action) {
		Intent found = null;
		Intent next;
		// Every recorded start is taken off the queue, so a later call sees none of them. When
		// several match, the last one wins.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (action.equals(next.getAction())) {
				found = next;
			}
		}
		assertNotNull("no " + action + " started", found);
		return found;
	}
}
