/*
 * Handles the upload side: DSink requests and data blocks arrive from a client and pass into the
 * single ProxySession held in mProxySession, and TxListener.Writing events from that session go
 * back to the DSinkCallback. getUploadConfig creates a transfer, looks up or creates the session
 * for its URI, and binds mProxySession on its first successful call. While mProxySession is null,
 * handleData and handleShmData reject blocks with TRANSFER_NOT_EXIST. Failures become TrapError
 * codes, sent either in an UploadConfigResponse or through reportError. Each incoming call and
 * each acknowledged callback records session activity.
 */
package solrafen.transfer.proxy.handler;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;
import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.io.pool.SystemBufferPool;
import solrafen.frameworks.net.util.UriUtil;
import solrafen.frameworks.util.log.Syslog;
import solrafen.meta.TimeStamps;
import solrafen.transfer.proxy.DSink;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.protocol.UploadConfigRequest;
import solrafen.transfer.proxy.protocol.UploadConfigResponse;
import solrafen.transfer.proxy.session.ProxySession;
import solrafen.transfer.proxy.session.ProxySessionManager;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.session.TransferSessionConfig;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TxListener;

import ch.qos.logback.classic.Level;

import java.net.URI;

public class DSinkHandler extends AbstractDHandler implements DSink, TxListener.Writing
{
    public DSinkHandler(ProxySessionManager pSessionManager, SessionConfig pConfig)
    {
        super(pSessionManager, pConfig);
    }


    /**
     * getCallback casts the stored callback to DSinkCallback, which matches what this override
     * passes to the base class.
     */
    @Override
    public void setCallback(DSinkCallback pCallback)
    {
        super.setCallback(pCallback);
    }

    @Override
    protected DSinkCallback getCallback()
    {
        return (DSinkCallback)super.getCallback();
    }

    @Override
    public void startUploadTransfer(String pTransferId, String pUri, long pSize, boolean pResume, TimeStamps pStamps,
                                    TransferSectionOption pOpts, CloudMetadata[] pMeta)
    {
        super.startTransfer(pTransferId, pUri, pSize, pResume, pStamps, pOpts, pMeta);
    }

