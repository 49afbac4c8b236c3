/*
 * Answers alarm questions on a pool snapshot: whether a pool, picked by its index in the pool
 * array, has been empty for a given time, and which sessions holding its buffers have held their
 * full allowance that long. Both go through getPool, which turns a null snapshot, a null pool
 * array or an index out of range into null, so the checks answer false or an empty array instead
 * of throwing.
 */
package solrafen.frameworks.io.pool;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks on {@link NativePoolStatistics} snapshots. Durations are in milliseconds and are measured up
 * to the snapshot's timestamp; a missing pool index gives a negative answer.
 */
public final class PoolStatsLogger
{
    private PoolStatsLogger()
    {
    }

    /**
     * @param pDurationMs 0 means exhausted at the time of the snapshot.
     * @return true if the pool at pPoolIndex has had no free buffer for at least pDurationMs.
     */
    public static boolean isPoolExhaustedSince(NativePoolStatistics pStats, int pPoolIndex, long pDurationMs)
    {
        // Example: timestamp 10000, exhausted since 7000 and duration 3000 give 3000 >= 3000, so
        // true; with exhausted since -1 the second test already fails.
        NativePoolStatistics.Pool pool = getPool(pStats, pPoolIndex);
        return pool != null && pool.getExhaustedSince() >= 0
                && pStats.getTimestamp() - pool.getExhaustedSince() >= pDurationMs;
    }

    /**
     * @return the sessions that have held all their allowed buffers of the pool at pPoolIndex for
     *         at least pDurationMs; never null.
     */
    public static String[] getSessionsWithAllBuffersTakenSince(NativePoolStatistics pStats, int pPoolIndex,
                                                               long pDurationMs)
    {
        NativePoolStatistics.Pool pool = getPool(pStats, pPoolIndex);
        List<String> sessions = new ArrayList<>();
        if (pool != null)
        {
            // pStats is non-null here because getPool returned a pool.
            for (NativePoolStatistics.Session s : pStats.getSessions())
            {
                // The taken-since time belongs to the session, not the pool; the pool only narrows
                // the list to sessions holding at least one of its buffers, matched by name.
                if (s.getAllBuffersTakenSince() >= 0
                        && pStats.getTimestamp() - s.getAllBuffersTakenSince() >= pDurationMs
                        && ownsBuffersOf(s, pool.getName()))
                {
                    sessions.add(s.getSession());
                }
            }
        }
        return sessions.toArray(new String[0]);
    }

    private static NativePoolStatistics.Pool getPool(NativePoolStatistics pStats, int pPoolIndex)
    {
        NativePoolStatistics.Pool[] pools = pStats == null ? null : pStats.getPools();
        return pools == null || pPoolIndex < 0 || pPoolIndex >= pools.length ? null : pools[pPoolIndex];
    }

    private static boolean ownsBuffersOf(NativePoolStatistics.Session pSession, String pPool)
    {
        if (pSession.getOwnedBuffers() != null)
        {
            for (NativePoolStatistics.OwnedBuffers owned : pSession.getOwnedBuffers())
            {
                if (pPool.equals(owned.getPool()))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
