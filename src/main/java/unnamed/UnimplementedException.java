package unnamed;

/** Thrown where a part is not written in the version that these sources are built as. */
public class UnimplementedException extends RuntimeException {
}