    @Override
    protected void notifyTransferStarted(TrapTransfer pTransfer)
    {
        if (getCallback() != null)
        {
            // Only resumed uploads are logged here. For example, a transfer whose lowest
            // contiguous byte is 4096 already has data and is logged, while a fresh one at 0 is
            // not.
            if (pTransfer.getLowestContiguousByte() > 0L)
            {
                sLog.info("Upload started [" + pTransfer + "]");
            }

            try
            {
                getCallback().uploadTransferStarted(pTransfer.getId(), pTransfer.getLowestContiguousByte());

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
    public void handleData(String pTransferId, long pBlock, DataBuffer pBuffer)
    {
        if (sLog.isDebugEnabled()) sLog.debug("Write: id= " + pTransferId + ", block: " + pBlock + ", buf: " + pBuffer);

        // Activity is recorded before the session check, so even a rejected write counts as
        // activity.
        recordSessionActivity();

        // No session has been bound yet, so the block cannot be routed and is reported as a
        // missing transfer.
        if (mProxySession == null)
        {
            reportError(pTransferId, TrapError.TRANSFER_NOT_EXIST, "No such transfer: " + pTransferId, null, true);
            return;
        }

        try
        {
            mProxySession.write(pTransferId, pBlock, pBuffer);
        }
        catch (InvalidRequestException e)
        {
            reportError(pTransferId, e.getTrapIssue(), "Write error for transfer: " + pTransferId, e);
        }
    }

    /**
     * The client sends a spec of native memory instead of a buffer; the spec is turned into a
     * DataBuffer through the system buffer pool and then written like handleData does.
     */
    @Override
    public void handleShmData(String pTransferId, long pBlock, NativeDataBuffer.Spec pBuffer)
    {
        if (sLog.isDebugEnabled()) sLog.debug("Write: id= " + pTransferId + ", block: " + pBlock + ", buf: " + pBuffer);

        recordSessionActivity();

        if (mProxySession == null)
        {
            reportError(pTransferId, TrapError.TRANSFER_NOT_EXIST, "No such transfer: " + pTransferId, null, true);
            return;
        }

        DataBuffer buf = null;

        try
        {
            SystemBufferPool pool = mSessionManager.getTrapServices().getSystemBufferPool();

            // A non-native pool throws here, and the catch below reports it as
            // DATA_BUFFER_ALLOCATION_FAILURE and returns without writing.
            if (!(pool instanceof BufferPoolWNative))
            {
                throw new IllegalStateException("System pool is not a native one [" + pool + "]");
            }

            BufferPoolWNative nativePool = (BufferPoolWNative)pool;

            buf = nativePool.getBuffer(pBuffer);
        }
        catch (Throwable t)
        {
            reportError(pTransferId, TrapError.DATA_BUFFER_ALLOCATION_FAILURE,
                    "Write error for transfer: " + pTransferId + " (could not retrieve data buffer)", t);
            return;
        }

        // Lookup and write sit in separate try blocks, so pool failures get the allocation code
        // and write rejections keep the issue carried by InvalidRequestException.
        try
        {
            mProxySession.write(pTransferId, pBlock, buf);
        }
        catch (InvalidRequestException e)
        {
            reportError(pTransferId, e.getTrapIssue(), "Write error for transfer: " + pTransferId, e);
        }
    }


    public void blockTransferStarted(String pTransferId, long pDestBlock, long pLen, long pStartTime, int pActives)
    {
        if (sTxLog.isTraceEnabled())
        {
            // An end time of -1 and an attempt count of 0 are passed because the block has only
            // started.
            logState(Level.TRACE, HandlerState.BLOCK_STARTED, pTransferId,
                    pDestBlock, pLen, pStartTime, -1L, pActives, 0, null);
        }
    }

    public void blockTransferFinished(String pTransferId, long pDestBlock, long pLen, long pStartTime, long pEndTime,
                                      int pActives)
    {
        if (sTxLog.isTraceEnabled())
        {
            logState(Level.TRACE, HandlerState.BLOCK_FINISHED,
                    pTransferId, pDestBlock, pLen, pStartTime, pEndTime, pActives, 0, null);
        }

        // Each finished block is acknowledged with its destination block and length. A failing
        // acknowledgement becomes ACK_FAILURE, and reportToCallback decides the last argument
        // passed to reportError.
        if (getCallback() != null)
        {
            try
            {
                getCallback().dataWritten(pTransferId, pDestBlock, pLen);

                recordSessionActivity();
            }
            catch (Throwable t)
            {
                reportError(pTransferId, TrapError.ACK_FAILURE,
                        "Ack error for write: " + pTransferId + ", block: " + pDestBlock, t, reportToCallback(pTransferId));
            }
        }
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

    public void blockTransferError(String pTransferId, long pDestBlock, long pLen, long pStartTime, Throwable pError,
                                   int pActives, int pAttemptCount)
    {
        if (sTxLog.isErrorEnabled())
        {
            logState(Level.ERROR, HandlerState.ERROR, pTransferId,
                    pDestBlock, pLen, pStartTime, -1L, pActives, pError.getMessage(), pAttemptCount,
                    Syslog.getSyslogMarker());
        }

        // The code starts as TRANSFER_ERROR and is replaced by the hint of a TrapException, either
        // the error itself or its direct cause. For example, an exception whose cause is a
        // TrapException yields that hint, while a TrapException nested two levels deep is not seen
        // and TRANSFER_ERROR stays.
        TrapError trapError = TrapError.TRANSFER_ERROR;

        if (pError instanceof TrapException)
        {
            trapError = ((TrapException)pError).getErrorHint();
        }
        else if (pError.getCause() instanceof TrapException)
        {
            trapError = ((TrapException)pError.getCause()).getErrorHint();
        }

        reportError(pTransferId, trapError, pError.getMessage(), pError);
    }



// *************************************************
// ***                    DSink                  ***
// *************************************************

    @Override
    public void getUploadConfig(String pRequestId, UploadConfigRequest pReq)
    {
        // Each expected failure below is raised as InvalidRequestException and caught at the end,
        // so the callback still gets a response holding either the part size or the trap issue and
        // message.
        UploadConfigResponse response = null;

        try
        {
            recordSessionActivity();

            String luri = UriUtil.getLoggableURI(pReq.getUri());

            // An empty or null request id is rejected before any URI parsing or session work.
            if (pRequestId == null || pRequestId.length() == 0)
            {
                throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE,
                        "Invalid request Id for upload config to [" + luri + "]");
            }

            if (sLog.isDebugEnabled())
            {
                sLog.debug("getUploadConfig - id [" + pRequestId + "]" +
                        ", uri [" + luri + "], size [" + pReq.getSize() + "]");
            }

            TrapTransfer tr = null;
            ProxySession proxySession = null;

            URI fullURI = null;

            try
            {
                // A parse failure becomes INVALID_URI_SYNTAX, and its message adds the parse error
                // detail to the loggable URI.
                fullURI = UriUtil.createUri(pReq.getUri());
            }
            catch (Exception e)
            {
                throw new InvalidRequestException(TrapError.INVALID_URI_SYNTAX,
                        "Could not parse URI: " + UriUtil.getLoggableURI(pReq.getUri())
                                + UriUtil.parseUriErrorMessage(pReq.getUri(), e));
            }

            try
            {
                // The transfer id is the request id with an "i:" prefix, so request "42" becomes
                // "i:42". If the config is not a TransferSessionConfig, the cast throws, and the
                // catch reports SESSION_INIT_FAILURE.
                tr = createTransfer("i:" + pRequestId, fullURI, pReq.getSize(), false, null, null, null);
                tr.setChunkSize(((TransferSessionConfig)mSessionConfig).getChunkSize());
            }
            catch (Exception e)
            {
                throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE,
                        "Could not create transfer for: " + luri);
            }

            try
            {
                if (sLog.isTraceEnabled())
                {
                    sLog.trace("getUploadConfig - transfer created: " + tr);
                }

                // An InvalidRequestException from getOrCreate is rethrown unchanged to keep its
                // own issue; any other failure is wrapped as SESSION_INIT_FAILURE.
                proxySession = mSessionManager.getOrCreate(fullURI, mSessionConfig);

                if (sLog.isTraceEnabled())
                {
                    sLog.trace("Session manager returned session: " + proxySession);
                }
            }
            catch (InvalidRequestException e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE,
                        "Remote session failed to initialize: " + tr, t);
            }

            if (proxySession == null)
            {
                throw new InvalidRequestException(TrapError.UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE,
                        "No remote session possible for transfer: " + tr);
            }

            // The first successful call binds the handler to this session. Later calls must
            // resolve to the same session object, compared by identity; a URI that maps to a
            // different session is refused.
            if (mProxySession == null)
            {
                mProxySession = proxySession;
            }
            else if (mProxySession != proxySession)
            {
                throw new InvalidRequestException(TrapError.SESSION_IN_USE_WITH_INCOMPATIBLE_URI,
                        "A remote session was already started for: " + mProxySession.getSessionKey());
            }

            // The handler is passed as the listener for the transfer; the part size is read from
            // the transfer after the session has set up the upload.
            mProxySession.getUploadConfig(tr, this);
            response = new UploadConfigResponse(tr.getPartSize());
        }
        catch (InvalidRequestException e)
        {
            response = new UploadConfigResponse(e.getTrapIssue(), e.getMessage());
        }

        // Without a callback the response, error or not, is dropped.
        if (getCallback() != null)
        {
            try
            {
                getCallback().handleUploadConfigResponse(pRequestId, response);

                recordSessionActivity();
            }
            catch (Throwable t)
            {
                // An empty transfer id and false are passed because the failure belongs to the
                // config request, not to a transfer.
                reportError("", TrapError.ACK_FAILURE, "Ack error for getUploadConfig [" + pRequestId + "]",
                        t, false);
            }
        }
    }
}
