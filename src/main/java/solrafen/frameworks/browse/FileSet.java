/*
 * Decides which entries of a tree are taken. The constructor compiles the globs once into regular
 * expressions. isSelected then reduces each path to one relative to the source base and tests
 * exclusions, directory status, leftover suffixes and inclusions, in that order. All settings are
 * final, so one instance can be reused for every entry.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.io.RemoteFile;

import java.util.regex.Pattern;

/**
 * Selects files by include and exclude patterns. Patterns are globs: '*' and '?' stay within a
 * path segment, '**' crosses segments; a pattern without '/' is matched against the base name, one
 * with '/' against the path relative to the source base. Files ending with the partial or the
 * resume suffix are transfer leftovers and never selected.
 */
public class FileSet {
    private final Pattern[] mIncluded;
    private final Pattern[] mExcluded;
    private final String mPartialSuffix;
    private final String mResumeSuffix;
    private final String mSourceBase;

    /**
     * Null or empty included patterns select every file; null arguments select no exclusions.
     */
    public FileSet(final String[] pIncluded, final String[] pExcluded, final String pPartialSuffix,
                   final String pResumeSuffix, final String pSourceBase) {
        mIncluded = compile(pIncluded);
        mExcluded = compile(pExcluded);
        mPartialSuffix = pPartialSuffix;
        mResumeSuffix = pResumeSuffix;
        // The base is kept without leading or trailing slashes, the same way isSelected normalises
        // paths; for example "/data/in/" becomes "data/in".
        mSourceBase = pSourceBase == null ? "" : stripSlashes(pSourceBase);
    }

    private static String stripSlashes(final String pPath) {
        final String path = RemoteFile.stripTrailingSlashes(pPath);
        int start = 0;
        // Leading slashes are dropped after the trailing ones, so "///" first becomes "/" and then
        // "".
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return path.substring(start);
    }

    private static Pattern[] compile(final String[] pGlobs) {
        if (pGlobs == null) {
            return new Pattern[0];
        }
        final Pattern[] result = new Pattern[pGlobs.length];
        for (int i = 0; i < pGlobs.length; i++) {
            // A leading slash is stripped first, so "/x" has no '/' left and matches a base name x
            // at any level, not only at the top.
            final String glob = stripSlashes(pGlobs[i]);
            // a pattern without '/' matches the base name at any level
            result[i] = Pattern.compile((glob.contains("/") ? "" : "(?:.*/)?") + toRegex(glob));
        }
        return result;
    }

    static String toRegex(final String pGlob) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pGlob.length(); i++) {
            final char c = pGlob.charAt(i);
            if (c == '*' && i + 1 < pGlob.length() && pGlob.charAt(i + 1) == '*') {
                sb.append(".*");
                i++;
            } else if (c == '*') {
                sb.append("[^/]*");
            } else if (c == '?') {
                sb.append("[^/]");
            } else {
                // Every other character is quoted on its own, so '.', '+' or '[' in a glob match
                // only themselves.
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return sb.toString();
    }

    private static boolean matches(final Pattern[] pPatterns, final String pRelative) {
        for (final Pattern p : pPatterns) {
            if (p.matcher(pRelative).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param pPath      path of the entry, absolute or relative to the source base.
     * @param pDirectory true for a directory: include patterns and suffixes apply to files only.
     * @return true when the entry is selected.
     */
    public boolean isSelected(final String pPath, final boolean pDirectory) {
        String relative = stripSlashes(pPath);
        // Only a path strictly under the base is shortened. With base data/in,
        // "/data/in/sub/x.tmp" becomes sub/x.tmp, while data/in itself and data/inner/y stay as
        // they are.
        if (mSourceBase.length() > 0 && relative.startsWith(mSourceBase + "/")) {
            relative = relative.substring(mSourceBase.length() + 1);
        }
        final String baseName = relative.substring(relative.lastIndexOf('/') + 1);
        // Exclusions are tested first and also apply to directories, so an excluded directory is
        // rejected even though directories skip the other tests.
        if (matches(mExcluded, relative)) {
            return false;
        }
        if (pDirectory) {
            return true;
        }
        // Suffixes are tested on the base name and ignored when null or empty. With partial suffix
        // .part, sub/x.part is rejected even if an include pattern matches it.
        if ((mPartialSuffix != null && mPartialSuffix.length() > 0 && baseName.endsWith(mPartialSuffix))
            || (mResumeSuffix != null && mResumeSuffix.length() > 0 && baseName.endsWith(mResumeSuffix))) {
            return false;
        }
        return mIncluded.length == 0 || matches(mIncluded, relative);
    }
}
