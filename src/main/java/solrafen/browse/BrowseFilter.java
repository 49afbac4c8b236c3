/*
 * Extends FileSet with include and exclude patterns, partial and resume suffixes and a source
 * base, and adds two factories that leave unset arguments null.
 */
package solrafen.browse;

import solrafen.frameworks.browse.FileSet;

public class BrowseFilter extends FileSet {

    public BrowseFilter(final String[] pIncludedPatterns, final String[] pExcludedPatterns,
                        final String pPartialSuffix, final String pResumeSuffix, final String pSourceBase) {
        super(pIncludedPatterns, pExcludedPatterns, pPartialSuffix, pResumeSuffix, pSourceBase);
    }

    public static BrowseFilter empty() {
        return new BrowseFilter(null, null, null, null, null);
    }

    /**
     * Only the included patterns are set; the other four arguments stay null.
     */
    public static BrowseFilter withIncluded(final String[] pIncluded) {
        return new BrowseFilter(pIncluded, null, null, null, null);
    }

}
