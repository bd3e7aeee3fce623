package de.teldatix.android.eyeguidecf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GuideServer;

/** The start as its users run it: packs install, configs load, the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GuideServer server;

	@Before
	public void startServer() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = new GuideServer(folder.getRoot());
		server.start(GuideServer.PORT);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static Intent runUntilStarted(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void startInstallsThePacksAndOpensTheHomeScreen() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		Intent main = runUntilStarted(20000);
		java.lang.reflect.Field bf = de.teldatix.android.eyeguidecf.AppLog.class.getDeclaredField("buffer"); bf.setAccessible(true); for (Object o : (java.util.Collection) bf.get(de.teldatix.android.eyeguidecf.AppLog.getInstance())) System.out.println("LOG " + o);
		for (java.io.File d : new java.io.File[]{RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), RuntimeEnvironment.getApplication().getExternalFilesDir(null)}) {
			java.nio.file.Files.walk(d.toPath()).forEach(pth -> { if (pth.toString().contains("log") && pth.toFile().isFile()) try { System.out.println(new String(java.nio.file.Files.readAllBytes(pth))); } catch (Exception e) {} });
		}
		assertNotNull("the main screen was not started", main);
		assertEquals(EgcfFragmentActivity.class.getName(), main.getComponent().getClassName());

		EgcfFragmentActivity activity = Robolectric.buildActivity(EgcfFragmentActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("first screen: " + activity.getTitle());
	}
}
