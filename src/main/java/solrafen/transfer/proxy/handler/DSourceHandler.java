/*
 * Handles the download side: the client asks for blocks with readData and hands them back with
 * releaseData, and both calls are forwarded to the bound ProxySession. TxListener.Reading events
 * from that session deliver each finished block to the DSourceCallback, either as a native memory
 * spec or as the buffer itself. Block errors are mapped to TrapError codes, logged and reported.
 * The buffer auto-release flag is read from a system property when each handler is built.
 */
package solrafen.transfer.proxy.handler;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;
import solrafen.frameworks.io.pool.BufferPoolException;
import solrafen.frameworks.util.log.Syslog;
import solrafen.transfer.proxy.DSource;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.session.ProxySessionManager;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.session.TransferSessionConfig;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TxListener;

import ch.qos.logback.classic.Level;

public class DSourceHandler extends AbstractDHandler implements DSource, TxListener.Reading
{

    /**
     * Runs once per handler through the field initializer of mAutoReleaseBuffer.
     * Boolean.parseBoolean gives true only for "true" in any letter case, so any other set value
     * means false; if the property is unset, the default constant is used and nothing is logged.
     */
    private static boolean getBufferAutoRelease()
    {
        final String p = System.getProperty(DSOURCE_BUFFER_AUTO_RELEASE_PROP);

        if (p != null)
        {
            final boolean result = Boolean.parseBoolean(p);

            sLog.info("Setting buffer auto-release to: " + result);

            return result;
        }
        else
        {
            return DSOURCE_BUFFER_AUTO_RELEASE_DEFAULT;
        }
    }

    public DSourceHandler(ProxySessionManager pSessionManager, SessionConfig pConfig)
    {
        super(pSessionManager, pConfig);
    }


    @Override
    public void setCallback(DSourceCallback pCallback)
    {
        super.setCallback(pCallback);
    }

    @Override
    protected DSourceCallback getCallback()
    {
        return (DSourceCallback)super.getCallback();
    }

    @Override
    public void startDownloadTransfer(String pTransferId, String pUri, long pSize)
    {
        // Downloads never resume and carry no time stamps, section options or metadata.
        super.startTransfer(pTransferId, pUri, pSize, false, null, null, null);
    }

    @Override
    protected void notifyTransferStarted(TrapTransfer pTransfer)
    {
        if (getCallback() != null)
        {
            try
            {
                // The callback receives the full file length taken from the transfer's file info.
                getCallback().downloadTransferStarted(pTransfer.getId(), pTransfer.getFileInfo().getLength());

                recordSessionActivity();
            }
            catch (Throwable t)
            {
                reportError(pTransfer.getId(), TrapError.ACK_FAILURE,
                        "Ack error for add transfer: " + pTransfer.getId() + ", uri: " + pTransfer.getURI(), t);
            }
        }
    }

    @Override
    public void readData(String pTransferId, long pBlock)
    {
        if (sLog.isDebugEnabled()) sLog.debug("Read: id= " + pTransferId + ", src-block: " + pBlock);

        recordSessionActivity();

        // Without a bound session there is nowhere to read from, so the request is reported as a
        // missing transfer.
        if (mProxySession == null)
        {
            reportError(pTransferId, TrapError.TRANSFER_NOT_EXIST, "No such transfer: " + pTransferId, null, true);
            return;
        }

        try
        {
            mProxySession.read(pTransferId, pBlock);
        }
        catch (InvalidRequestException e)
        {
            reportError(pTransferId, e.getTrapIssue(), "Read error for transfer: " + pTransferId, e);
        }
    }

    @Override
    public void releaseData(String pTransferId, long pBlock)
    {
        if (sLog.isDebugEnabled()) sLog.debug("Finished-with: id= " + pTransferId + ", src-block: " + pBlock);

        recordSessionActivity();

        // Releasing a block also needs the bound session; without one it is reported the same way
        // as a read.
        if (mProxySession == null)
        {
            reportError(pTransferId, TrapError.TRANSFER_NOT_EXIST, "No existing session for transfer: " + pTransferId
                    , null, true);
            return;
        }

        try
        {
            mProxySession.releaseData(pTransferId, pBlock);
        }
        catch (InvalidRequestException e)
        {
            reportError(pTransferId, e.getTrapIssue(),
                    "Error when receiving finished-with for transfer: " + pTransferId, e);
        }
    }

