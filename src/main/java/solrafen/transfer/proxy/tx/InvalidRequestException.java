/*
 * Carries the refusal of a client request together with the TrapError that the proxy session
 * reports for it. The error is fixed at construction and read back through getTrapIssue.
 */
package solrafen.transfer.proxy.tx;

import solrafen.transfer.proxy.TrapError;

/**
 * A client request that the proxy session refuses, with the trap error to report.
 */
public class InvalidRequestException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Stored without a check, so it holds whatever the constructor was given, null included.
     */
    private final TrapError mTrapIssue;

    public InvalidRequestException(TrapError pTrapIssue, String pMessage)
    {
        this(pTrapIssue, pMessage, null);
    }

    public InvalidRequestException(TrapError pTrapIssue, String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
        mTrapIssue = pTrapIssue;
    }

    public TrapError getTrapIssue()
    {
        return mTrapIssue;
    }
}
