/*
 * Unchecked, so it passes out of the builder's visit calls; the tests compare its message exactly.
 */
package unnamed;

/** Thrown when the source cannot be turned into an AST, e.g. for an integer constant out of range. */
public class ParseFailure extends RuntimeException {
    /** The source line, or -1 where it is not known. */
    public final int line;

    public ParseFailure(int line, String message) {
        super(message);
        this.line = line;
    }
}
