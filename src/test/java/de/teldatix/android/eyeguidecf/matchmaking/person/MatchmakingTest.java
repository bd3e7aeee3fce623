/*
 * Runs the whole matchmaking flow through the links on the matchmaking page, checking the effects
 * in the user and mail files under the temporary folder. Two confirmed users are written before
 * the app starts. The test then registers a third profile, confirms it through the mailed link and
 * picks an industry in the filter dialog. After that it lists and filters matches, sends a contact
 * request, and finally edits and deletes the profile. The helpers shown, tap, okLatestDialog and
 * saveProfile all work on the activity field, so the test must set it before calling any of them.
 */
package de.teldatix.android.eyeguidecf.matchmaking.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.exhibitor.details.PersonListFragment;
import de.teldatix.android.eyeguidecf.guide2015.contact.Contact;
import de.teldatix.android.eyeguidecf.guide2015.contact.MatchmakingApi;
import de.teldatix.android.eyeguidecf.guide2015.filter.FilterEntry;

/** Job 36: matchmaking from its page: register, confirm, choose interests, find and filter matches, contact one, edit and delete the profile. */
@RunWith(RobolectricTestRunner.class)
public class MatchmakingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;
	/**
	 * Set once in the test after the app starts; shown, and through it tap and saveProfile, read
	 * it.
	 */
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
	 * Returns the first fragment of the given type that is resumed, so fragments still held on the
	 * back stack are skipped. It throws an AssertionError when none is found.
	 */
	private <T extends Fragment> T shown(Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.isResumed()) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/**
	 * Paths are relative to the temporary folder root; a missing file makes Files.readAllBytes
	 * throw.
	 */
	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()), StandardCharsets.UTF_8);
	}

	/** Opens an app link from the matchmaking page as a tap on it would. */
	private void tap(String link) throws InterruptedException {
		// Hands the link straight to the page's WebViewClient, as a tap on it would, without
		// needing rendered page content. The 2000 ms settle lets the resulting screen change
		// finish.
		WebView page = AppRun.find(shown(MatchmakingFragment.class).getView(), WebView.class);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		AppRun.settle(2000);
	}

	/**
	 * Casts to the support AlertDialog, so a latest dialog of another class fails with
	 * ClassCastException.
	 */
	private static void okLatestDialog() throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(2000);
	}

	/**
	 * Only the position field is set; any other fields keep what the form already shows.
	 */
	private void saveProfile(String position) throws InterruptedException {
		View form = shown(ProfileEditFragment.class).getView();
		((EditText) form.findViewById(R.id.qr_code_position)).setText(position);
		form.findViewById(R.id.qr_code_save).performClick();
		AppRun.settle(2000);
	}

	@Test
	public void registerConfirmMatchContactEditDelete() throws Exception {
		File users = new File(folder.getRoot(), "matchmaking/guide");
		users.mkdirs();
		// Each row gives id, mail name, first name, last name and organization. For example, row 1
		// becomes 1.json with the full name "Bea Berg" and the organization "Beta Motors AG". Each
		// user is confirmed and starts with empty themes and requests.
		for (String[] user : new String[][]{{"1", "bea", "Bea", "Berg", "Beta Motors AG"}, {"2", "carl", "Carl", "Cole", "Cyan Software Ltd"}}) {
			Files.write(new File(users, user[0] + ".json").toPath(), ("{\"id\":\"" + user[0] + "\",\"device\":\"other\",\"confirmed\":true,"
					+ "\"email\":\"" + user[1] + "@fair.example\",\"fullName\":\"" + user[2] + " " + user[3] + "\",\"firstName\":\"" + user[2]
					+ "\",\"lastName\":\"" + user[3] + "\",\"organization\":\"" + user[4] + "\",\"themes\":{},\"requests\":[],\"lastChanged\":1}")
					.getBytes(StandardCharsets.UTF_8));
		}
		activity = app.start(null);
		activity.handleUri(Uri.parse("egcf://webview/matchmaking.html?isIndex=1&title=Matchmaking"));
		AppRun.settle(1000);

		// register: the profile form sends a vCard, the server mails a confirmation link
		tap("egcf://matchmaking/edit");
		View form = shown(ProfileEditFragment.class).getView();
		((EditText) form.findViewById(R.id.qr_code_first_name)).setText("Anna");
		((EditText) form.findViewById(R.id.qr_code_last_name)).setText("Adler");
		((EditText) form.findViewById(R.id.qr_code_company)).setText("Alpha Robotics GmbH");
		((EditText) form.findViewById(R.id.qr_code_email)).setText("anna@fair.example");
		saveProfile("Engineer");
		// Confirms the dialog that follows the save, which completes the registration.
		okLatestDialog();
		// Users 1 and 2 already exist, so the new profile is expected as 3.json, stored with
		// confirmed false until the mailed link is opened.
		String held = read("matchmaking/guide/3.json");
		assertTrue(held, held.contains("\"email\":\"anna@fair.example\"") && held.contains("\"confirmed\":false"));
		assertEquals("3", MatchmakingApi.loadProfile(activity).getId());

		// confirm: the link from the mail, then the page asks the server again
		String mail = read("mail/anna@fair.example.txt");
		HttpURLConnection confirm = (HttpURLConnection) new URL(mail.substring(mail.indexOf("http://")).trim()).openConnection();
		assertEquals(200, confirm.getResponseCode());
		tap("egcf://matchmaking/retry");
		// After the retry link the stored profile must be marked, showing that the confirmation
		// was picked up.
		assertTrue(MatchmakingApi.loadProfile(activity).marked);

		// the page's filter link: the industries chosen go to the server with the profile
		tap("egcf://matchmaking/filter?id=T1");
		// the app shows its dialogs with showDialog(id, args), built by onCreateDialog(id, args) on a device;
		// Robolectric's showDialog calls onCreateDialog(id) only, so the test builds and shows it as a device would
		Dialog filter = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, 25), ClassParameter.from(Bundle.class, null));
		// The dialog is shown by hand because it was only built by the reflective call above.
		filter.show();
		AppRun.settle(1000);
		ListView industries = (ListView) filter.findViewById(R.id.dialog_theme_filter_sub_themes_list);
		assertEquals("Automation", ((FilterEntry) industries.getAdapter().getItem(0)).getName());
		// Selects the first entry, Automation. The check below expects the chosen sub-theme to be
		// stored as T2 under the filter's theme T1.
		industries.performItemClick(null, 0, industries.getAdapter().getItemId(0));
		filter.findViewById(R.id.dialog_theme_filter_button_ok).performClick();
		AppRun.settle(2000);
		assertTrue(read("matchmaking/guide/3.json").contains("\"themes\":{\"T1\":[\"T2\"]}"));

		// matches: the list shows the other participants; a detail page sends a contact request
		tap("egcf://matchmaking/list?title=Matches");
		View people = shown(PersonListFragment.class).getView();
		ListView list = AppRun.find(people, ListView.class);
		// Before any filtering the list has three rows.
		assertEquals(3, list.getAdapter().getCount());
		// typing in the list's filter field searches again once typing pauses (the looper's clock runs on)
		for (char c : "Beta".toCharArray()) {
			((EditText) people.findViewById(R.id.fragment_entity_list_text_filter)).append(String.valueOf(c));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		AppRun.settle(2000);
		// After "Beta", two rows remain, and row 1 must be the contact Bea Berg, whose
		// organization contains that text.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bea Berg", ((Contact) list.getAdapter().getItem(1)).getName());
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		AppRun.settle(2000);
		// Clicking the row opens the person's detail page, where the request text is entered.
		View person = shown(PersonDetailsFragment.class).getView();
		((EditText) person.findViewById(R.id.contact_request_text_input)).setText("Shall we meet at stand A12?");
		person.findViewById(R.id.contact_request_button).performClick();
		okLatestDialog();
		assertTrue(read("mail/bea@fair.example.txt").contains("Shall we meet at stand A12?"));
		// The request is recorded on the profile by the target's id, 1 for Bea.
		assertTrue(read("matchmaking/guide/3.json").contains("\"requests\":[\"1\"]"));

		// edit, then delete the profile
		activity.handleBack();
		// Two backs leave the detail page and the list, so the matchmaking page is resumed again
		// and tap can find its WebView.
		AppRun.settle(1000);
		activity.handleBack();
		AppRun.settle(1000);
		tap("egcf://matchmaking/edit");
		saveProfile("Head of engineering");
		// The saved position appears in the stored profile, so an edit updates the same file
		// 3.json.
		assertTrue(read("matchmaking/guide/3.json").contains("\"position\":\"Head of engineering\""));
		tap("egcf://matchmaking/edit");
		shown(ProfileEditFragment.class).getView().findViewById(R.id.delete_user).performClick();
		okLatestDialog();
		// Deleting removes the profile file, and loadProfile then returns null.
		assertFalse(new File(users, "3.json").exists());
		assertEquals(null, MatchmakingApi.loadProfile(activity));
	}
}
