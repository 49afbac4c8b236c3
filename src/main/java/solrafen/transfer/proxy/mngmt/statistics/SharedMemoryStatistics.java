/*
 * Pairs a native pool snapshot with the main pool's utilization figure for one report; both values
 * are fixed at construction.
 */
package solrafen.transfer.proxy.mngmt.statistics;

import solrafen.frameworks.io.pool.NativePoolStatistics;

/**
 * Shared-memory part of a {@link TransferStatsReport}: the native pool snapshot and the main pool's
 * utilization.
 */
public class SharedMemoryStatistics
{
    private final NativePoolStatistics mNativePoolStatistics;
    /**
     * A percentage of buffers in use; e.g. 48 of 64 buffers in use gives 75.0.
     */
    private final double mMainPoolAvgUtilization;

    public SharedMemoryStatistics(NativePoolStatistics pNativePoolStatistics, double pMainPoolAvgUtilization)
    {
        mNativePoolStatistics = pNativePoolStatistics;
        mMainPoolAvgUtilization = pMainPoolAvgUtilization;
    }

    public NativePoolStatistics getNativePoolStatistics()
    {
        return mNativePoolStatistics;
    }

    /**
     * @return the percentage (0 to 100) of the main pool's buffers in use when the report was
     *         taken.
     */
    public double getMainPoolAvgUtilization()
    {
        return mMainPoolAvgUtilization;
    }
}
