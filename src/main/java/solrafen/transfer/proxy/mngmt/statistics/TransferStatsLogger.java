/*
 * Measures transfer activity in fixed intervals by keeping the collector's cumulative counters
 * from the previous report and subtracting them from fresh readings. The constructor takes the
 * first baseline. Each getTransferStatsReport call turns the differences into parts per active
 * session and megabits per second, adds the shared-memory pool utilization, and then moves the
 * baseline forward. One lock guards the baseline, so concurrent callers each get a separate,
 * non-overlapping interval.
 */
package solrafen.transfer.proxy.mngmt.statistics;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.pool.NativePoolStatistics;
import solrafen.frameworks.io.pool.SystemBufferPool;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.transfer.proxy.TrapProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the counters of a {@link TransferStatsCollector} into a {@link TransferStatsReport} for
 * each interval between two calls. The first report comes one period (property
 * solrafen.trap.status-report.period, seconds, default 5) after construction.
 */
public class TransferStatsLogger
{
    private static final Logger sLog = LoggerFactory.getLogger(TransferStatsLogger.class);

    private final TransferStatsCollector mCollector;
    /**
     * Report period in nanoseconds, so it can be compared directly with System.nanoTime
     * differences.
     */
    private final long mPeriodNanos;

    // guarded by this: state at the previous report (or at construction)
    private boolean mStarted;
    /**
     * Read and written only under the object's lock, together with the four counter baselines
     * below.
     */
    private long mLastTime;
    private long mLastUploadParts;
    private long mLastUploadBytes;
    private long mLastDownloadParts;
    private long mLastDownloadBytes;

    public TransferStatsLogger(TransferStatsCollector pCollector)
    {
        mCollector = pCollector;
        // The property is in whole seconds: the default 5 becomes 5,000,000,000 ns.
        mPeriodNanos = ConfigProps.getLongProperty(System.getProperties(),
            TrapProperties.TRAP_STATUS_REPORT_PERIOD_PROP, TrapProperties.TRAP_STATUS_REPORT_PERIOD_DEF) * 1000000000L;
        // Activity before construction never appears in a report, because the counters are read
        // here as the starting baseline.
        mLastTime = System.nanoTime();
        mLastUploadParts = pCollector.getFinishedParts(TransferDirection.UPLOAD);
        mLastUploadBytes = pCollector.getTransferredBytes(TransferDirection.UPLOAD);
        mLastDownloadParts = pCollector.getFinishedParts(TransferDirection.DOWNLOAD);
        mLastDownloadBytes = pCollector.getTransferredBytes(TransferDirection.DOWNLOAD);
    }

    /**
     * @return {@link TransferStatsReport#NOT_STARTED} during the first period, then a report over
     *         the interval since the previous report; null if the statistics could not be read.
     */
    public synchronized TransferStatsReport getTransferStatsReport()
    {
        long now = System.nanoTime();
        if (!mStarted)
        {
            // The period is only checked before the first report; after that, every call reports
            // whatever interval has passed, however short.
            if (now - mLastTime < mPeriodNanos)
            {
                return TransferStatsReport.NOT_STARTED;
            }
            mStarted = true;
        }
        try
        {
            // For example, 5,000,000,000 ns elapsed gives 5.0 seconds.
            double seconds = (now - mLastTime) / 1e9;
            long upParts = mCollector.getFinishedParts(TransferDirection.UPLOAD);
            long upBytes = mCollector.getTransferredBytes(TransferDirection.UPLOAD);
            long downParts = mCollector.getFinishedParts(TransferDirection.DOWNLOAD);
            long downBytes = mCollector.getTransferredBytes(TransferDirection.DOWNLOAD);
            TransferStatsReport report = new TransferStatsReport(
                    average(upParts - mLastUploadParts, mCollector.getActiveSessions(TransferDirection.UPLOAD)),
                    mbps(upBytes - mLastUploadBytes, seconds),
                    average(downParts - mLastDownloadParts, mCollector.getActiveSessions(TransferDirection.DOWNLOAD)),
                    mbps(downBytes - mLastDownloadBytes, seconds),
                    getSharedMemoryStatistics());
            // The baseline moves only after the report is built, so a failed read leaves it in
            // place and the next report covers both intervals.
            mLastTime = now;
            mLastUploadParts = upParts;
            mLastUploadBytes = upBytes;
            mLastDownloadParts = downParts;
            mLastDownloadBytes = downBytes;
            if (sLog.isDebugEnabled())
            {
                sLog.debug("Transfer statistics over " + Math.round(seconds * 1000) + " ms: " + report);
            }
            return report;
        }
        catch (RuntimeException e)
        {
            sLog.warn("Could not collect transfer statistics: " + e);
            return null;
        }
    }

    private SharedMemoryStatistics getSharedMemoryStatistics()
    {
        SystemBufferPool pool = mCollector.getSystemBufferPool();
        if (pool == null || pool.isClosed())
        {
            return null;
        }
        NativePoolStatistics stats = pool.getStatistics();
        NativePoolStatistics.Pool[] pools = stats.getPools();
        // Only the first pool counts: capacity 1000 with 250 available gives 75.0; no pools or
        // zero capacity gives 0.0.
        double utilization = pools.length == 0 || pools[0].getCapacity() == 0 ? 0.0
                : (pools[0].getCapacity() - pools[0].getAvailable()) * 100.0 / pools[0].getCapacity();
        return new SharedMemoryStatistics(stats, utilization);
    }

    private static double average(long pParts, int pSessions)
    {
        // Parts finished in the interval divided by the sessions active now: 30 parts and 3
        // sessions give 10.0; no sessions gives 0.0.
        return pSessions > 0 ? (double)pParts / pSessions : 0.0;
    }

    private static double mbps(long pBytes, double pSeconds)
    {
        // Bytes become megabits per second: 12,500,000 bytes in 5.0 s is 100 megabits, so 20.0
        // Mbps.
        return pSeconds > 0 ? pBytes * 8 / 1e6 / pSeconds : 0.0;
    }
}
