/*
 * Presents bytes held in a Buffer's segments as a ByteString without copying them. The constructor
 * keeps each segment's data array and builds a directory whose first half holds cumulative end
 * offsets and whose second half holds start positions. Byte access, range comparison, hashing and
 * copying find a segment by binary search over the end offsets, then index into that segment's
 * array. Text, encoding, digest, case and substring methods first flatten everything into a new
 * contiguous ByteString, so each such call copies every byte.
 */
package bytes;

import java.util.Arrays;

/**
 * An immutable sequence of bytes.
 */
final class SegmentedByteString extends ByteString {
    /** The underlying raw bytes. */
    final transient byte[][] segments;
    /** First half: cumulative end offset of each segment. Second half: start position within each segment's data. */
    final transient int[] directory;

    /**
     * Takes the first byteCount bytes of buffer in two passes: the first only counts segments so
     * both arrays can be sized exactly, and the second fills them. Example: segments holding 5 and
     * 8 bytes with byteCount 10 give two segments and directory [5, 10, pos0, pos1], with the last
     * end clamped from 13 to 10.
     */
    SegmentedByteString(Buffer buffer, int byteCount) {
        super(null);
        Util.checkOffsetAndCount(buffer.size, 0, byteCount);
        // Walk through the buffer to count how many segments we'll need.
        int offset = 0;
        int segmentCount = 0;
        for (Segment s = buffer.head; offset < byteCount; s = s.next) {
            // Each segment must add at least one byte, which keeps the end offsets strictly
            // increasing as segmentIndex's binary search needs.
            if (s.limit == s.pos) {
                throw new AssertionError("s.limit == s.pos");
            }
            offset += s.limit - s.pos;
            segmentCount++;
        }
        // Walk through the buffer again to assign segments and build the directory.
        segments = new byte[segmentCount][];
        directory = new int[segmentCount * 2];
        offset = 0;
        segmentCount = 0;
        for (Segment s = buffer.head; offset < byteCount; s = s.next) {
            segments[segmentCount] = s.data;
            offset += s.limit - s.pos;
            // The last segment may hold more than was asked for; clamping keeps size() equal to
            // byteCount.
            if (offset > byteCount) {
                offset = byteCount;
            }
            directory[segmentCount] = offset;
            directory[segments.length + segmentCount] = s.pos;
            // The segment's data array is now also held by this string, so the segment is marked
            // shared.
            s.shared = true;
            segmentCount++;
        }
    }

    @Override public String utf8() {
        return toByteString().utf8();
    }

    @Override public String base64() {
        return toByteString().base64();
    }

    @Override public String hex() {
        return toByteString().hex();
    }

    @Override public ByteString toAsciiLowerCase() {
        return toByteString().toAsciiLowerCase();
    }

    @Override public ByteString toAsciiUpperCase() {
        return toByteString().toAsciiUpperCase();
    }

    @Override public ByteString md5() {
        return toByteString().md5();
    }

    @Override public ByteString substring(int beginIndex, int endIndex) {
        return toByteString().substring(beginIndex, endIndex);
    }

    @Override public byte getByte(int pos) {
        Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
        int segment = segmentIndex(pos);
        // Subtracting the segment's starting offset and adding its start position maps the logical
        // index into the segment's array. With ends [3, 7] and starts [0, 2], pos 5 falls in
        // segment 1 and reads index 5 - 3 + 2 = 4.
        int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
        int segmentPos = directory[segments.length + segment];
        return segments[segment][pos - segmentOffset + segmentPos];
    }

    /** Returns the segment that contains byte {@code offset}. */
    private int segmentIndex(int offset) {
        // End offsets are exclusive, so byte offset lies in the first segment whose end is at
        // least offset + 1. With ends [3, 7, 10], offset 3 searches 4, misses with insertion point
        // 1, and ~result gives segment 1; offset 6 searches 7 and finds index 1 directly.
        int result = Arrays.binarySearch(directory, 0, segments.length, offset + 1);
        return result >= 0 ? result : ~result;
    }

    @Override public int size() {
        return directory[segments.length - 1];
    }

