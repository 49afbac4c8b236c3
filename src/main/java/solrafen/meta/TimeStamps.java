/*
 * Carries last-modified, access and creation times through the StatTimes constructor;
 * NULL_TIME_STAMP sets all three to -1.
 */
package solrafen.meta;

import solrafen.frameworks.io.StatTimes;

public class TimeStamps extends StatTimes
{
    public static final TimeStamps NULL_TIME_STAMP = new TimeStamps(-1, -1, -1);
    public TimeStamps(long pLastModifiedTime, long pAccessTime, long pCreationTime)
    {
        super(pLastModifiedTime, pAccessTime, pCreationTime);
    }
}
