package solrafen.transfer.proxy.session;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.transfer.proxy.TrapDefaults;
import solrafen.transfer.proxy.session.stats.TransferSessionStatistics;

import java.util.UUID;

/**
 * Settings of an upload or download session: its direction and the size of its blocks.
 */
public class TransferSessionConfig extends SessionConfig
{
    private final TransferDirection mTransferDirection;
    private final long mChunkSize;
    private final TransferSessionStatistics mSessionStats = new TransferSessionStatistics();

    public TransferSessionConfig(String pSessionUuid, TransferDirection pDirection, long pChunkSize)
    {
        super(pSessionUuid);
        mTransferDirection = pDirection;
        mChunkSize = pChunkSize;
    }

    /**
     * @return a config for the direction: a missing uuid is generated, and a chunk size of 0
     *         takes the configured default.
     */
    public static TransferSessionConfig ensureDefaults(TransferDirection pDirection, TransferSessionConfig pConfig)
    {
        String uuid = pConfig == null ? null : pConfig.getSessionUuid();
        long chunk = pConfig == null ? 0 : pConfig.getChunkSize();
        if (pConfig != null && uuid != null && chunk != 0 && pConfig.getTransferDirection() == pDirection)
        {
            return pConfig;
        }
        return new TransferSessionConfig(uuid == null ? UUID.randomUUID().toString() : uuid, pDirection,
            chunk != 0 ? chunk : ConfigProps.getLongProperty(System.getProperties(), TrapDefaults.CHUNK_SIZE_PROP,
                TrapDefaults.CHUNK_SIZE_DEFAULT));
    }

    public TransferDirection getTransferDirection()
    {
        return mTransferDirection;
    }

    public long getChunkSize()
    {
        return mChunkSize;
    }

    public TransferSessionStatistics getSessionStats()
    {
        return mSessionStats;
    }

    /**
     * @return the uuid prefixed by the direction, "u:" for uploads and "d:" for downloads.
     */
    @Override
    public String getNormalizedSessionUuid()
    {
        return (mTransferDirection == TransferDirection.UPLOAD ? "u:" : "d:") + getSessionUuid();
    }
}
