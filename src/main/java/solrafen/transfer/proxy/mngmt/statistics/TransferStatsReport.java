/*
 * Holds one interval's figures as immutable values: average parts per session and aggregate
 * megabits per second for each direction, plus optional shared-memory statistics.
 * TransferStatsLogger fills it in. toString formats it as a single log line that does not depend
 * on the default locale.
 */
package solrafen.transfer.proxy.mngmt.statistics;

import java.util.Locale;

/**
 * Transfer activity over one report interval, built by {@link TransferStatsLogger}.
 */
public class TransferStatsReport
{
    /**
     * Returned, and compared by identity, until the first interval has elapsed.
     */
    public static final TransferStatsReport NOT_STARTED = new TransferStatsReport(0.0, 0.0, 0.0, 0.0, null);

    /**
     * Each field is set once in the constructor; the object is never changed afterwards.
     */
    private final double mUploadAveragePartsCount;
    private final double mUploadAggregatedMbps;
    private final double mDownloadAveragePartsCount;
    private final double mDownloadAggregatedMbps;
    /**
     * Null in NOT_STARTED and whenever the logger finds no open system buffer pool.
     */
    private final SharedMemoryStatistics mSharedMemoryStatistics;

    /**
     * Values are stored as given, without range checks; the logger supplies 0.0 when there are no
     * sessions or no elapsed time.
     */
    public TransferStatsReport(double pUploadAveragePartsCount, double pUploadAggregatedMbps,
                               double pDownloadAveragePartsCount, double pDownloadAggregatedMbps,
                               SharedMemoryStatistics pSharedMemoryStatistics)
    {
        mUploadAveragePartsCount = pUploadAveragePartsCount;
        mUploadAggregatedMbps = pUploadAggregatedMbps;
        mDownloadAveragePartsCount = pDownloadAveragePartsCount;
        mDownloadAggregatedMbps = pDownloadAggregatedMbps;
        mSharedMemoryStatistics = pSharedMemoryStatistics;
    }

    /**
     * @return the parts uploaded in the interval per active upload session.
     */
    public double getUploadAveragePartsCount()
    {
        return mUploadAveragePartsCount;
    }

    /**
     * @return the upload rate of all sessions over the interval, in megabits per second.
     */
    public double getUploadAggregatedMbps()
    {
        return mUploadAggregatedMbps;
    }

    /**
     * @return the parts downloaded in the interval per active download session.
     */
    public double getDownloadAveragePartsCount()
    {
        return mDownloadAveragePartsCount;
    }

    /**
     * @return the download rate of all sessions over the interval, in megabits per second.
     */
    public double getDownloadAggregatedMbps()
    {
        return mDownloadAggregatedMbps;
    }

    /**
     * @return the shared-memory statistics, or null when there is no open system pool.
     */
    public SharedMemoryStatistics getSharedMemoryStatistics()
    {
        return mSharedMemoryStatistics;
    }

    @Override
    public String toString()
    {
        // Locale.US keeps the decimal point as a dot, so 20.0 prints as "20.00". The utilization
        // is printed with a literal percent sign, or as "n/a" when there are no shared-memory
        // statistics.
        return String.format(Locale.US, "avg-parts-up [%.2f], agg-bw-up [%.2f Mbps], avg-parts-down [%.2f], "
                + "agg-bw-down [%.2f Mbps], shm-utilization [%s]", mUploadAveragePartsCount, mUploadAggregatedMbps,
                mDownloadAveragePartsCount, mDownloadAggregatedMbps, mSharedMemoryStatistics == null ? "n/a"
                        : String.format(Locale.US, "%.2f%%", mSharedMemoryStatistics.getMainPoolAvgUtilization()));
    }
}
