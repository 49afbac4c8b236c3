/*
 * Immutable holder of three file times, kept in FileInfo and passed to the create and mkdir
 * requests of AsyncBrowseSession.
 */
package solrafen.frameworks.io;

/**
 * File times in milliseconds since the epoch; -1 means unknown.
 */
public class StatTimes
{
    private final long mLastModifiedTime;
    private final long mAccessTime;
    private final long mCreationTime;

    public StatTimes(long pLastModifiedTime, long pAccessTime, long pCreationTime)
    {
        mLastModifiedTime = pLastModifiedTime;
        mAccessTime = pAccessTime;
        mCreationTime = pCreationTime;
    }

    /**
     * @return true for null or when no time is known.
     */
    public static boolean isNull(StatTimes pTimes)
    {
        // Any negative time counts as unknown, not only -1; (-1, 5, -1) is not null because the
        // access time is known.
        return pTimes == null || (pTimes.mLastModifiedTime < 0 && pTimes.mAccessTime < 0 && pTimes.mCreationTime < 0);
    }

    public long getLastModifiedTime()
    {
        return mLastModifiedTime;
    }

    public long getAccessTime()
    {
        return mAccessTime;
    }

    public long getCreationTime()
    {
        return mCreationTime;
    }

    @Override
    public String toString()
    {
        return "mtime: " + mLastModifiedTime + ", atime: " + mAccessTime + ", ctime: " + mCreationTime;
    }
}
