/*
 * Opens the feedback web page and finds its WebView among the fragments. It then simulates the
 * page's feedback link and the JavaScript answer, confirms the question dialog, and checks both
 * the success toast and the single report file the server stored.
 */
package de.teldatix.android.eyeguidecf.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Job 32: the feedback page's text goes to the report server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AppRun app;

	@Before
	public void startServer() throws Exception {
		// Each test gets a fresh AppRun rooted in the temporary folder, which is also where the
		// reports checked below end up.
		app = new AppRun(folder.getRoot());
	}

	@After
	public void stopServer() {
		app.stop();
	}

	@Test
	public void feedbackIsUploaded() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		activity.handleUri(Uri.parse("egcf://webview/feedback.html?title=Feedback"));
		AppRun.settle(1000);
		WebView page = null;
		// Every fragment view is searched, and fragments without a view are skipped; the last
		// WebView whose last loaded URL ends in /feedback.html wins.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			WebView view = f.getView() == null ? null : AppRun.find(f.getView(), WebView.class);
			if (view != null && String.valueOf(shadowOf(view).getLastLoadedUrl()).endsWith("/feedback.html")) {
				page = view;
			}
		}

		// the link asks the page's getFeedback() for the text typed in
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "egcf://feedback");
		// Handling the link must evaluate exactly getFeedback(), and its callback is then fed by
		// hand.
		assertEquals("getFeedback();", shadowOf(page).getLastEvaluatedJavascript());
		// evaluateJavascript delivers string results JSON-quoted, so the value arrives in quotes,
		// while the stored report must hold the text without them.
		shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"More seats in the forum, please?\"");
		AppRun.settle(200);
		// a text with a question mark is only sent when confirmed
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(3000);

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.feedback_upload_succeeded), ShadowToast.getTextOfLatestToast());
		File[] reports = new File(folder.getRoot(), "reports").listFiles((dir, name) -> name.contains("_feedback_"));
		// Only files with _feedback_ in their names count, and exactly one must exist.
		assertEquals(1, reports.length);
		assertEquals("More seats in the forum, please?", new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8));
	}
}
