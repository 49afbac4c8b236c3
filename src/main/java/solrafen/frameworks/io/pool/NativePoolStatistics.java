/*
 * Holds one point-in-time view of native buffer pools: each pool with its capacity, free count and
 * exhaustion time, and each session with the indexes of the buffers it owns, grouped by pool name.
 * Sessions refer to pools by name only, so OwnedBuffers.getPool is matched against Pool.getName,
 * as PoolStatsLogger does. Every field is final and set once in a constructor. The arrays are kept
 * and returned as passed, not copied, so the producer and all readers share them.
 */
package solrafen.frameworks.io.pool;

/**
 * Immutable snapshot of native buffer pools and of the sessions owning their buffers, taken by
 * {@link SystemBufferPool#getStatistics()}. Times are in milliseconds since the epoch.
 */
public class NativePoolStatistics
{
    /**
     * Reference point for every duration computed from this snapshot; PoolStatsLogger subtracts
     * exhaustion and taken-since times from it.
     */
    private final long mTimestamp;
    private final Pool[] mPools;
    private final Session[] mSessions;

    public NativePoolStatistics(long pTimestamp, Pool[] pPools, Session[] pSessions)
    {
        mTimestamp = pTimestamp;
        mPools = pPools;
        mSessions = pSessions;
    }

    /**
     * @return when the snapshot was taken.
     */
    public long getTimestamp()
    {
        return mTimestamp;
    }

    public Pool[] getPools()
    {
        return mPools;
    }

    /**
     * @return the sessions that own buffers.
     */
    public Session[] getSessions()
    {
        return mSessions;
    }

    /**
     * State of one pool.
     */
    public static class Pool
    {
        private final String mName;
        private final int mCapacity;
        private final int mAvailable;
        /**
         * -1 while the pool still has a free buffer; otherwise an epoch time in milliseconds,
         * subtracted from the snapshot timestamp to get how long the pool has been empty.
         */
        private final long mExhaustedSince;

        public Pool(String pName, int pCapacity, int pAvailable, long pExhaustedSince)
        {
            mName = pName;
            mCapacity = pCapacity;
            mAvailable = pAvailable;
            mExhaustedSince = pExhaustedSince;
        }

        public String getName()
        {
            return mName;
        }

        /**
         * @return the number of buffers of the pool.
         */
        public int getCapacity()
        {
            return mCapacity;
        }

        /**
         * @return the number of free buffers.
         */
        public int getAvailable()
        {
            return mAvailable;
        }

        /**
         * @return since when no buffer is free, or -1 if some are.
         */
        public long getExhaustedSince()
        {
            return mExhaustedSince;
        }
    }

    /**
     * Buffers owned by one session (buffer owner).
     */
    public static class Session
    {
        private final String mSession;
        /**
         * Null rather than empty when the session owns nothing, so readers must check before
         * looping.
         */
        private final OwnedBuffers[] mOwnedBuffers;
        /**
         * Covers the session as a whole, not one pool; -1 means it can still take more buffers.
         */
        private final long mAllBuffersTakenSince;

        public Session(String pSession, OwnedBuffers[] pOwnedBuffers, long pAllBuffersTakenSince)
        {
            mSession = pSession;
            mOwnedBuffers = pOwnedBuffers;
            mAllBuffersTakenSince = pAllBuffersTakenSince;
        }

        /**
         * @return the owner name, possibly with a direction prefix such as "u:" or "d:".
         */
        public String getSession()
        {
            return mSession;
        }

        /**
         * @return the owned buffers, one entry per pool, or null when it owns none.
         */
        public OwnedBuffers[] getOwnedBuffers()
        {
            return mOwnedBuffers;
        }

        /**
         * @return since when the session holds all the buffers it may hold, or -1 if it does not.
         */
        public long getAllBuffersTakenSince()
        {
            return mAllBuffersTakenSince;
        }
    }

    /**
     * Indexes of the buffers a session owns in one pool.
     */
    public static class OwnedBuffers
    {
        private final String mPool;
        /**
         * Buffer indexes within the pool named by mPool; an index means something only together
         * with that name.
         */
        private final int[] mBuffers;

        public OwnedBuffers(String pPool, int[] pBuffers)
        {
            mPool = pPool;
            mBuffers = pBuffers;
        }

        public String getPool()
        {
            return mPool;
        }

        public int[] getBuffers()
        {
            return mBuffers;
        }
    }
}
