/*
 * Lists four symbolic-link treatments; the enum itself attaches no behaviour.
 */
package solrafen.frameworks.browse;

public enum BrowseSymbolicLinkMethod {
    COPY,
    FOLLOW,
    COPY_FORCE,
    SKIP;
}
