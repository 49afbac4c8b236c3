/*
 * Keeps daemon-wide counters in atomics, so session and transfer threads update them without
 * locks. startSession and finishSession map a config to the upload or download session counter by
 * its type and direction. They must be called in pairs with the same config, or the active counts
 * drift. partFinished adds one part and its bytes to one direction's totals, which only grow since
 * nothing here resets them; the package-private getters read them for reports.
 */
package solrafen.transfer.proxy.mngmt.statistics;

import solrafen.frameworks.io.pool.SystemBufferPool;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.session.TransferSessionConfig;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Daemon-wide transfer counters: active upload and download sessions, and the parts and bytes
 * transferred so far in each direction. {@link TransferStatsLogger} turns them into periodic
 * reports. Thread-safe.
 */
public class TransferStatsCollector
{
    private final AtomicInteger mUploadSessions = new AtomicInteger();
    private final AtomicInteger mDownloadSessions = new AtomicInteger();
    private final AtomicLong mUploadParts = new AtomicLong();
    private final AtomicLong mUploadBytes = new AtomicLong();
    private final AtomicLong mDownloadParts = new AtomicLong();
    private final AtomicLong mDownloadBytes = new AtomicLong();
    /**
     * Volatile because TrapServices sets it once the pool exists, while reporting threads read it.
     */
    private volatile SystemBufferPool mSystemBufferPool;

    /**
     * Counts an upload or download session as active; other sessions (browse) are ignored.
     */
    public void startSession(SessionConfig pConfig)
    {
        AtomicInteger sessions = getSessions(pConfig);
        if (sessions != null)
        {
            sessions.incrementAndGet();
        }
    }

    /**
     * Counts the session started with the same config as finished.
     */
    public void finishSession(SessionConfig pConfig)
    {
        AtomicInteger sessions = getSessions(pConfig);
        if (sessions != null)
        {
            sessions.decrementAndGet();
        }
    }

    /**
     * Records a finished part (block) of pBytes bytes transferred in pDirection.
     */
    public void partFinished(TransferDirection pDirection, long pBytes)
    {
        // Directions other than UPLOAD and DOWNLOAD, null included, are ignored.
        if (pDirection == TransferDirection.UPLOAD)
        {
            mUploadParts.incrementAndGet();
            // Example: two 1048576-byte uploads give 2 parts and 2097152 bytes.
            mUploadBytes.addAndGet(pBytes);
        }
        else if (pDirection == TransferDirection.DOWNLOAD)
        {
            mDownloadParts.incrementAndGet();
            mDownloadBytes.addAndGet(pBytes);
        }
    }

    public SystemBufferPool getSystemBufferPool()
    {
        return mSystemBufferPool;
    }

    /**
     * @param pPool the pool whose statistics go into the reports; null for none.
     */
    public void setSystemBufferPool(SystemBufferPool pPool)
    {
        mSystemBufferPool = pPool;
    }

    int getActiveSessions(TransferDirection pDirection)
    {
        // Any direction other than UPLOAD, null included, reads the download counter.
        return pDirection == TransferDirection.UPLOAD ? mUploadSessions.get() : mDownloadSessions.get();
    }

    long getFinishedParts(TransferDirection pDirection)
    {
        return pDirection == TransferDirection.UPLOAD ? mUploadParts.get() : mDownloadParts.get();
    }

    long getTransferredBytes(TransferDirection pDirection)
    {
        return pDirection == TransferDirection.UPLOAD ? mUploadBytes.get() : mDownloadBytes.get();
    }

    private AtomicInteger getSessions(SessionConfig pConfig)
    {
        // Only transfer configs count; browse or other configs, and null, fall through to null, so
        // the callers skip counting.
        if (pConfig instanceof TransferSessionConfig)
        {
            TransferDirection direction = ((TransferSessionConfig)pConfig).getTransferDirection();
            if (direction == TransferDirection.UPLOAD)
            {
                return mUploadSessions;
            }
            if (direction == TransferDirection.DOWNLOAD)
            {
                return mDownloadSessions;
            }
        }
        return null;
    }
}