    @Override public byte[] toByteArray() {
        byte[] result = new byte[directory[segments.length - 1]];
        int offset = 0;
        for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
            int segmentPos = directory[segmentCount + s];
            int nextOffset = directory[s];
            System.arraycopy(segments[s], segmentPos, result, offset, nextOffset - offset);
            offset = nextOffset;
        }
        return result;
    }

    @Override void writeTo(Buffer buffer) {
        int offset = 0;
        for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
            int segmentPos = directory[segmentCount + s];
            int nextOffset = directory[s];

            final byte[] segment;
            final int pos;
            final int limit;
            segment = segments[s];
            pos = segmentPos;
            limit = pos + (nextOffset - offset);
            Segment s1 = new Segment(segment, pos, limit, true, false);
            // An empty buffer gets a one-element circular list whose prev and next point to
            // itself; otherwise the new segment is pushed after the tail, head.prev.
            if (buffer.head == null) {
                buffer.head = s1.prev = s1.next = s1;
            } else {
                buffer.head.prev.push(s1);
            }
            offset = nextOffset;
        }
        buffer.size += offset;
    }

    @Override public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        if (offset < 0 || offset > size() - byteCount) return false;
        int s = segmentIndex(offset);
        while (byteCount > 0) {
            int segmentOffset = (s == 0) ? 0 : directory[s - 1];
            int segmentLimit = directory[s] - segmentOffset + segmentOffset;
            // This leaves directory[s] - offset, the bytes left in the current segment, capped at
            // byteCount; later iterations start at the beginning of each next segment.
            segmentLimit = Math.min(byteCount, segmentLimit - offset);
            int segmentPos = directory[segments.length + s];
            int segmentIndex = offset - segmentOffset + segmentPos;
            // A range spanning several segments becomes one comparison call per segment against
            // the other string.
            if (!other.rangeEquals(otherOffset, segments[s], segmentIndex, segmentLimit)) {
                return false;
            }
            offset += segmentLimit;
            otherOffset += segmentLimit;
            byteCount -= segmentLimit;
            s++;
        }
        return true;
    }
    @Override public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        if (offset < 0 || offset > size() - byteCount
                || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }
        int s = segmentIndex(offset);
        while (byteCount > 0) {
            int segmentOffset = (s == 0) ? 0 : directory[s - 1];
            int segmentLimit = directory[s] - segmentOffset + segmentOffset;
            segmentLimit = Math.min(byteCount, segmentLimit - offset);
            int segmentPos = directory[segments.length + s];
            int segmentIndex = offset - segmentOffset + segmentPos;
            if (!Util.arrayRangeEquals(segments[s], segmentIndex, other, otherOffset, segmentLimit)) {
                return false;
            }
            offset += segmentLimit;
            otherOffset += segmentLimit;
            byteCount -= segmentLimit;
            s++;
        }
        return true;
    }
    private ByteString toByteString() {
        return new ByteString(toByteArray());
    }
    @Override byte[] internalArray() {
        return toByteArray();
    }
    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ByteString) {
            ByteString that = (ByteString) o;
            if (that.size() == size() && rangeEquals(0, that, 0, size())) {
                return true;
            }
        }
        return false;
    }

    @Override public int hashCode() {
        // A cached value of 0 is taken as not yet computed.
        int result = this.hash;
        if (result != 0) return result;
        result = 1;
        for (int s = 0, segmentCount = segments.length, pos = 0; s < segmentCount; s++) {
            byte[] segment = segments[s];
            int segmentPos = directory[segmentCount + s];
            int nextSegmentOffset = directory[s];
            int segmentSize = nextSegmentOffset - pos;
            for (int i = segmentPos, limit = segmentPos + segmentSize; i < limit; i++) {
                // Same arithmetic as Arrays.hashCode over the flat bytes: start at 1, then 31 *
                // result + byte, with bytes sign-extended. For bytes {1, 2} this gives 31 * 32 + 2
                // = 994.
                result = 31 * result + (int) segment[i];
            }
            pos = nextSegmentOffset;
        }
        this.hash = result;
        return result;
    }
    @Override public String toString() {
        return toByteString().toString();
    }
}
