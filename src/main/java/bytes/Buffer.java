package bytes;

/**
 * A collection of bytes held in a circular list of segments.
 */
public final class Buffer {
    /** The first segment, or null when the buffer is empty. Its prev is the tail. */
    Segment head;
    /** The number of readable bytes in all segments. */
    long size;
}
