/*
 * Decides by the declaration order of the Version constants.
 */
package unnamed;

import cd.meta_hidden.Version;

public final class VersionCheck {
    /** The version that these sources are built as: the completed parser. */
    private static final Version CURRENT = Version.CD_HW_PARSER_SOL;

    /** Whether the current version lies from {@code from} up to, not including, {@code to}. */
    public static boolean matches(Version from, Version to) {
        // E.g. matches(CD_HW_PARSER, CD_HW_PARSER_SOL) is false: CURRENT equals to, and the upper
        // bound is excluded.
        return from.compareTo(CURRENT) <= 0 && CURRENT.compareTo(to) < 0;
    }
}
