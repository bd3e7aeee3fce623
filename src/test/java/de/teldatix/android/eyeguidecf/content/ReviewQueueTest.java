/*
 * Opens a talk's detail page by link, rates two review rows by touch, types a comment and presses
 * send. It then reads what was stored for that talk in reviews/V103.jsonl in the temporary folder.
 * rate fakes a single ACTION_DOWN near a star's right edge.
 */
package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vdrk.rokatech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.exhibitor.details.TalkDetailFragment;

/** Job 31: rating a talk on its detail page sends the review to the review server. */
@RunWith(RobolectricTestRunner.class)
public class ReviewQueueTest {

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

	/** Touches a rating row at the right edge of the given star: the stars up to it are set. */
	private static void rate(View row, int star) {
		View button = row.findViewById(star);
		int[] location = new int[2];
		button.getLocationOnScreen(location);
		// x is the star's last pixel column. For example, a star at left 200 with width 40 gives x
		// = 239, so the touch lands on the star's right end.
		float x = location[0] + button.getWidth() - 1;
		MotionEvent touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, location[1] + 1, 0);
		button.dispatchTouchEvent(touch);
	}

	@Test
	public void ratedTalkIsUploaded() throws Exception {
		EgcfFragmentActivity activity = app.start(null);
		activity.handleUri(Uri.parse("egcf://talks?id=V103"));
		AppRun.settle(2000);
		TalkDetailFragment detail = null;
		// The detail fragment is searched for among all fragments, not by pane id. If several
		// match, the last one listed is used.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof TalkDetailFragment) {
				detail = (TalkDetailFragment) f;
			}
		}
		ViewGroup reviews = (ViewGroup) detail.getView().findViewById(R.id.talk_details_reviews_container);
		// Child 0 of the container is skipped. Children 1 and 2 get four and two stars, which the
		// check below expects as Q1_Stars and Q2_Stars.
		rate(reviews.getChildAt(1), R.id.detail_view_review_star4);
		rate(reviews.getChildAt(2), R.id.detail_view_review_star2);
		((EditText) detail.getView().findViewById(R.id.talk_details_reviews_comment_edit_text)).setText("Good talk");
		reviews.findViewById(R.id.talk_details_reviews_button).performClick();
		AppRun.settle(3000);

		String sent = new String(Files.readAllBytes(new File(folder.getRoot(), "reviews/V103.jsonl").toPath()), StandardCharsets.UTF_8);
		assertTrue(sent, sent.contains("\"Q1_Stars\":4") && sent.contains("\"Q2_Stars\":2") && sent.contains("\"Feedback\":\"Good talk\""));
	}
}
