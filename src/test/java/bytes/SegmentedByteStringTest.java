/*
 * Builds a Buffer from three segments by hand and checks that a SegmentedByteString over its first
 * 10 bytes behaves like a plain ByteString of those bytes.
 */
package bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;

/** A byte string over a buffer's segments reads as the plain byte string of the same bytes. */
@RunWith(RobolectricTestRunner.class)
public class SegmentedByteStringTest {

    private static byte[] bytes(String s) {
        return s.getBytes(Charset.forName("UTF-8"));
    }

    @Test
    public void segmentsReadAsOneByteString() {
        // Readable "abc" | "defgh" | "ijkl", the first two behind skipped bytes; 10 of the 12 bytes are taken.
        Buffer buffer = new Buffer();
        Segment head = new Segment(bytes("xxabc"), 2, 5, false, true);
        // The head starts as a ring linked to itself, and the chained pushes extend it.
        buffer.head = head.prev = head.next = head;
        head.push(new Segment(bytes("-defgh"), 1, 6, false, true)).push(new Segment(bytes("ijkl"), 0, 4, false, true));
        // The size must equal the readable bytes, 3 + 5 + 4 = 12.
        buffer.size = 12;

        // Ten bytes stop partway through the last segment, after "ij".
        ByteString segmented = new SegmentedByteString(buffer, 10);
        ByteString plain = new ByteString(bytes("abcdefghij"));
        assertEquals(plain, segmented);
        assertEquals(segmented, plain);
        assertEquals(plain.hashCode(), segmented.hashCode());
        assertEquals(10, segmented.size());
        // Index 5 is "f", the second byte of the middle segment, so this read crosses a segment
        // boundary.
        assertEquals('f', segmented.getByte(5));
        assertEquals(plain.hex(), segmented.hex());
        assertEquals(plain.substring(2, 7), segmented.substring(2, 7));
        assertTrue(segmented.rangeEquals(2, plain, 2, 7));
        // Offset 3 gives "defghij", which equals the 7 bytes of the array starting at index 1.
        assertTrue(segmented.rangeEquals(3, bytes("-defghij"), 1, 7));
        // "cdefgh" differs from "cdeXgh" at the fourth byte.
        assertFalse(segmented.rangeEquals(2, bytes("cdeXgh"), 0, 6));
        // Bytes 8 to 10 would run past the 10-byte size, so the result is false.
        assertFalse(segmented.rangeEquals(8, plain, 8, 3));
    }
}
