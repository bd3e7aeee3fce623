package bytes;

/**
 * Range checks and comparisons over byte arrays.
 */
final class Util {
    private Util() {
    }

    /** Throws when offset and byteCount do not lie inside an array of the given size. */
    static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // A negative offset or count makes the OR negative. Writing size - offset avoids overflow:
        // size 10, offset 8, count 3 throws.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
        }
    }

    /** Returns true when byteCount bytes of a from aOffset equal those of b from bOffset. */
    static boolean arrayRangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
        // No bounds check here; callers must check ranges first.
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) return false;
        }
        return true;
    }
}
