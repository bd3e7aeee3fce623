package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.data.poitype.PoiType;

import java.util.ArrayList;
import java.util.List;

/** The WC finder: the facility types of the site, and the toilets marked on the plan. */
@RunWith(RobolectricTestRunner.class)
public class CfinderWebFragmentTest {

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
	public void wcFinderMarksTheToilets() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		// Hall id 0 with showcfinder=1 opens the plan together with the WC finder.
		activity.handleUri(Uri.parse("egcf://hall?id=0&showcfinder=1&title=Toilets"));
		AppRun.settle(3000);

		// the fragment asks its activity for dialog 16; Robolectric's Activity.showDialog builds
		// dialogs through onCreateDialog(int) only, so the dialog is built here as the activity does
		assertTrue(MapFragmentTest.left(activity) instanceof CfinderWebFragment);
		assertEquals(16, (int) shadowOf(activity).getLastShownDialogId());
		Dialog finder = ((BaseFragment) MapFragmentTest.left(activity)).onCreateDialog(16);
		finder.show();
		assertTrue(finder.isShowing());
		ListView types = ((AlertDialog) finder).getListView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < types.getAdapter().getCount(); i++) {
			names.add(((PoiType) types.getAdapter().getItem(i)).getName());
		}
		// the finder lists the facility types of the site; checking toilets marks the toilets in hall 1
		assertTrue(names.toString(), names.contains("Toilets") && names.contains("Restaurant"));
		// Nothing on the plan is marked before a type is checked.
		assertEquals("[]", MapFragmentTest.marked(activity).toString());
		// getView with a null convertView builds a fresh row for Toilets, and clicking that row
		// checks the type.
		types.getAdapter().getView(names.indexOf("Toilets"), null, types).performClick();
		assertEquals("[M14]", MapFragmentTest.marked(activity).toString());
	}
}
