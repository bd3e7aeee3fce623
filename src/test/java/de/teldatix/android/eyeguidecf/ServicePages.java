package de.teldatix.android.eyeguidecf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TabWidget;

import com.vdrk.rokatech.R;

import org.robolectric.RuntimeEnvironment;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The Info tab's services page, and taps on the links of the page in the left pane. */
public final class ServicePages {

	private ServicePages() {
	}

	public static Fragment left(EgcfFragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
	}

	/** Taps a link on the page in the left pane, as the WebView hands it to the app. */
	public static void tap(EgcfFragmentActivity activity, String url) throws InterruptedException {
		WebView page = AppRun.find(left(activity).getView(), WebView.class);
		// Calls the WebView client directly, as the page would on a tap. Its return value is
		// ignored.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		AppRun.settle(1500);
	}

	public static String webFileUrl(String name) {
		// An absolute file URL, the form that tap hands to the WebView client.
		return "file://" + StorageManager.INSTANCE.getWebFile(name).getAbsolutePath();
	}

	/** Taps the Info tab. */
	public static void infoTab(EgcfFragmentActivity activity) throws InterruptedException {
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(5).performClick();
		// Tab 5 is the Info tab; its page gets 1.5 s to load.
		AppRun.settle(1500);
	}

	/** Starts the app, opens the Info tab and its link to the services page; drops the activities started so far. */
	public static EgcfFragmentActivity open(AppRun app) throws InterruptedException {
		EgcfFragmentActivity activity = app.start(null);
		infoTab(activity);
		tap(activity, webFileUrl("services.html"));
		// Empties the queue of started activities, so later nextStartedActivity calls see only new
		// starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the interstitial ad of the start
		}
		return activity;
	}
}
