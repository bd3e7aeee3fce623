/*
 * Walks the settings pages, opened by a link that asks for the favourites page. First the reminder
 * delay is changed through its dialog, and the test checks both SyncManager and the button text.
 * It then turns to the common page and checks the stored preferences for the analytics switch and
 * the list refresh interval. The class registers RealShowDialogShadow in @Config so that the delay
 * button's managed dialog is built and shown as on a device.
 */
package de.teldatix.android.eyeguidecf.guide2015.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.dialogs.ReminderSettingsDialog;
import de.teldatix.android.eyeguidecf.guide2015.favourite.ReminderType;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.host.RealShowDialogShadow;

import kankan.wheel.widget.WheelView;

/** Job 38: the settings pages: analytics switch, list refresh interval, talk reminder delay dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealShowDialogShadow.class)
public class SettingsTest {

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
	public void settingsChangeThePreferences() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		activity.handleUri(Uri.parse("egcf://settings?settingsPage=fav"));
		AppRun.settle(1000);
		Fragment left = activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
		// The exact class is compared, so a subclass of SettingsFragment in the left pane would
		// fail here.
		assertEquals(SettingsFragment.class, left.getClass());
		ViewPager pager = (ViewPager) left.getView().findViewById(R.id.fragment_settings_pager);
		// settingsPage=fav must select pager page 1; page 0 is the common page.
		assertEquals(1, pager.getCurrentItem());

		// favourites page: the reminder delay dialog
		FavouritesSettingsView favourites = AppRun.find(pager, FavouritesSettingsView.class);
		Button delay = (Button) favourites.findViewById(R.id.page_settings_favourites_reminders_delay_button);
		// The delay starts at 15 minutes before.
		assertEquals("15 minutes before", delay.getText().toString());
		delay.performClick();
		AppRun.settle(200);
		// The assertion message prints the dialog, so a failure shows which dialog, if any, was
		// the latest one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(dialog), dialog instanceof ReminderSettingsDialog && dialog.isShowing());
		((WheelView) dialog.findViewById(R.id.dialog_reminder_settings_reminders_type_wheel)).setCurrentItem(ReminderType.HOURS_BEFORE.ordinal());
		((WheelView) dialog.findViewById(R.id.dialog_reminder_settings_reminders_delay_wheel)).setCurrentItem(1);
		// Saving with the type wheel on HOURS_BEFORE and the delay wheel on index 1 must store 2
		// hours, so index 1 stands for an amount of 2. The button label must then follow with "2
		// hours before".
		dialog.findViewById(R.id.dialog_reminder_settings_reminders_save).performClick();
		AppRun.settle(200);
		assertEquals(ReminderType.HOURS_BEFORE, SyncManager.getInstance().getReminderType());
		assertEquals(2, SyncManager.getInstance().getReminderAmount());
		assertEquals("2 hours before", delay.getText().toString());

		// common page: analytics and the list refresh interval
		pager.setCurrentItem(0);
		// Lets the pager move to page 0 before its view is searched.
		AppRun.settle(200);
		CommonSettingsView common = AppRun.find(pager, CommonSettingsView.class);
		CompoundButton analytics = (CompoundButton) common.findViewById(R.id.page_settings_common_ga_switch);
		// Analytics starts off; one click must store true under googleAnalyticsEnabled. The false
		// default in getBoolean means a key that was never written fails the check.
		assertEquals(false, analytics.isChecked());
		analytics.performClick();
		assertEquals(true, EyeGuideCFApp.getInstance().getPreferences().getBoolean("googleAnalyticsEnabled", false));
		Spinner interval = (Spinner) common.findViewById(R.id.page_settings_common_update_spinner);
		// Spinner position 2 must be stored as the string "DAILY" under listUpdateInterval. The
		// settle lets the selection listener run before the preference is read.
		interval.setSelection(2);
		AppRun.settle(200);
		assertEquals("DAILY", EyeGuideCFApp.getInstance().getStringPref("listUpdateInterval", null));
	}
}
