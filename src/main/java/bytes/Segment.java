package bytes;

/**
 * A piece of a buffer: the readable bytes of data run from pos to limit.
 */
final class Segment {
    final byte[] data;
    /** The next byte to read. */
    int pos;
    /** The first byte after the readable ones. */
    int limit;
    /** True when other segments or byte strings read the same data array. */
    boolean shared;
    /** True when this segment owns data and may append to it. */
    boolean owner;
    Segment next;
    Segment prev;

    Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = shared;
        this.owner = owner;
    }

    /** Inserts segment after this one in the circular list and returns it. */
    Segment push(Segment segment) {
        // Both links of the new segment are set before the neighbours change. next must still
        // point at the old successor when next.prev is rewired.
        segment.prev = this;
        segment.next = next;
        next.prev = segment;
        next = segment;
        return segment;
    }
}
