/*
 * Holds a byte array that no method here changes and derives new values from it: text forms
 * (UTF-8, Base64, hex), ASCII case copies, an MD5 digest and subranges, each wrapping a fresh
 * array. writeTo hands the same array to a Buffer as a shared segment. equals and rangeEquals
 * compare bytes through Util.arrayRangeEquals, and hashCode caches its result in hash.
 */
package bytes;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * An immutable sequence of bytes.
 */
public class ByteString {
    private static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * The constructor stores the array as given, so callers must not change it afterwards;
     * toByteArray and the case methods work on clones.
     */
    final byte[] data;
    /** Cached hashCode. Zero means not yet computed. */
    transient int hash;

    ByteString(byte[] data) {
        this.data = data;
    }

    public String utf8() {
        return new String(data, Charset.forName("UTF-8"));
    }

    public String base64() {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public String hex() {
        char[] result = new char[data.length * 2];
        int c = 0;
        for (byte b : data) {
            // Shifting sign-extends negative bytes, so the mask keeps the index in 0 to 15: byte
            // -1 gives (b >> 4) & 0xf = 15 and b & 0xf = 15, text "ff".
            result[c++] = HEX_DIGITS[(b >> 4) & 0xf];
            result[c++] = HEX_DIGITS[b & 0xf];
        }
        return new String(result);
    }

    public ByteString toAsciiLowerCase() {
        byte[] lower = data.clone();
        for (int i = 0; i < lower.length; i++) {
            // Only A to Z move, by 32: 'A' (65) becomes 'a' (97). Bytes of 128 and above are
            // negative as bytes, so they never match.
            if (lower[i] >= 'A' && lower[i] <= 'Z') lower[i] = (byte) (lower[i] + ('a' - 'A'));
        }
        return new ByteString(lower);
    }

    public ByteString toAsciiUpperCase() {
        byte[] upper = data.clone();
        for (int i = 0; i < upper.length; i++) {
            if (upper[i] >= 'a' && upper[i] <= 'z') upper[i] = (byte) (upper[i] - ('a' - 'A'));
        }
        return new ByteString(upper);
    }

    public ByteString md5() {
        try {
            return new ByteString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    public ByteString substring(int beginIndex, int endIndex) {
        if (beginIndex < 0 || endIndex > data.length || endIndex < beginIndex) {
            throw new IllegalArgumentException("beginIndex=" + beginIndex + " endIndex=" + endIndex);
        }
        return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
    }

    public byte getByte(int pos) {
        return data[pos];
    }

    public int size() {
        return data.length;
    }

    public byte[] toByteArray() {
        return data.clone();
    }

    /** Returns the bytes without copying them. */
    byte[] internalArray() {
        return data;
    }

    /** Appends one shared segment over these bytes to buffer. */
    void writeTo(Buffer buffer) {
        if (data.length == 0) return;
        // With shared true and owner false, the buffer may read this array but may not append into
        // it, because this ByteString still reads it.
        Segment segment = new Segment(data, 0, data.length, true, false);
        if (buffer.head == null) {
            buffer.head = segment.prev = segment.next = segment;
        } else {
            // head.prev is the tail of the circular list, so pushing after it appends the segment
            // at the end.
            buffer.head.prev.push(segment);
        }
        buffer.size += data.length;
    }

    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        return other.rangeEquals(otherOffset, this.data, offset, byteCount);
    }

    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // Bounds are checked before comparing, so out-of-range arguments give false, not an
        // exception: for size 5, offset 3 and byteCount 3, the test 3 <= 2 fails.
        return offset >= 0 && offset <= data.length - byteCount
                && otherOffset >= 0 && otherOffset <= other.length - byteCount
                && Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
    }

    @Override public boolean equals(Object o) {
        if (o == this) return true;
        return o instanceof ByteString
                && ((ByteString) o).size() == data.length
                && ((ByteString) o).rangeEquals(0, data, 0, data.length);
    }

    @Override public int hashCode() {
        int result = hash;
        // Data whose hash is 0 cannot be cached, so it is hashed again on every call.
        return result != 0 ? result : (hash = Arrays.hashCode(data));
    }

    @Override public String toString() {
        return "[size=" + data.length + " hex=" + hex() + "]";
    }
}
