package solrafen.transfer.proxy.session;

import solrafen.transfer.proxy.tx.TxListener;

/**
 * Settings of one client session, and the handler that serves it.
 */
public class SessionConfig
{
    private final String mSessionUuid;
    private volatile TxListener mTxListener;

    public SessionConfig(String pSessionUuid)
    {
        mSessionUuid = pSessionUuid;
    }

    public String getSessionUuid()
    {
        return mSessionUuid;
    }

    /**
     * @return the uuid as it names the session in logs and buffer pools.
     */
    public String getNormalizedSessionUuid()
    {
        return mSessionUuid;
    }

    public TxListener getTxListener()
    {
        return mTxListener;
    }

    public void setTxListener(TxListener pTxListener)
    {
        mTxListener = pTxListener;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [" + getNormalizedSessionUuid() + "]";
    }
}
