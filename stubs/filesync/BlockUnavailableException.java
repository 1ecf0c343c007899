package filesync;

/**
 * Replacement for the filesync library, written from this project's callers: a CopyBlock names a
 * block that the receiving file does not hold.
 */
public class BlockUnavailableException extends Exception {
}
