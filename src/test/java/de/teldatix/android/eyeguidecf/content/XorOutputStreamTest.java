/*
 * Writes two byte arrays through XorOutputStream and compares the stored files. Data that begins
 * with the zip local-header signature is stored byte for byte, even when split across two writes.
 * Other data keeps its length but changes.
 */
package de.teldatix.android.eyeguidecf.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** A downloaded content pack is stored through XorOutputStream: a plain zip stays as it is. */
@RunWith(RobolectricTestRunner.class)
public class XorOutputStreamTest {

	@Test
	public void plainZipIsStoredUnchangedOtherDataIsNot() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		byte[] zip = {0x50, 0x4b, 3, 4, 10, 20, 30};
		File plain = new File(dir, "data_2.zip");
		try (XorOutputStream out = new XorOutputStream(plain, "key")) {
			// Splitting at 4 puts the four signature bytes in the first call and the rest in the
			// second, so the check holds across a write boundary.
			out.write(zip, 0, 4);
			out.write(zip, 4, 3);
		}
		assertArrayEquals(zip, Files.readAllBytes(plain.toPath()));

		byte[] other = {1, 2, 3, 4};
		File packed = new File(dir, "pics_2.zip");
		try (XorOutputStream out = new XorOutputStream(packed, "key")) {
			out.write(other, 0, other.length);
		}
		byte[] stored = Files.readAllBytes(packed.toPath());
		assertEquals(other.length, stored.length);
		assertFalse(Arrays.equals(other, stored));
	}
}
