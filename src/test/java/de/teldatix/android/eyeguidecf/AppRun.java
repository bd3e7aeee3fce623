package de.teldatix.android.eyeguidecf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.vdrk.rokatech.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.activities.StartActivity;
import standin.GuideServer;

import java.io.File;
import java.io.IOException;

/** Runs the app as its users start it: the server stand-in, StartActivity, then the main screen. */
public final class AppRun {

	public final GuideServer server;
	public final File serverFolder;

	/** Waits while another test run on this machine holds the stand-in's port. */
	public AppRun(File serverFolder) throws IOException, InterruptedException {
		this.serverFolder = serverFolder;
		server = new GuideServer(serverFolder);
		// Up to ten minutes, retrying every 200 ms while the port is taken.
		long end = System.currentTimeMillis() + 600000;
		while (true) {
			try {
				server.start(GuideServer.PORT);
				return;
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	public void stop() {
		server.stop();
	}

	/** Idles the main looper while background tasks run, until the next activity is started. */
	public static Intent nextStartedActivity(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// Idling first lets posted main-thread work start the activity before the check.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			// Short sleeps give background threads time to post their results to the looper.
			Thread.sleep(20);
		}
		// null when the time runs out.
		return null;
	}

	/** Idles the main looper for a while, so that background tasks can report back. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last idle runs what was posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app with the given intent for StartActivity and returns the main screen it opens. */
	public EgcfFragmentActivity start(Intent startIntent) throws InterruptedException {
		// Without an intent, StartActivity is built with its default intent.
		if (startIntent == null) {
			Robolectric.buildActivity(StartActivity.class).setup();
		} else {
			Robolectric.buildActivity(StartActivity.class, startIntent).setup();
		}
		Intent main = nextStartedActivity(20000);
		if (main == null) {
			throw new AssertionError("the main screen was not started");
		}
		EgcfFragmentActivity activity = Robolectric.buildActivity(EgcfFragmentActivity.class, main).setup().get();
		// Runs what setup posted, so the main screen is ready when returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Opens an app link on the main screen, lets it load, and returns the fragment in the left pane. */
	public static Fragment open(EgcfFragmentActivity activity, String uri, long settleMillis) throws InterruptedException {
		activity.handleUri(Uri.parse(uri));
		settle(settleMillis);
		// null when the left pane holds no fragment.
		return activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
	}

	/** The first view of the given type in the tree, depth first. */
	public static <T extends View> T find(View view, Class<T> type) {
		// The root itself counts. A null root gives null.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
