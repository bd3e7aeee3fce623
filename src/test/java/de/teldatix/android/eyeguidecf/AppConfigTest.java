/*
 * Checks that parseMode maps each mode text to its MapLanguage whatever its letter case, and that
 * any other text, or null, gives NONE.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** config.plist mapLocalization (Auto/Manual/Booth) picks how the map places the user. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Test
	public void parseModeMapsEachValueIgnoringCase() {
		// Lower, mixed and upper case are each tried once, one per value.
		assertEquals(AppConfig.MapLanguage.AUTO, AppConfig.parseMode("auto"));
		assertEquals(AppConfig.MapLanguage.MANUAL, AppConfig.parseMode("Manual"));
		assertEquals(AppConfig.MapLanguage.BOOTH, AppConfig.parseMode("BOOTH"));
		assertEquals(AppConfig.MapLanguage.NONE, AppConfig.parseMode("other"));
		assertEquals(AppConfig.MapLanguage.NONE, AppConfig.parseMode(null));
	}
}
