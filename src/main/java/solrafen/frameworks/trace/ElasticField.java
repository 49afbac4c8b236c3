/*
 * Formats a timing as a bracketed key=value field; e.g. BROWSE.toField(" ls ", 12) trims the
 * method and gives "[browse.ls.elapsed_ms=12]".
 */
package solrafen.frameworks.trace;

/**
 * Fields appended to log lines so that a log indexer can pick up timings.
 */
public enum ElasticField
{
    BROWSE("browse");

    private final String mPrefix;

    ElasticField(String pPrefix)
    {
        mPrefix = pPrefix;
    }

    /**
     * @return a field such as "[browse.ls.elapsed_ms=12]".
     */
    public String toField(String pMethod, long pElapsedMillis)
    {
        return "[" + mPrefix + "." + pMethod.trim() + ".elapsed_ms=" + pElapsedMillis + "]";
    }
}
