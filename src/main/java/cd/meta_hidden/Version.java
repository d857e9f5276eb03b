/*
 * Declaration order matters: VersionCheck compares these constants by ordinal.
 */
package cd.meta_hidden;

/** The versions of these sources, in order: the parser still to be written, then the completed one. */
public enum Version {
    CD_HW_PARSER, CD_HW_PARSER_SOL
}
