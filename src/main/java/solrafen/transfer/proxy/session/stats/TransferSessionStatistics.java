package solrafen.transfer.proxy.session.stats;

/**
 * Activity of one transfer session.
 */
public class TransferSessionStatistics
{
    private volatile long mLastServerActivity = System.currentTimeMillis();

    public void recordServerActivity()
    {
        mLastServerActivity = System.currentTimeMillis();
    }

    public long getLastServerActivity()
    {
        return mLastServerActivity;
    }
}
