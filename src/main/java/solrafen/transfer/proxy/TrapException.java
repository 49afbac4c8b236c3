/*
 * Checked exception carrying a TrapError hint along with its message and cause.
 */
package solrafen.transfer.proxy;

/**
 * A transfer failure that tells the client which trap error to report.
 */
public class TrapException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Stored as given; the constructor does not check it for null.
     */
    private final TrapError mErrorHint;

    public TrapException(TrapError pErrorHint, String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
        mErrorHint = pErrorHint;
    }

    public TrapError getErrorHint()
    {
        return mErrorHint;
    }
}
