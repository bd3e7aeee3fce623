package bytes;

/**
 * The time a sink may take for its work. A plain timeout sets no limit.
 */
public class Timeout {
}
