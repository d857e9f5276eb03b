/*
 * Immutable pair stored in MethodDecl.params and printed by Example as type then name.
 */
package unnamed;

/** One method parameter: its type text and its name. */
public final class TypedName {
    public final String type;
    public final String name;

    public TypedName(String type, String name) {
        this.type = type;
        this.name = name;
    }
}
