package lib.common.text;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Empty means null or no characters; blank also takes whitespace only. */
@RunWith(RobolectricTestRunner.class)
public class StringsTest {

	@Test
	public void emptyAndBlankText() {
		assertTrue(Strings.isEmpty(null));
		assertTrue(Strings.isEmpty(""));
		assertFalse(Strings.isEmpty(" "));
		assertTrue(Strings.isBlank(null));
		assertTrue(Strings.isBlank(" \t\n"));
		assertFalse(Strings.isBlank(" a "));
	}
}
