/*
 * Exercises web links served by the local test server behind AppRun. A news page is written into
 * the server folder and opened in a WebView. A link with username and password placeholders opens
 * a login dialog, which stores the credentials and opens the link with them filled in. A
 * login-callback screen hands the tapped link on to its return screen. A PDF link from the info
 * tab's web pack goes to an external viewer. The ServicePages helpers open the pages and simulate
 * taps on links.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.teldatix.android.eyeguidecf.ServicePages.left;
import static de.teldatix.android.eyeguidecf.ServicePages.tap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.ServicePages;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.entitylist.EntityListFragment;

/** Job 46: a remote page, its link that asks for the credentials, a login page that hands the next page back, and a PDF of the web pack. */
@RunWith(RobolectricTestRunner.class)
public class RemotePagesTest {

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
	public void remotePagesLoginLinksAndPdf() throws Exception {
		// Files under the server folder's "files" directory are served at the local URLs used
		// below; the news page carries one relative link.
		File files = new File(app.serverFolder, "files");
		files.mkdirs();
		Files.write(new File(files, "news.html").toPath(), "<a href=\"member.html\">Members</a>".getBytes(StandardCharsets.UTF_8));
		EgcfFragmentActivity activity = ServicePages.open(app);
		// The target URL is encoded so that its own characters stay inside the url parameter of
		// the egcf link.
		tap(activity, "egcf://webview?url=" + Uri.encode("http://127.0.0.1:8765/files/news.html") + "&title=News");
		WebView page = AppRun.find(left(activity).getView(), WebView.class);
		assertEquals("http://127.0.0.1:8765/files/news.html", shadowOf(page).getLastLoadedUrl());

		// The $(USERNAME) and $(PASSWORD) placeholders make the app ask for credentials before it
		// follows the link.
		String member = "http://127.0.0.1:8765/files/member.html?u=$(USERNAME)&p=$(PASSWORD)";
		tap(activity, member);
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.view_user_pass_input_user)).setText("visitor");
		((EditText) login.findViewById(R.id.view_user_pass_input_pass)).setText("secret");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle(500);
		// The entered credentials are kept in the favsynchuser and favsynchpass preferences and
		// are also put in place of the placeholders in the link, which then goes to an outside
		// activity.
		assertEquals("visitor", EyeGuideCFApp.getInstance().getStringPref("favsynchuser", ""));
		assertEquals("secret", EyeGuideCFApp.getInstance().getStringPref("favsynchpass", ""));
		assertEquals("http://127.0.0.1:8765/files/member.html?u=visitor&p=secret", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());

		// The callback screen is given a page to show and an egcf URI to return to once a link in
		// that page is followed.
		activity.handleUri(Uri.parse("egcf://linkedin_auth?url=" + Uri.encode("http://127.0.0.1:8765/files/news.html")
				+ "&return=" + Uri.encode("egcf://companies?title=Exhibitors")));
		AppRun.settle(1500);
		assertTrue(left(activity) instanceof UrlCallbackFragment);
		// Tapping a link inside the callback page opens the return screen (here the exhibitor
		// list) with the tapped URL as its callback query parameter.
		tap(activity, "http://127.0.0.1:8765/files/member.html");
		assertTrue(left(activity) instanceof EntityListFragment);
		assertEquals("http://127.0.0.1:8765/files/member.html", Uri.parse(left(activity).getArguments().getString("uri")).getQueryParameter("callback"));

		ServicePages.infoTab(activity);
		// The services page from the web pack is opened first; the PDF link is then tapped from
		// it.
		tap(activity, ServicePages.webFileUrl("services.html"));
		tap(activity, "egcf://webdata/floorplan.pdf");
		// The PDF is handed to another app as a VIEW intent typed application/pdf, not shown in
		// the app.
		Intent pdf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
	}
}