    public void blockTransferStarted(String pTransferId, long pSrcBlock, long pStartTime, int pActives)
    {
        if (sTxLog.isTraceEnabled())
        {
            logState(Level.TRACE, HandlerState.BLOCK_STARTED, pTransferId, pSrcBlock, -1L,
                    pStartTime, -1L, pActives, 0, null);
        }
    }

    public String getBufferDestinationOwnerUuid()
    {
        // Only a TransferSessionConfig carries a session UUID; any other config type yields null.
        if (mSessionConfig instanceof TransferSessionConfig)
        {
            return ((TransferSessionConfig)mSessionConfig).getSessionUuid();
        }
        else
        {
            return null;
        }
    }

    /**
     * The volatile modifier makes the value set at construction visible to threads that later call
     * isAutoReleaseBuffer.
     */
    private volatile boolean mAutoReleaseBuffer = getBufferAutoRelease();

    public boolean isAutoReleaseBuffer()
    {
        return mAutoReleaseBuffer;
    }

    public void blockTransferFinished(String pTransferId, long pSrcBlock, DataBuffer pBuffer, long pStartTime,
                                      long pEndTime, int pActives, int pAttemptCount)
    {
        if (sTxLog.isTraceEnabled())
        {
            logState(Level.TRACE, HandlerState.BLOCK_FINISHED, pTransferId, pSrcBlock, pBuffer.getLength(), pStartTime,
                    pEndTime, pActives, pAttemptCount, null);
        }

        if (getCallback() != null)
        {
            try
            {
                // Native buffers are sent as their memory spec, and any other buffer is sent as
                // the buffer itself.
                if (pBuffer instanceof NativeDataBuffer)
                {
                    getCallback().handleShmData(pTransferId, pSrcBlock, ((NativeDataBuffer)pBuffer).getSpec());
                }
                else
                {
                    getCallback().handleData(pTransferId, pSrcBlock, pBuffer);
                }

                recordSessionActivity();

                if (sLog.isTraceEnabled())
                {
                    logState(Level.TRACE, HandlerState.BLOCK_FINSENT, pTransferId, pSrcBlock, pBuffer.getLength(), pStartTime,
                            pEndTime, pActives, pAttemptCount, null);
                }
            }
            catch (Throwable t)
            {
                reportError(pTransferId, TrapError.ACK_FAILURE,
                        "Ack error for read: " + pTransferId + ", block: " + pSrcBlock, t, reportToCallback(pTransferId));
            }
        }
    }

    public void blockTransferError(String pTransferId, long pSrcBlock, long pStartTime, Throwable pError, int pActives,
                                   int pAttemptCount)
    {
        // The error code is chosen in order. BufferPoolException becomes
        // DATA_BUFFER_ALLOCATION_FAILURE with a message naming the id and block; otherwise the
        // hint of a TrapException, itself or its direct cause, is used; otherwise TRANSFER_ERROR
        // stays.
        TrapError trapError = TrapError.TRANSFER_ERROR;
        String errMsg = pError.getMessage();

        if (pError instanceof BufferPoolException)
        {
            trapError = TrapError.DATA_BUFFER_ALLOCATION_FAILURE;
            errMsg = "Failed to allocate data buffer for transfer with id: " + pTransferId
                    + ", src-block: " + pSrcBlock + " (" + errMsg + ").";
        }
        else if (pError instanceof TrapException)
        {
            trapError = ((TrapException)pError).getErrorHint();
        }
        else if (pError.getCause() instanceof TrapException)
        {
            trapError = ((TrapException) pError.getCause()).getErrorHint();
        }

        // The log shows the possibly rewritten message, so pool failures appear with the transfer
        // id and source block.
        if (sTxLog.isErrorEnabled())
        {
            logState(Level.ERROR, HandlerState.ERROR, pTransferId, pSrcBlock, -1L, pStartTime,
                    -1L, pActives, errMsg, pAttemptCount, Syslog.getSyslogMarker());
        }

        reportError(pTransferId, trapError, errMsg, pError);
    }

    public void partTransferFinished(String pTransferId, long pDestBlock, long pLen, long pStartTime, long pEndTime,
                                     int pActives, int pAttemptCount)
    {
        if (sTxLog.isInfoEnabled())
        {
            logState(Level.INFO, HandlerState.PART_FINISHED, pTransferId,
                    pDestBlock, pLen, pStartTime, pEndTime, pActives, pAttemptCount, null);
        }
    }
}
