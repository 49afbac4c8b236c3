/*
 * Serves one client's transfer and browse requests. It parses each request URI, gets a
 * ProxySession from the session manager and binds that session as the single session for this
 * handler. Transfer start, cancel and finish requests are forwarded to the session. Browse
 * operations run asynchronously through the session's AsyncBrowseSession. Outcomes come back
 * through the TxListener methods (transferStarted, transferFinalized, transferFinalizationError)
 * and through BrowseResponder listeners; these write a formatted state or result log line and
 * relay a response or failure to the callback stored by setCallback. The state shared between
 * calls is the bound mProxySession, the callback, and a lock-guarded map of in-flight browse
 * actions keyed by operation id; cancelBrowse and browseCleanup read that map. disconnect cancels
 * browses, releases the session and closes the statistics session opened by the constructor.
 */
package solrafen.transfer.proxy.handler;

import solrafen.browse.BrowseError;
import solrafen.browse.BrowseFilter;
import solrafen.browse.BrowseHandler;
import solrafen.browse.FileStat;
import solrafen.browse.ReplyInfo;
import solrafen.browse.ReplySize;
import solrafen.frameworks.browse.AsyncBrowseSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.HasDu;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.browse.job.BrowseActionListener;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.pool.BufferPoolException;
import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.io.pool.SystemBufferPool;
import solrafen.frameworks.net.link.LinkClosedException;
import solrafen.frameworks.net.util.UriUtil;
import solrafen.frameworks.trace.ElasticField;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.util.ByteSizeSpec;
import solrafen.frameworks.util.clock.Chrono;
import solrafen.frameworks.util.log.Syslog;
import solrafen.meta.TimeStamps;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapHandler;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsCollector;
import solrafen.transfer.proxy.session.ProxySession;
import solrafen.transfer.proxy.session.ProxySessionManager;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.session.TransferSessionConfig;
import solrafen.transfer.proxy.session.stats.TransferSessionStatistics;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TxListener;

import ch.qos.logback.classic.ClassicConstants;
import ch.qos.logback.classic.Level;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * Basic support for transfer handling.
 */
public abstract class AbstractDHandler implements TrapHandler, TxListener {

    /**
     * Number of files above which no trace logging is performed. Used by remoteLs, remoteLsBatch.
     */
    private static final long MAX_FILES_TO_TRACE = 1000L;

    /**
     * General handler messages go to the category named after TrapHandler. sTxLog, on the next
     * line, is a separate named category that carries only the transfer state lines built by
     * logState, so the two can be routed and leveled independently.
     */
    protected static final Logger sLog = LoggerFactory.getLogger(TrapHandler.class);
    protected static final Logger sTxLog = LoggerFactory.getLogger("solrafen.transfer.proxy.handler.tx");
    /**
     * Time stamp formatter.
     */
    private static final SimpleDateFormat sTsFormatter = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Holds whatever setCallback stored and is null until then. Transfer notifications and
     * reportBrowseError check for null before using it; getCallback casts it to HandlerCallback
     * and getBrowseCallback returns it as is.
     */
    BrowseHandler.BrowseCallback mCallback;
    /**
     * Both finals are assigned once in the constructor. mSessionConfig is shared with the
     * manager's getOrCreate calls, with statistics start and finish, and with every direction
     * lookup.
     */
    protected final ProxySessionManager mSessionManager;
    protected final SessionConfig mSessionConfig;
    /**
     * Written by startTransfer and createAndCheck and cleared by disconnectConditionally, possibly
     * on different threads than the listener callbacks that read it. Readers such as
     * transferFinalized, reportToCallback and logState copy it into a local first, so a concurrent
     * disconnect cannot null it between their check and their use.
     */
    protected volatile ProxySession mProxySession;

    /**
     * Label printed first on each logState line. The boolean says whether logState may append
     * throughput (mbps) and duration in seconds. Only BLOCK_FINISHED, PART_FINISHED and
     * TRANSFER_FINISHED have it set. ERROR additionally sets the sessionerror MDC key and is
     * logged at error level.
     */
    enum HandlerState {
        ERROR(false),
        TRANSFER_START(false),
        BLOCK_STARTED(false),
        BLOCK_FINISHED(true),
        PART_FINISHED(true),
        TRANSFER_FINISHED(true),
        BLOCK_FINSENT(false),
        TRANSFER_CANCELLED(false);
        private final boolean mHasPerf;

        HandlerState(boolean pHasPerf) {
            mHasPerf = pHasPerf;
        }

        boolean hasPerf() {
            return mHasPerf;
        }
    }

    /**
     * Lock protecting browse actions state.
     */
    private final ReentrantLock mBrowseActionsLock = new ReentrantLock();
    /**
     * On-going browse actions.
     */
    private final Map<String, BrowseAction<?>> mBrowseActions = new HashMap<String, BrowseAction<?>>();
    /**
     * Log blocks identifiers.
     */
    private static final String LOG_SRC_BLOCK = ",  src-block: ";
    /**
     * logState prefixes the block number with the destination label for uploads and the source
     * label for downloads. Both constants start with a comma so they slot into the comma-separated
     * line.
     */
    private static final String LOG_DST_BLOCK = ", dest-block: ";

    static {
        // Runs once per class load. State line timestamps are therefore printed in GMT whatever
        // the host time zone is. The formatter is static and shared by every handler, which is why
        // formatDate locks on it before use.
        sTsFormatter.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }

    /**
     * Constructor.
     */
    protected AbstractDHandler(ProxySessionManager pSessionManager, SessionConfig pConfig) {
        // A null manager is rejected before any state is touched. pConfig must be non-null,
        // because it is dereferenced directly on the following lines.
        if (pSessionManager == null) {
            throw new IllegalArgumentException("Null session manager not allowed.");
        }
        mSessionConfig = pConfig;
        // The MDC key tags log lines from the constructing thread with the normalized session
        // uuid, or with the literal "browse" when the config has none. disconnectConditionally
        // removes the key again.
        String sessionuuid = "browse";
        if (mSessionConfig.getSessionUuid() != null) {
            sessionuuid = mSessionConfig.getNormalizedSessionUuid();
        }
        MDC.put("sessionid", sessionuuid);

        if (mSessionConfig instanceof TransferSessionConfig) {
            TransferSessionConfig tr = (TransferSessionConfig)mSessionConfig;
            // Only transfer configs are checked. A chunk size of 0 or less throws here, before
            // this handler is registered as listener and before statistics are started, so a
            // rejected handler leaves no statistics session open.
            if (tr.getChunkSize() <= 0) {
                throw new IllegalArgumentException("Chunk Size must be >0, not: " + tr.getChunkSize());
            }
        }
        // Registers this handler as the config's TxListener, so this handler must be fully usable
        // as a listener from this point on.
        mSessionConfig.setTxListener(this);
        mSessionManager = pSessionManager;
        // Opens the statistics session for this config. disconnect closes it with finishSession in
        // its finally block, so the two calls stay paired even when browse cleanup fails.
        getTransferStats().startSession(mSessionConfig);
    }

    /**
     * Return the transfer statistics collector.
     *
     * @return transfer statistics collector.
     */
    protected TransferStatsCollector getTransferStats() {
        return mSessionManager.getTrapServices().getTransferStatsCollector();
    }

    /**
     * @return the transfer session statistics, or null if the config is not a transfer config.
     */
    protected TransferSessionStatistics getTransferSessionStats() {
        // Browse-only configs yield null here, so every caller, recordSessionActivity included,
        // must tolerate a null result.
        if (mSessionConfig instanceof TransferSessionConfig) {
            return ((TransferSessionConfig)mSessionConfig).getSessionStats();
        }
        return null;
    }

    /**
     * Record server activity timestamp.
     */
    protected void recordSessionActivity() {
        // Called on most client requests and successful acks. It is a no-op for browse-only
        // handlers, which have no transfer statistics.
        TransferSessionStatistics stats = getTransferSessionStats();
        if (stats != null) {
            stats.recordServerActivity();
        }
    }

    public void setCallback(HandlerCallback pCallback) {
        mCallback = pCallback;
    }

    /**
     * @return Trap callback.
     */
    protected HandlerCallback getCallback() {
        // setCallback only accepts a HandlerCallback, and this cast relies on that.
        return (HandlerCallback)mCallback;
    }

    /**
     * @return Transfer direction.
     */
    protected TransferDirection getTransferDirection() {
        // Only transfer configs carry a direction. createTransfer and logState both call this, so
        // both require a transfer config; for any other config they throw IllegalStateException.
        if (mSessionConfig instanceof TransferSessionConfig) {
            return ((TransferSessionConfig)mSessionConfig).getTransferDirection();
        }
        throw new IllegalStateException("Not a config for a transfer: " + mSessionConfig);
    }

    /**
     * {@inheritDoc} Subclasses should embed any additional code in a {@code try ... finally}
     * code block and call:
     * <pre>
     * <code>
     * finally
     * {
     *      super.disconnect();
     * }
     * </code>
     * </pre>
     */
    @Override
    public void disconnect() {
        // Browse actions are cancelled first. The finally block makes sure the session is released
        // and the statistics session finished even if a cancel throws. Passing false releases the
        // session even while transfers are still active.
        try {
            browseCleanup();
        } finally {
            disconnectConditionally(false);
            getTransferStats().finishSession(mSessionConfig);
        }
    }

    /**
     * Close this session conditionally.
     *
     * @param pCheckForTransfers true to check for active transfer: do not disconnect if invoked 'true' and
     *                           there are active transfer.
     */
    public void disconnectConditionally(boolean pCheckForTransfers) {
        // With no bound session this returns immediately. A second call is therefore a no-op, and
        // it also leaves the MDC key in place.
        if (mProxySession == null) {
            return;
        }
        // The conditional form keeps the session while it still reports active transfers.
        // disconnect uses the unconditional form.
        if ((pCheckForTransfers) && (mProxySession.hasTransfers())) {
            return;
        }
        // The session goes back to the manager before the field is cleared. Later listener calls
        // then see null: transferFinalized returns early, and reportToCallback answers false.
        mSessionManager.finishedWith(mProxySession, this);
        mProxySession = null;
        if (mSessionConfig instanceof TransferSessionConfig) {
            try {
                TransferSessionConfig cfg = (TransferSessionConfig)mSessionConfig;
                SystemBufferPool spool = mSessionManager.getTrapServices().getSystemBufferPool();
                // Only a native-capable pool can release buffers by session uuid. Any failure in
                // this block is swallowed, so the disconnect log line may be missing while the
                // disconnect itself still completes.
                if (spool instanceof BufferPoolWNative) {
                    ((BufferPoolWNative)spool).releaseAll(cfg.getSessionUuid());
                }
                sLog.info(ClassicConstants.FINALIZE_SESSION_MARKER, "Disconnecting session [" + cfg.getNormalizedSessionUuid() + "]");
            } catch (Throwable e) {
            }
        }
        // Diagnostics are built only when info logging is on. The pool report is skipped once the
        // manager is destroyed or the pool is absent or closed; memory figures are always printed.
        if (sLog.isInfoEnabled()) {
            SystemBufferPool p = mSessionManager.getTrapServices().getSystemBufferPool();
            if (!mSessionManager.isDestroyed() && p != null && !p.isClosed()) {
                sLog.info(BufferPool.ReportHelper.getPoolDiagnostic(p));
            }
            sLog.info("Memory - free:  " + ByteSizeSpec.format(Runtime.getRuntime().freeMemory()) + ", total: " + ByteSizeSpec.format(Runtime.getRuntime().totalMemory()) + ", max:   " + ByteSizeSpec.format(Runtime.getRuntime().maxMemory()));
        }
        // Clears the session tag set in the constructor. This only affects the thread that runs
        // the disconnect, because MDC is per thread.
        MDC.remove("sessionid");
    }

    /**
     * Parses the uri, reporting a transfer or browse error if it cannot be parsed.
     *
     * @return the parsed uri or null on error.
     */
    private URI toURI(String pId, String pUri, boolean pTransfer) {
        // On a parse failure the error goes down the transfer path or the browse path, depending
        // on pTransfer, and null is returned. Callers simply return on null, because the client
        // has already been told. The message combines the loggable URI with UriUtil's description
        // of the parse error.
        URI result = null;
        try {
            result = UriUtil.createUri(pUri);
        } catch (Exception e) {
            String err = "Could not parse URI: " + UriUtil.getLoggableURI(pUri) + UriUtil.parseUriErrorMessage(pUri, e);
            if (pTransfer) {
                reportError(pId, TrapError.INVALID_URI_SYNTAX, err, null);
            } else {
                reportBrowseError(pId, TrapError.INVALID_URI_SYNTAX, err, null);
            }
            result = null;
        }
        return result;
    }

    /**
     * Parses a browse uri.
     *
     * @param pStripAuth true to strip user info
     * @return the parsed uri or null on error.
     */
    private URI toBrowseURI(String pId, String pUri, boolean pStripAuth) {
        URI result = toURI(pId, pUri, false);
        if (result != null) {
            if (pStripAuth) {
                //Strip the user info, query and fragment
                try {
                    result = new URI(result.getScheme(), null, result.getHost(), result.getPort(), result.getPath(), null, null);
                } catch (URISyntaxException e) {
                    // A failure while rebuilding is only logged here, not sent to the browse
                    // callback. The caller receives null.
                    sLog.warn("Error parsing uri [" + UriUtil.getLoggableURI(pUri) + "], error: " + e);
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Create transfer object. The transfer uri is normalized to keep only the scheme, host, port and path.
     *
     * @param pTransferId     transfer id.
     * @param pFullUri        full uri.
     * @param pSizeToTransfer size to transfer.
     * @param pResume         true to enable resume.
     * @param pStamps         node time-stamps or null.
     * @param pOpts           transfer section options.
     * @param pMeta           metadata
     * @return transfer object.
     * @throws URISyntaxException
     */
    protected TrapTransfer createTransfer(String pTransferId, URI pFullUri, long pSizeToTransfer, boolean pResume,
                                          TimeStamps pStamps, TransferSectionOption pOpts, CloudMetadata[] pMeta)
            throws URISyntaxException {
        // Keeps only scheme, host, port and path, the same normalization toBrowseURI applies. The
        // user info in pFullUri therefore never reaches the TrapTransfer, while startTransfer
        // still hands the full URI to the session manager.
        URI uri =
                new URI(pFullUri.getScheme(), null, pFullUri.getHost(), pFullUri.getPort(), pFullUri.getPath(), null, null);
        TrapTransfer result = new TrapTransfer(pTransferId, uri, getTransferDirection(), pSizeToTransfer);
        result.setAllowResume(pResume);
        // Time stamps and section options are applied only when their isNull helpers say they
        // carry values, so the transfer's own defaults stay otherwise.
        if (!TimeStamps.isNull(pStamps)) {
            result.setTimeStamps(pStamps);
        }
        if (!TransferSectionOption.isNull(pOpts)) {
            result.setTransferSection(pOpts);
        }
        // The metadata array is converted to a map for the transfer object.
        result.setMetadata(CloudMetadata.toMap(pMeta));
        return result;
    }

    /**
     * Starts a transfer.
     */
    protected final void startTransfer(String pTransferId,
                                       String pUri,
                                       long pSize,
                                       boolean pResume,
                                       TimeStamps pStamps,
                                       TransferSectionOption pOpts,
                                       CloudMetadata[] pMeta) {
        // Activity is recorded before validation, so even a rejected request counts as server
        // activity.
        recordSessionActivity();
        // A null or empty id is reported as INVALID_TRANSFER_ID. The failure is sent to the
        // callback with that same null or empty id.
        if ((pTransferId == null) || (pTransferId.length() == 0)) {
            reportError(pTransferId, TrapError.INVALID_TRANSFER_ID, "Invalid transfer ID: " + pTransferId, null);
            return;
        }
        String luri = UriUtil.getLoggableURI(pUri);
        if (sLog.isDebugEnabled()) {
            sLog.debug("startTransfer - id [" + pTransferId + "], size [" + pSize + "], uri [" + luri + "], resume [" + pResume + "], session-config [" + mSessionConfig + "], time-stamps [" + pStamps + "]");
        }
        // Parse errors are reported on the transfer path by toURI, so returning is enough here.
        URI fullURI = toURI(pTransferId, pUri, true);
        if (fullURI == null) {
            return;
        }
        TrapTransfer tr = null;
        ProxySession proxySession;
        try {
            // Any exception while building the transfer, a URISyntaxException from the rebuild
            // included, becomes SESSION_INIT_FAILURE. The cause is not passed on, so it is logged
            // without a stack trace.
            tr = createTransfer(pTransferId, fullURI, pSize, pResume, pStamps, pOpts, pMeta);
        } catch (Exception e) {
            reportError(pTransferId, TrapError.SESSION_INIT_FAILURE, "Could not create transfer for: " + luri, null);
            return;
        }
        try {
            if (sLog.isDebugEnabled()) {
                sLog.debug("StartTransfer - transfer created: " + tr);
            }
            // The manager receives the full URI, user info included. An InvalidRequestException
            // keeps its own TrapError, and any other Throwable is mapped to SESSION_INIT_FAILURE.
            proxySession = mSessionManager.getOrCreate(fullURI, mSessionConfig);
            if (sLog.isTraceEnabled()) {
                sLog.trace("Session manager returned session: " + proxySession);
            }
        } catch (InvalidRequestException e) {
            reportError(pTransferId, e.getTrapIssue(), "Remote session creation error: " + tr, e);
            return;
        } catch (Throwable t) {
            reportError(pTransferId, TrapError.SESSION_INIT_FAILURE, "Remote session failed to initialize: " + tr, t);
            return;
        }
        // A null return means the manager could create no session for this URI, for example an
        // unsupported scheme.
        if (proxySession == null) {
            reportError(pTransferId, TrapError.UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE, "No remote session possible for transfer: " + tr, null);
            return;
        }
        //Bind the session to this handler: a session other than the one already bound is an error.
        if (mProxySession == null) {
            // The first session obtained sticks to this handler until disconnectConditionally
            // clears it. A later request that the manager maps to a different session object is
            // refused rather than switching sessions; createAndCheck applies the same rule to
            // browse requests.
            mProxySession = proxySession;
        } else if (mProxySession != proxySession) {
            reportError(pTransferId, TrapError.SESSION_IN_USE_WITH_INCOMPATIBLE_URI, "A remote session was already started for: " + mProxySession.getSessionKey(), null);
            return;
        }

        try {
            // This handler is passed as the listener for the transfer's outcome. Only a
            // synchronous InvalidRequestException is handled here.
            mProxySession.startTransfer(tr, this);
        } catch (InvalidRequestException e) {
            // An exception without a message would otherwise print the word null inside the
            // quotes, so the message defaults to the empty string.
            String msg = "";
            if (e.getMessage() != null) {
                msg = e.getMessage();
            }
            reportError(pTransferId, e.getTrapIssue(), "Error \"" + msg + "\" opening: " + tr, e);
        }
    }

    /**
     * Turns an InvalidRequestException into its own TrapError and any other failure into
     * TRANSFER_ERROR. Every error except TRANSFER_ALREADY_REMOVED is reported as a failure, and
     * the method stops there.
     */
    public void transferStarted(TrapTransfer pTransfer, Throwable pError) {
        TrapError err = null;
        if (pError != null) {
            err = (pError instanceof InvalidRequestException) ? ((InvalidRequestException)pError).getTrapIssue() : TrapError.TRANSFER_ERROR;
            //TRANSFER_ALREADY_REMOVED is reported as a cancel below
            if (!(err == TrapError.TRANSFER_ALREADY_REMOVED)) {
                reportError(pTransfer.getId(), err, pError.getMessage(), pError);
                return;
            }
        }
        // A transfer that was already removed is acknowledged to the client as cancelled rather
        // than failed.
        if (err == TrapError.TRANSFER_ALREADY_REMOVED) {
            //The transfer was already removed: report cancel
            notifyTransferCancelled(pTransfer.getId());
            return;
        }

        // The TRANSFER_START line carries the size to transfer and the creation time. The end time
        // is -1, so the duration prints n/a and no throughput is computed.
        if (sTxLog.isInfoEnabled()) {
            logState(Level.INFO, HandlerState.TRANSFER_START, pTransfer.getId(), pTransfer.getURI().toString(),
                     pTransfer.getTransferSection(), -1L, pTransfer.getSizeToTransfer(), pTransfer.getCreationTS(), -1L, -1, null, 0, null);
        }
        // Subclasses are notified only on the success path, after the start line has been logged.
        notifyTransferStarted(pTransfer);
    }

    /**
     * Informs this handler the transfer has started. Transfer started callback.
     *
     * @param pTransfer transfer
     */
    protected abstract void notifyTransferStarted(TrapTransfer pTransfer);

    /**
     * Invokes ack to the client for transfer cancel.
     *
     * @param pTransferId transfer id.
     */
    private void notifyTransferCancelled(String pTransferId) {
        // Without a callback nothing is sent or logged. The WARN state line and the activity
        // record follow only a successful ack. An ack failure is reported as ACK_FAILURE, which
        // reportError treats as a closed link when a SocketException is nested.
        if (getCallback() != null) {
            try {
                getCallback().transferCancelled(pTransferId);
                logState(Level.WARN, HandlerState.TRANSFER_CANCELLED, pTransferId, null, null, -1L, -1L, -1L, -1L, -1, null, 0, Syslog.getSyslogMarker());
                recordSessionActivity();
            } catch (Throwable t) {
                reportError(pTransferId, TrapError.ACK_FAILURE, "Error acking cancel for transfer: " + pTransferId, t);
            }
        }
    }

    /**
     * Cancel the transfer.
     *
     * @param pTransferId transfer id.
     */
    @Override
    public final void cancelTransfer(String pTransferId, TrapError pReason) {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Cancel transfer: id = " + pTransferId + ", reason: " + pReason);
        }
        // Without a bound session no transfer can exist, so the client gets TRANSFER_NOT_EXIST.
        if (mProxySession == null) {
            reportError(pTransferId, TrapError.TRANSFER_NOT_EXIST, "No such transfer: " + pTransferId, null, true);
            return;
        }
        try {
            // The client is acked only when the session returns true; a false result sends nothing
            // back.
            if (mProxySession.cancelTransfer(pTransferId)) {
                notifyTransferCancelled(pTransferId);
            }
        } catch (InvalidRequestException e) {
            reportError(pTransferId, e.getTrapIssue(), "Error while canceling transfer: " + pTransferId, e);
        }

    }

    /**
     * Finishes the transfer on the proxy session and finalizes it if the session returns it.
     *
     * @param pTransferId transfer id.
     */
    @Override
    public final void finishTransfer(String pTransferId) {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Finish transfer: id= " + pTransferId);
        }
        recordSessionActivity();

        // Same rule as cancel: with no bound session the client is told the transfer does not
        // exist.
        if (mProxySession == null) {
            reportError(pTransferId, TrapError.TRANSFER_NOT_EXIST, "No such transfer: " + pTransferId, null, true);
            return;
        }
        TrapTransfer finished = null;
        try {
            // If the session throws, the error is reported and finished stays null, so
            // finalization is skipped.
            finished = mProxySession.finishTransfer(pTransferId);
            if (sLog.isDebugEnabled()) {
                sLog.debug("Proxy session returned: " + finished + " for finish transfer, id= " + pTransferId);
            }
        } catch (InvalidRequestException e) {
            reportError(pTransferId, e.getTrapIssue(), "Error while terminating transfer: " + pTransferId, e, true);
        }
        if (finished != null) {
            // A returned transfer is finalized right away, with the current wall-clock time as its
            // end time; that end time feeds the duration and mbps in the state line.
            transferFinalized(finished, System.currentTimeMillis());
        }
    }

    /**
     * The TRANSFER_FINISHED line is logged before the session check, so it appears even after a
     * disconnect. The line shows the transferred size, the creation and end times, and the retry
     * count.
     */
    public void transferFinalized(TrapTransfer pTransfer, long pEndTime) {
        if (sTxLog.isInfoEnabled()) {
            logState(Level.INFO, HandlerState.TRANSFER_FINISHED, pTransfer.getId(), pTransfer.getURI().toString(),
                     pTransfer.getTransferSection(), -1L, pTransfer.getTransferSize(), pTransfer.getCreationTS(),
                     pEndTime, -1, null, pTransfer.getJobsRetryCount(), null);

        }
        // Local copy: a concurrent disconnect may clear the field at any time.
        ProxySession session = mProxySession;
        if (session == null) {
            return;
        }
        try {
            // A failure in the session's own bookkeeping is only logged, so the client is still
            // told the transfer ended.
            session.transferFinished(pTransfer.getId());
        } catch (Throwable e) {
            sLog.error("Transfer finished error: " + e, e);
        }
        if (getCallback() != null) {
            try {
                // The transfer is reported to the client as finished with TRANSFER_TERMINATED.
                getCallback().transferFinished(pTransfer.getId(), TrapError.TRANSFER_TERMINATED);
                recordSessionActivity();
            } catch (Throwable t) {
                reportError(pTransfer.getId(), TrapError.ACK_FAILURE, "Error acking terminate for transfer: " + pTransfer.getId(), t);
            }
        }
    }

    public void transferFinalizationError(String pTransferId, long pStartTime, Throwable pError) {
        String error = "Error finalizing transfer: " + pTransferId + " (" + pError + ")";
        // Logged as an ERROR state line with the syslog marker. The callback is notified only when
        // reportToCallback allows it, that is when a session is bound and the transfer was not
        // cancelled.
        logState(Level.ERROR, HandlerState.ERROR, pTransferId, null, null, -1, -1, pStartTime, -1, -1, error, 0, Syslog.getSyslogMarker());
        reportError(pTransferId, TrapError.FINALIZE_EXCEPTION, error, pError, reportToCallback(pTransferId));
    }

    /**
     * Decides if the error is reported to callback.
     *
     * @param pTransferId transfer id.
     * @return true if there is a session and the transfer was not canceled.
     */
    protected boolean reportToCallback(String pTransferId) {
        // Local copy of the volatile field. Both a missing session and a cancelled transfer return
        // false.
        ProxySession session = mProxySession;
        return ((session != null) && (!session.isTransferCanceled(pTransferId)));
    }

    /**
     * Common error handling for processing errors.
     *
     * @param pTransferId Transfer id.
     * @param pReason     trap-error
     * @param pMessage    error message.
     * @param pThrowable  error or null.
     */
    protected void reportError(String pTransferId, TrapError pReason, String pMessage, Throwable pThrowable) {
        // Convenience form that always asks for callback notification.
        reportError(pTransferId, pReason, pMessage, pThrowable, true);
    }

    /**
     * Checks throwable: finds if the throwable or any of its nested throwable is instance of {@code pExceptionClass}.
     *
     * @param pThrowable      throwable.
     * @param pExceptionClass class.
     * @return true if instance of the throwable class is found in the throwable.
     */
    static boolean containsInstanceOf(Throwable pThrowable, Class<? extends Throwable> pExceptionClass) {
        // Walks the cause chain from the outer throwable inward. isAssignableFrom also accepts
        // subclasses: an IOException whose cause is a SocketException matches
        // SocketException.class. A null throwable returns false.
        Throwable ex = pThrowable;
        while (ex != null) {
            if (pExceptionClass.isAssignableFrom(ex.getClass())) {
                return true;
            }
            ex = ex.getCause();
        }
        return false;
    }

    /**
     * Checks if the link closed, either it is found LinkClosedException or
     * SocketException if error reason is ACK_FAILURE.
     *
     * @param pReason    reason
     * @param pThrowable throwable.
     * @return true if the link closed.
     */
    static boolean isLinkClosed(TrapError pReason, Throwable pThrowable) {
        //If there is LinkClosedException or if the error is on ack and ack cannot be sent because socket is closed,
        //the trap cannot be sent and the link is closed.
        if (containsInstanceOf(pThrowable, LinkClosedException.class)) {
            // A LinkClosedException anywhere in the chain means the connection is gone, whatever
            // the reason code is.
            return true;
        }
        // A nested SocketException counts as a closed link only for ACK_FAILURE, meaning the ack
        // itself could not be written. For any other reason a socket error is a normal failure.
        if ((pReason == TrapError.ACK_FAILURE) && (containsInstanceOf(pThrowable, SocketException.class))) {
            return true;
        }
        return false;
    }

    /**
     * @param pTh throwable.
     * @return true if we need to report error details using the logger.
     */
    protected boolean needErrorDetails(Throwable pTh) {
        // With no throwable there is nothing to print. Interrupted I/O and closed links anywhere
        // in the chain suppress the stack trace. For BrowseException only the outermost throwable
        // is examined: a missing file or a missing parent is an expected answer, not a fault worth
        // a trace.
        if (pTh == null) {
            return false;
        }
        //Does not need details if an InterruptedIOException is found,
        //or if LinkClosedException, they are considered a consequence of an error.
        boolean result = !containsInstanceOf(pTh, InterruptedIOException.class) && !containsInstanceOf(pTh,
                                                                                                        LinkClosedException.class);
        //if a BrowseException with reason NOSUCH or NO_PARENT, we do not want to report the detailed error
        if (result && (pTh instanceof BrowseException)) {
            BrowseException be = (BrowseException)pTh;
            if ((be.getBrowseErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY) || (be.getBrowseErrCode() == BrowseErrCode.NO_PARENT_DIRECTORY)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Common error handling for processing errors.
     * Subclasses override to specialize.
     *
     * @param pTransferId       Transfer id.
     * @param pReason           trap-error
     * @param pMessage          error message.
     * @param pThrowable        error or null.
     * @param pReportToCallback true to enable callback notification.
     */
    protected void reportError(String pTransferId, TrapError pReason, String pMessage, Throwable pThrowable,
                               boolean pReportToCallback) {

        //Closed link, exceptions with link-closed nested: only log the error
        boolean linkClosed = isLinkClosed(pReason, pThrowable);
        // Three outcomes: error with stack trace, error with the message only, or warn when the
        // link is closed. On a closed link the trace is never printed, even when needErrorDetails
        // would ask for it.
        if (needErrorDetails(pThrowable) && (!linkClosed)) {
            sLog.error(pMessage, pThrowable);
        } else {
            if (!linkClosed) {
                sLog.error(pMessage);
            } else {
                sLog.warn(pMessage);
            }
        }
        //If the caller does not want to report here, it must report it somewhere else.
        if ((getCallback() != null) && (pReportToCallback) && (!linkClosed)) {
            // The callback is skipped when the link is closed, because the client cannot receive
            // the failure. A failure while notifying is logged without its throwable.
            try {
                // Only null is actually replaced here; an empty message is already empty, so the
                // callback always gets a non-null string.
                getCallback().failTransfer(pTransferId, pReason, (pMessage != null) && (pMessage.length() > 0) ? pMessage : "");
                recordSessionActivity();
            } catch (Throwable t) {
                sLog.error("Error while notifying error for: " + pTransferId + ", " + pReason);
            }
        }
        // An OutOfMemoryError anywhere in the chain marks the whole service as fatally failed.
        // This runs after logging and notification, so the client is still told first.
        if (containsInstanceOf(pThrowable, OutOfMemoryError.class)) {
            mSessionManager.getTrapServices().getStatusReporter().setFatalError(pThrowable);
        }
    }

    /**
     * Logs handler state.
     *
     * @param pLevel      log level.
     * @param pState      state.
     * @param pTransferId transfer id.
     * @param pBlock      block.
     * @param pSize       size.
     * @param pStartTime  transfer start time.
     * @param pEndTime    transfer end time.
     * @param pActives    pending activities.
     * @param pMark       log marker.
     */
    protected void logState(Level pLevel, HandlerState pState, String pTransferId, long pBlock,
                            long pSize, long pStartTime, long pEndTime, int pActives, String pError, int pAttemptCount, Marker pMark) {
        // Shorter form without uri or section; the caller's error text and marker are passed
        // through.
        logState(pLevel, pState, pTransferId, null, null, pBlock, pSize, pStartTime, pEndTime, pActives, pError, pAttemptCount, pMark);
    }

    protected void logState(Level pLevel,
                            HandlerState pState,
                            String pTransferId,
                            long pBlock,
                            long pSize,
                            long pStartTime,
                            long pEndTime,
                            int pActives,
                            int pAttemptCount,
                            Marker pMark) {
        // Shortest form: no uri, no section and no error text.
        logState(pLevel, pState, pTransferId, null, null, pBlock, pSize, pStartTime, pEndTime, pActives, null, pAttemptCount, pMark);
    }

    /**
     * Non-positive times print n/a; callers pass -1 for unknown times. The inner lock is needed
     * because the formatter is static and shared across handler instances, while the method lock
     * only covers this one instance.
     */
    private synchronized String formatDate(long pTime) {
        if (pTime <= 0L) {
            return "n/a";
        }
        synchronized (sTsFormatter) {
            return sTsFormatter.format(new Date(pTime));
        }
    }

    /**
     * Logs handler state.
     *
     * @param pLevel      log level.
     * @param pState      state.
     * @param pTransferId transfer id.
     * @param pUri        optional uri.
     * @param pSection    optional transfer section.
     * @param pBlock      block.
     * @param pSize       size.
     * @param pStartTime  transfer start time.
     * @param pEndTime    transfer end time.
     * @param pActives    pending activities.
     * @param pError      optional error.
     * @param pMark       log marker.
     */
    protected void logState(Level pLevel,
                            HandlerState pState,
                            String pTransferId,
                            String pUri,
                            TransferSection pSection,
                            long pBlock,
                            long pSize,
                            long pStartTime,
                            long pEndTime,
                            int pActives,
                            String pError,
                            int pJobsAttempts,
                            Marker pMark) {
        // Duration stays -1 unless the end time is positive and not before the start time. An
        // unknown end of -1, for example, prints duration n/a instead of a negative number.
        long duration = -1L;
        // Requires a transfer config, because getTransferDirection throws otherwise. The padding
        // to four characters keeps UP and DOWN lines aligned.
        String dir = (getTransferDirection() == TransferDirection.UPLOAD) ? "UP  " : "DOWN";
        //Avoid a negative duration
        if ((pEndTime >= pStartTime) && (pEndTime > 0)) {
            duration = pEndTime - pStartTime;
        }
        String size = (pSize >= 0) ? "" + pSize : "n/a";
        String blockStr = ", ";
        // Negative block numbers mean no block, and leave just a separator.
        if (pBlock >= 0) {
            blockStr =
                    getTransferDirection() == TransferDirection.UPLOAD ? LOG_DST_BLOCK : LOG_SRC_BLOCK;
            blockStr += pBlock;
        }
        String durationSec = "0.0", perf = ", ";
        // Throughput needs a state with hasPerf and a positive duration. Example: 10,000,000 bytes
        // in 2000 ms gives 80,000,000 bits divided by 2,000,000, which is 40.00 Mbps, and
        // durationSec is 2.0. Locale.US keeps a dot as the decimal mark.
        if (pState.hasPerf() && (duration > 0)) {
            // Bits per millisecond equal kilobits per second; the extra division by 1000 turns
            // that into megabits per second.
            double mbps = (pSize * 8);
            mbps /= (duration * 1000);//Divide by 1000 because we have kbps
            perf = ", mbps: " + String.format(Locale.US, "%1$.2f", mbps);
            durationSec = String.valueOf(duration / 1000.0);
        }
        String uri = ", ";
        if (pUri != null) {
            uri = ", uri: " + pUri;
        }
        String actives = "";
        if (pActives >= 0) {
            actives = ", actives: " + pActives;
        }
        ProxySession session = mProxySession;
        // The active transfer count comes from the session at log time, and is 0 once the session
        // is unbound.
        String transfers = ", transfers: " + ((session == null) ? 0 : session.getActiveTransfers());
        String attempts = ", ";
        // Finished lines always show the retry count, even 0. Other states show attempts only when
        // the count is positive.
        if (pState == HandlerState.TRANSFER_FINISHED) {
            attempts = ", retries: " + pJobsAttempts;
        } else if (pJobsAttempts > 0) {
            attempts = ", attempts: " + pJobsAttempts;
        }
        String error = "";
        if (pError != null) {
            error = ", error: " + pError;
        }

        // The fields always come in the same order: state, direction, uri, id, block, section,
        // times, size, duration, actives, transfers, perf, attempts and error. Empty fields leave
        // bare separators, so lines stay comparable.
        String msg = pState + ", " + dir + uri + ", " + "id: " + pTransferId + blockStr + ", " + ((pSection == null) ? "" : pSection.toString()) + ", start-time: " + formatDate(pStartTime) + ", end-time: " + formatDate(pEndTime) + ", size: " + size + ", duration(s): " + ((duration >= 0) ? durationSec : "n/a") + actives + transfers + perf + attempts + error;
        // The sessionerror MDC key exists only for this one log call and is removed in the finally
        // block, so it cannot leak onto later lines from the same thread.
        if (pState == HandlerState.ERROR) {
            MDC.put("sessionerror", "true");
        }
        // TRACE, DEBUG and WARN map directly. Any other level is logged at error for the ERROR
        // state and at info otherwise, so Level.ERROR with a non-error state still logs at info.
        try {
            if (pLevel == Level.TRACE) {
                sTxLog.trace(pMark, msg);
            } else if (pLevel == Level.DEBUG) {
                sTxLog.debug(pMark, msg);
            } else if (pLevel == Level.WARN) {
                sTxLog.warn(pMark, msg);
            } else {
                if (pState == HandlerState.ERROR) {
                    sTxLog.error(pMark, msg);
                } else {
                    sTxLog.info(pMark, msg);
                }
            }
        } finally {
            MDC.remove("sessionerror");
        }
    }

    /**
     * Cancels on-going browse actions.
     */
    protected void browseCleanup() {
        // The map is copied under the lock and the actions are cancelled after unlocking. cancel
        // may call back into listeners that take the same lock or modify the map, and the snapshot
        // keeps iteration independent of that. Entries are not removed here.
        BrowseAction<?>[] bas = null;
        mBrowseActionsLock.lock();
        try {
            bas = mBrowseActions.values().toArray(new BrowseAction[mBrowseActions.size()]);
        } finally {
            mBrowseActionsLock.unlock();
        }
        for (BrowseAction<?> ba : bas) {
            ba.cancel();
        }
    }

    /**
     * Cancel an on-going browse action.
     *
     * @param pId result id.
     */
    @Override
    public void cancelBrowse(String pId) {
        // The entry is removed under the lock and cancelled outside it. An unknown id is only
        // logged and no response is sent. Because the entry is already gone, the later
        // actionFinished finds nothing to remove and does not warn.
        sLog.info("browse - cancel op-id [" + pId + "]");
        BrowseAction<?> ba = null;
        mBrowseActionsLock.lock();
        try {
            ba = mBrowseActions.remove(pId);
        } finally {
            mBrowseActionsLock.unlock();
        }
        if (ba == null) {
            sLog.info("browse - cancel op-id [" + pId + "] no on-going browse found");
            return;
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Cancelled action: " + ba);
        }
        ba.cancel();
    }

    /**
     * Common error handling for processing errors in browse commands. Subclasses can override to customize.
     *
     * @param pId               operation id.
     * @param pMethod           method.
     * @param pUri              uri.
     * @param pResponse         response error code and message.
     * @param pThrowable        error or null.
     * @param pCancelled        true if the operation was cancelled.
     * @param pReportToCallback true to enable notification to callback.
     * @param pElapsedMillis    elapsed milliseconds, -1 to ignore.
     */
    protected void reportBrowseError(String pId,
                                     String pMethod,
                                     String pUri,
                                     BrowseError pResponse,
                                     Throwable pThrowable,
                                     boolean pCancelled,
                                     boolean pReportToCallback,
                                     long pElapsedMillis) {
        if (sLog.isTraceEnabled()) {
            sLog.trace("reportBrowseError id [" + pId + "], method [" + pMethod + "], uri [" + ((pUri == null) ? null : UriUtil.getLoggableURI(pUri)) + "], browse-error [" + pResponse + "], error [" + pThrowable + "], cancelled [" + pCancelled + "], report-to-callback [" + pReportToCallback + "]");
        }
        String msg = (pResponse == BrowseError.OK ? "Response for " : "Error for ") + pMethod + ((pUri == null) ? "" : ("(" + UriUtil.getLoggableURI(pUri) + ")"));
        if (pCancelled) {
            msg += " (cancelled)";
        }
        msg += " op-id [" + pId + "]";
        if (pElapsedMillis >= 0) {
            // The elapsed time is appended only when it is non-negative; callers without timing
            // pass -1.
            msg += " " + ElasticField.BROWSE.toField(pMethod, pElapsedMillis);
        }
        if ((pResponse != null) && (pResponse.getMessage() != null) && (pResponse.getMessage().length() > 0)) {
            msg += ": " + pResponse.getMessage();
        }

        //Cancelled operations are not errors, report at info level.
        boolean needDetails = (!pCancelled) && needErrorDetails(pThrowable);
        boolean fileNotFound = (pResponse != null) && ((pResponse.getErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY) || (pResponse.getErrCode() == BrowseErrCode.NO_PARENT_DIRECTORY));
        // Cancellations, missing files and BROWSE_OK responses are expected outcomes and are
        // logged at info; everything else is an error.
        boolean info = ((pCancelled) || (fileNotFound) || ((pResponse != null) && (pResponse.getErrCode() == BrowseErrCode.BROWSE_OK)));
        // Not-found is judged here from the response code, so the trace is also dropped when the
        // throwable is not a BrowseException.
        if ((needDetails) && (pThrowable != null) && (fileNotFound)) {
            needDetails = false;
        }
        if (needDetails) {
            sLog.error(msg, pThrowable);
        } else if (info) {
            sLog.info(msg);
        } else {
            sLog.error(msg);
        }
        // The callback gets a response only when reporting is requested and a response exists. A
        // null callback is logged as an error even when no report was requested.
        if ((getBrowseCallback() != null) && (pReportToCallback) && (pResponse != null)) {
            try {
                getBrowseCallback().remoteBrowseResponse(pId, pResponse);
            } catch (Throwable t) {
                sLog.error("Error while notifying browse response: [" + pResponse + "]");
            }
        } else if (getBrowseCallback() == null) {
            sLog.error("Browse callback is null for [" + pResponse + "] and op-id [" + pId + "]");
        }
    }

    /**
     * Common error handling for processing errors in browse commands. Subclasses can override to
     * customize.
     *
     * @param pId       operation id.
     * @param pResponse trap error.
     * @param pMessage  error message.
     */
    protected void reportBrowseError(String pId, TrapError pResponse, String pMessage, Throwable pThrowable) {
        // Always logged at error level. The TrapError argument appears only in the log text for a
        // failed notification; it is not sent to the client.
        if (needErrorDetails(pThrowable)) {
            sLog.error(pMessage, pThrowable);
        } else {
            sLog.error(pMessage);
        }
        if (getBrowseCallback() != null) {
            //Session/auth error mapping
            BrowseErrCode errCode = BrowseErrCode.SESSION_INITIATION_ERROR;
            // Every trap issue is sent to the client as SESSION_INITIATION_ERROR, except an
            // InvalidRequestException carrying INVALID_LOGIN_PASSWORD, which becomes
            // SESSION_AUTHENTICATION_FAILURE.
            if ((pThrowable instanceof InvalidRequestException) && (((InvalidRequestException)pThrowable).getTrapIssue() == TrapError.INVALID_LOGIN_PASSWORD)) {
                errCode = BrowseErrCode.SESSION_AUTHENTICATION_FAILURE;
            }
            try {
                getBrowseCallback().remoteBrowseResponse(pId, new BrowseError(errCode, pMessage));
            } catch (Throwable t) {
                sLog.error("Error while notifying browse response: " + pResponse);
            }
        }
    }

    /**
     * Common code to create/check a session for a browse request. In case of errors, reports browse error, returning {@code null}.
     *
     * @param pId  operation id.
     * @param pOp  operation string for error logging.
     * @param pUri uri.
     * @return the uri to browse on and the browse session.
     */
    private BrowseSessionInfo getBrowseSessionInfo(String pOp, String pId, String pUri) {
        // Every browse operation is logged at info with its loggable URI and op id.
        String luri = UriUtil.getLoggableURI(pUri);
        sLog.info("browse - " + pOp + " - uri: " + luri + ", op-id [" + pId + "]");
        // The first parse keeps the user info, so the session manager receives the full URI,
        // credentials included.
        URI fullURI = toBrowseURI(pId, pUri, false);
        if (fullURI == null) {
            return null;
        }
        ProxySession proxySession = null;
        try {
            if (sLog.isTraceEnabled()) {
                sLog.trace("Start browse, config: " + mSessionConfig);
            }
            // Same error mapping as startTransfer, but reported on the browse path.
            proxySession = mSessionManager.getOrCreate(fullURI, mSessionConfig);
            if (sLog.isTraceEnabled()) {
                sLog.trace("Session manager returned session: " + proxySession);
            }
        } catch (InvalidRequestException e) {
            reportBrowseError(pId, e.getTrapIssue(), "Remote session creation error to browse " + luri, e);
            return null;
        } catch (Throwable t) {
            reportBrowseError(pId, TrapError.SESSION_INIT_FAILURE, "Remote session failed to initialize browse: " + luri, t);
            return null;
        }
        if (proxySession == null) {
            reportBrowseError(pId, TrapError.UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE, "No remote session possible for browsing: " + luri, null);
            return null;
        }
        //Browse on the URI without user info.
        fullURI = toBrowseURI(pId, pUri, true);
        return createAndCheck(pId, fullURI, proxySession);
    }

    /**
     * Binds the session to this handler and checks it.
     *
     * @param pId         operation id.
     * @param pUri        uri.
     * @param proxySession proxy session.
     * @return the uri to browse on and the browse session, or null if another session is already bound.
     */
    protected BrowseSessionInfo createAndCheck(String pId, URI pUri, ProxySession proxySession) {
        //A session other than the one already bound is an error.
        if (mProxySession == null) {
            // Applies the same binding rule as startTransfer. A handler therefore serves both
            // transfers and browses through one session.
            mProxySession = proxySession;
        } else if (mProxySession != proxySession) {
            reportBrowseError(pId, TrapError.SESSION_IN_USE_WITH_INCOMPATIBLE_URI, "A remote session was already started for: " + mProxySession.getSessionKey(), null);
            return null;
        }
        // The browse session is taken from the session just obtained, which at this point is the
        // bound one.
        return new BrowseSessionInfo(pUri, proxySession.getBrowseSession());
    }

    /**
     * All sources are parsed with user info stripped. The first bad entry aborts the whole request
     * with null; parse errors have already been reported by toURI.
     */
    private URI[] toBrowseURI(String pId, String[] pUris) {
        URI[] result = new URI[pUris.length];
        for (int i = 0; i < pUris.length; i++) {
            result[i] = toBrowseURI(pId, pUris[i], true);
            if (result[i] == null) {
                return null;
            }
        }
        return result;
    }

    /**
     * Returns the browse callback.
     *
     * @return browse callback.
     */
    protected BrowseHandler.BrowseCallback getBrowseCallback() {
        // The stored callback, returned without a cast.
        return mCallback;
    }

    @Override
    public void remoteInfo(String pId, String pUri) {
        // A null result means the error has already been reported, so the request just ends.
        BrowseSessionInfo bri = getBrowseSessionInfo("info", pId, pUri);
        if (bri == null) {
            return;
        }
        final URI uri = bri.getUri();
        if (sLog.isDebugEnabled()) {
            sLog.debug("remoteInfo for: " + pId + ", " + UriUtil.getLoggableURI(pUri));
        }
        // Overrides only the success step. Cancelled actions never reach it, and actionCompleted
        // removes the action from the map afterwards.
        BrowseResponder<String> respond = new BrowseResponder<String>(pId, "info", pUri) {
            @Override
            protected void doActionCompleted(BrowseAction<String> pAction) {
                String result = pAction.getResult();
                try {
                    // Only the scheme and the action's result vary; the other ReplyInfo fields are
                    // fixed literals.
                    getBrowseCallback().remoteInfoResponse(pId, new ReplyInfo(uri.getScheme(), "version", "lang",
                                                                              "territory", "UTF-8", new String[]{}, result));
                    // The specific reply has already been sent, so completion is only logged;
                    // passing false avoids a second OK response.
                    super.doActionCompleted(pAction, false);
                } catch (Throwable t) {
                    // A failure while replying is logged only, because reportBrowseError reaches
                    // the callback only with a non-null response and reporting enabled.
                    doReportBrowseError(pId, "info ", pUri, null, t, false);
                }
            }
        };
        try {
            bri.getBrowseSession().remoteInfo(uri, respond);
        } catch (BrowseException e) {
            // A synchronous refusal goes through the responder, so the elapsed time is included
            // and the client receives the BrowseException's code and message.
            respond.doReportBrowseError(pId, "info", pUri, new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
        }
    }

    @Override
    public void remoteStat(String pId, String pUri, boolean pMeta) {
        // The suffix only labels the log line.
        String rec = "";
        if (pMeta) {
            rec += " meta-data";
        }
        BrowseSessionInfo bri = getBrowseSessionInfo("stat" + rec, pId, pUri);
        if (bri == null) {
            return;
        }
        final URI uri = bri.getUri();
        if (sLog.isDebugEnabled()) {
            sLog.debug("remoteStat for: " + pId + ", meta: " + pMeta + ", " + UriUtil.getLoggableURI(pUri));
        }
        BrowseResponder<RemoteLs> respond = new BrowseResponder<RemoteLs>(pId, "stat", pUri) {
            @Override
            protected void doActionCompleted(BrowseAction<RemoteLs> pAction) {
                RemoteLs result = pAction.getResult();
                try {
                    // A null result is reported as not found instead of failing on the
                    // dereference.
                    if (result == null) {
                        doReportBrowseError(pId, "stat", pUri, new BrowseError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY), null, true);
                        return;
                    }
                    if (sLog.isDebugEnabled()) {
                        sLog.debug("remoteStat for: " + UriUtil.getLoggableURI(pUri) + " - returning: " + result.getStatistics());
                    }
                    // A non-directory result with no files means the path does not exist, so it is
                    // also reported as not found.
                    if ((!result.isDirectory()) && (result.getRemoteFiles().length == 0)) {
                        doReportBrowseError(pId, "stat", pUri, new BrowseError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY), null, true);
                        return;
                    }

                    if (sLog.isTraceEnabled()) {
                        sLog.trace("remoteStat response [" + FileStat.toFileStat(result.getTargetFile(), bri.getBrowseSession().hasSymlinkSupport()) + "]");
                    }

                    // The session's symlink support flag is passed into the FileStat conversion of
                    // the target file.
                    getBrowseCallback().remoteStatResponse(pId, FileStat.toFileStat(result.getTargetFile(),
                                                                                    bri.getBrowseSession().hasSymlinkSupport()));
                    super.doActionCompleted(pAction, false);

                } catch (Throwable t) {
                    doReportBrowseError(pId, "stat ", pUri, null, t, false);
                }
            }
        };
        try {
            bri.getBrowseSession().remoteStat(uri, pMeta, respond);
        } catch (BrowseException e) {
            respond.doReportBrowseError(pId, "stat", pUri, new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
        }
    }

    @Override
    public void remoteLs(String pId, String pUri, BrowseFilter pFilters) {
        BrowseSessionInfo bri = getBrowseSessionInfo("ls", pId, pUri);
        if (bri == null) {
            return;
        }
        final URI uri = bri.getUri();
        if (sLog.isDebugEnabled()) {
            sLog.debug("remoteLs for: " + pId + ", " + UriUtil.getLoggableURI(pUri));
        }
        BrowseResponder<RemoteLs> respond = new BrowseResponder<RemoteLs>(pId, "ls", pUri) {
            @Override
            protected void doActionCompleted(BrowseAction<RemoteLs> pAction) {
                RemoteLs result = pAction.getResult();
                try {
                    if (result == null) {
                        doReportBrowseError(pId, "ls", pUri, new BrowseError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY), null, true);
                        return;
                    }
                    if (sLog.isDebugEnabled()) {
                        sLog.debug("remoteLs for: " + UriUtil.getLoggableURI(pUri) + " - returning: " + result.getStatistics());
                    }
                    if ((!result.isDirectory()) && (result.getRemoteFiles().length == 0)) {
                        doReportBrowseError(pId, "ls", pUri, new BrowseError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY), null, true);
                        return;
                    }

                    // The trace listing is limited to results under MAX_FILES_TO_TRACE entries,
                    // which keeps huge directories out of the log.
                    if (sLog.isTraceEnabled() && (result.getRemoteFiles().length < MAX_FILES_TO_TRACE)) {
                        RemoteFile[] files = result.getAllFiles();
                        sLog.trace("remoteLs response  [" + Arrays.toString(files) + "]," + " stats [" + Arrays.toString(FileStat.toFileStats(files,
                                                                                                                                             bri.getBrowseSession().hasSymlinkSupport())) +
                                           "]");
                    }
                    if (sLog.isDebugEnabled()) {
                        sLog.debug("Memory - free:  " + ByteSizeSpec.format(Runtime.getRuntime().freeMemory()) + ", total: " +
                                           ByteSizeSpec.format(Runtime.getRuntime().totalMemory()) + ", max:   " +
                                           ByteSizeSpec.format(Runtime.getRuntime().maxMemory()));
                    }

                    // The full file set from getAllFiles is converted and sent in one response.
                    getBrowseCallback().remoteLsResponse(pId,
                                                         FileStat.toFileStats(result.getAllFiles(), bri.getBrowseSession().hasSymlinkSupport()));
                    super.doActionCompleted(pAction, false);

                } catch (Throwable t) {
                    doReportBrowseError(pId, "ls ", pUri, null, t, false);
                }
            }
        };
        try {
            bri.getBrowseSession().remoteLs(uri, pFilters, respond);
        } catch (BrowseException e) {
            respond.doReportBrowseError(pId, "ls", pUri, new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
        }
    }

    @Override
    public void remoteLsBatch(String pId, String pUri, String pMarker, boolean pRecursive, boolean pMeta) {
        // Recursion, marker and metadata flags are folded into the operation label for the info
        // log line.
        String rec = pRecursive ? ", recursive " : " ";
        if (pMarker != null) {
            rec += ", marker: " + pMarker;
        }
        if (pMeta) {
            rec += ", meta-data";
        }
        BrowseSessionInfo bri = getBrowseSessionInfo("lsBatch" + rec, pId, pUri);
        if (bri == null) {
            return;
        }
        final URI uri = bri.getUri();
        if (sLog.isDebugEnabled()) {
            sLog.debug("remoteLsBatch for: " + pId + ", " + UriUtil.getLoggableURI(pUri) + ", meta: " + pMeta);
        }
        BrowseResponder<RemoteLs> respond = new BrowseResponder<RemoteLs>(pId, "lsBatch", pUri) {
            @Override
            protected void doActionCompleted(BrowseAction<RemoteLs> pAction) {
                RemoteLs result = pAction.getResult();
                if (sLog.isTraceEnabled()) {
                    sLog.trace("remoteLsBatch action completed for: " + UriUtil.getLoggableURI(pUri) + result);
                }
                try {
                    if (result == null) {
                        doReportBrowseError(pId, "lsBatch", pUri, new BrowseError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY), null, true);
                        return;
                    }
                    if (sLog.isDebugEnabled()) {
                        sLog.debug("remoteLsBatch for: " + UriUtil.getLoggableURI(pUri) + " - returning: " + result.getStatistics() + ", with next-marker: " + result.getNextMarker());
                        sLog.debug("Memory - free:  " + ByteSizeSpec.format(Runtime.getRuntime().freeMemory()) + ", total: " +
                                           ByteSizeSpec.format(Runtime.getRuntime().totalMemory()) + ", max:   " +
                                           ByteSizeSpec.format(Runtime.getRuntime().maxMemory()));
                    }
                    if ((!result.isDirectory()) && (result.getRemoteFiles().length == 0)) {
                        doReportBrowseError(pId, "lsBatch", pUri, new BrowseError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY), null, true);
                        return;
                    }
                    // The first page, with no marker, uses getAllFiles. Follow-up pages with a
                    // marker use getRemoteFiles.
                    RemoteFile[] files = pMarker == null ? result.getAllFiles() : result.getRemoteFiles();
                    String refPath = null;
                    // For a directory the reference path is its path with trailing slashes
                    // stripped and a single slash appended; for a file it stays null. The FileStat
                    // conversion receives it together with the files.
                    if (result.isDirectory()) {
                        refPath = RemoteFile.stripTrailingSlashes(result.getURI().getPath()) + "/";
                    }
                    FileStat[] fileStats = FileStat.toFileStats(refPath, files,
                                                                bri.getBrowseSession().hasSymlinkSupport());
                    if (sLog.isTraceEnabled() && (fileStats.length < MAX_FILES_TO_TRACE)) {
                        sLog.trace("remoteLsBatch response [" + Arrays.toString(files) + "], stats [" + Arrays.toString(fileStats) + "]");
                    }
                    // The result's next marker is sent back with the page, so the client can pass
                    // it in its next request.
                    getBrowseCallback().remoteLsBatchResponse(pId, result.getNextMarker(), fileStats);
                    super.doActionCompleted(pAction, false);

                } catch (Throwable t) {
                    doReportBrowseError(pId, "lsBatch ", pUri, null, t, false);
                }
            }
        };
        try {
            bri.getBrowseSession().remoteLsBatch(uri, pMarker, pRecursive, pMeta, respond);
        } catch (BrowseException e) {
            if (sLog.isDebugEnabled()) {
                sLog.debug("remoteLsBatch action failed for: " + UriUtil.getLoggableURI(pUri) + ", " + e.getBrowseErrCode() + ", " + e);
            }
            respond.doReportBrowseError(pId, "lsBatch", pUri, new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
        }
    }

    @Override
    public void remoteDu(String pId, String pUri, BrowseFilter pFilters) {
        BrowseSessionInfo bri = getBrowseSessionInfo("du", pId, pUri);
        if (bri == null) {
            return;
        }
        final URI uri = bri.getUri();
        if (sLog.isDebugEnabled()) {
            sLog.debug("remoteDu for: " + pId + ", " + UriUtil.getLoggableURI(pUri));
        }
        BrowseResponder<HasDu> respond = new BrowseResponder<HasDu>(pId, "du", pUri) {
            @Override
            protected void doActionCompleted(BrowseAction<HasDu> pAction) {
                HasDu result = pAction.getResult();
                try {
                    if (sLog.isDebugEnabled()) {
                        sLog.debug("remoteDu for: " + UriUtil.getLoggableURI(pUri) + " - returning: " + result.getStatistics());
                    }
                    // The HasDu result is converted to a ReplySize for the reply.
                    getBrowseCallback().remoteDuResponse(pId, ReplySize.toReplySize(result));
                    super.doActionCompleted(pAction, false);

                } catch (Throwable t) {
                    doReportBrowseError(pId, "du", pUri, null, t, false);
                }
            }
        };
        try {
            bri.getBrowseSession().remoteDu(uri, pFilters, respond);
        } catch (BrowseException e) {
            respond.doReportBrowseError(pId, "du", pUri, new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
        }
    }

    @Override
    public void remoteMkdir(String pId, String pUri, boolean pCreateParents, TimeStamps pTimes) {
        BrowseSessionInfo bri = getBrowseSessionInfo("mkdir", pId, pUri);
        if (bri == null) {
            return;
        }
        final URI uri = bri.getUri();
        if (sLog.isDebugEnabled()) {
            sLog.debug("remoteMkdir for: " + pId + ", " + UriUtil.getLoggableURI(pUri) + ", create-parents: " +
                               pCreateParents);
        }
        // A plain responder without overrides: on success its default doActionCompleted reports
        // BrowseError.OK to the callback, which is the client's success reply.
        BrowseResponder<Boolean> respond = new BrowseResponder<Boolean>(pId, "mkdir", pUri);
        try {
            bri.getBrowseSession().remoteMkdir(uri, pCreateParents, pTimes, respond);
        } catch (BrowseException e) {
            respond.doReportBrowseError(pId, "mkdir", pUri, new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
        }
    }

    @Override
    public void remoteRm(String pId, String pUri, boolean pForce) {
        BrowseSessionInfo bri = getBrowseSessionInfo("rm", pId, pUri);
        if (bri == null) {
            return;
        }
        final URI uri = bri.getUri();
        if (sLog.isDebugEnabled()) {
            sLog.debug("remoteRm for: " + pId + ", " + UriUtil.getLoggableURI(pUri) + ", force: " + pForce);
        }
        // Same plain responder as mkdir: success is answered with BrowseError.OK.
        BrowseResponder<Void> respond = new BrowseResponder<Void>(pId, "rm", pUri);
        try {
            bri.getBrowseSession().remoteRm(uri, pForce, respond);
        } catch (BrowseException e) {
            respond.doReportBrowseError(pId, "rm", pUri, new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
        }
    }

    @Override
    public void remoteMv(String pId, String[] pUriSrc, String pUriDest) {
        // A null or empty source list is rejected before any session is created.
        if ((pUriSrc == null) || (pUriSrc.length == 0)) {
            reportBrowseError(pId, TrapError.INVALID_URI_SYNTAX, "remoteMv: no source uri", null);
            return;
        }
        // The session is chosen and bound from the first source only. The remaining sources and
        // the destination are only parsed.
        BrowseSessionInfo bri = getBrowseSessionInfo("mv", pId, pUriSrc[0]);
        if (bri == null) {
            return;
        }
        URI[] srcs = toBrowseURI(pId, pUriSrc);
        if (srcs == null) {
            return;
        }
        URI dst = toBrowseURI(pId, pUriDest, true);
        if (dst == null) {
            return;
        }
        // The responder and its error messages are labeled with the first source.
        BrowseResponder<Void> respond = new BrowseResponder<Void>(pId, "mv", pUriSrc[0]);
        try {
            if (sLog.isDebugEnabled()) {
                sLog.debug("remoteMv for " + pId + ", " + "src: " + UriUtil.getLoggableURI(pUriSrc[0]) + ((pUriSrc.length == 1) ? "" : ("(.. and " + pUriSrc.length + " others)")) + ", dest: " + UriUtil.getLoggableURI(pUriDest));
            }
            bri.getBrowseSession().remoteMv(srcs, dst, respond);
        } catch (BrowseException e) {
            respond.doReportBrowseError(pId, "mv", pUriSrc[0], new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
        }
    }

    @Override
    public void remoteCp(String pId, String[] pUriSrc, String pUriDest) {
        // Same validation as mv: at least one source is required.
        if ((pUriSrc == null) || (pUriSrc.length == 0)) {
            reportBrowseError(pId, TrapError.INVALID_URI_SYNTAX, "remoteCp: no source uri", null);
            return;
        }
        BrowseSessionInfo bri = getBrowseSessionInfo("cp", pId, pUriSrc[0]);
        if (bri == null) {
            return;
        }
        // The sources and the destination are parsed with user info stripped. Any failure ends the
        // request.
        URI[] srcs = toBrowseURI(pId, pUriSrc);
        if (srcs == null) {
            return;
        }
        URI dst = toBrowseURI(pId, pUriDest, true);
        if (dst == null) {
            return;
        }
        BrowseResponder<Void> respond = new BrowseResponder<Void>(pId, "cp", pUriSrc[0]);
        try {
            if (sLog.isDebugEnabled()) {
                sLog.debug("remoteCp " + pId + ", " + "src: " + UriUtil.getLoggableURI(pUriSrc[0]) + ((pUriSrc.length == 1) ? "" : ("(.. and " + pUriSrc.length + " others)")) + ", dest: " + UriUtil.getLoggableURI(pUriDest));
            }
            bri.getBrowseSession().remoteCp(srcs, dst, respond);
        } catch (BrowseException e) {
            respond.doReportBrowseError(pId, "cp", pUriSrc[0], new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
        }
    }

    @Override
    public void remoteDf(String pId, String pUri) {
    }

    @Override
    public void remoteMd5sum(String pId, String pUri) {
        BrowseSessionInfo bri = getBrowseSessionInfo("md5sum", pId, pUri);
        if (bri == null) {
            return;
        }
        final URI uri = bri.getUri();
        if (sLog.isDebugEnabled()) {
            sLog.debug("remoteMd5sum for: " + pId + ", " + UriUtil.getLoggableURI(pUri));
        }
        BrowseResponder<String> respond = new BrowseResponder<String>(pId, "md5sum", pUri) {
            @Override
            protected void doActionCompleted(BrowseAction<String> pAction) {
                try {
                    // The action's result string is sent as the checksum reply. Completion is then
                    // logged without a second response.
                    getBrowseCallback().remoteMd5sumResponse(pId, pAction.getResult());
                    super.doActionCompleted(pAction, false);

                } catch (Throwable t) {
                    doReportBrowseError(pId, "md5sum", pUri, null, t, false);
                }
            }
        };
        try {
            bri.getBrowseSession().remoteMd5sum(uri, respond);
        } catch (BrowseException e) {
            respond.doReportBrowseError(pId, "md5sum", pUri, new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remoteRead(final String pId, String pUri, long pOffset, int pLen) {
        BrowseSessionInfo bri = getBrowseSessionInfo("read", pId, pUri);
        if (bri == null) {
            return;
        }
        final URI uri = bri.getUri();
        final String loguri = UriUtil.getLoggableURI(pUri);
        if (sLog.isDebugEnabled()) {
            sLog.debug("remoteRead for: " + pId + ", " + loguri);
        }
        // Requests above the configured maximum are refused with IO_ERROR before any buffer is
        // borrowed. No elapsed time is given, so the message has no timing field.
        if (pLen > mSessionManager.getTrapServices().getTrapConfig().getReadContentMaxLength()) {
            reportBrowseError(pId, "read", loguri, new BrowseError(BrowseErrCode.IO_ERROR, "The requested length [" + pLen + "] is greater than " +
                    "allowed by the configuration. See [" + TrapServices.TrapConfig.READ_CONTENT_MAX_LENGTH_PROP + "]."), null, false, true, -1L);
            return;
        }
        DataBuffer buf = null;
        // A buffer is borrowed only for a positive length that fits the pool's largest buffer.
        // Otherwise null is passed to the session.
        if (pLen > 0) {
            BufferPool pool = mSessionManager.getTrapServices().getDownloadSystemPool();
            if (pool != null && pLen <= pool.getBufferMaxCapacity()) {
                try {
                    buf = pool.borrowBuffer(pLen);
                } catch (BufferPoolException e) {
                    // A failed borrow is reported to the client as OUT_OF_MEMORY, with the pool
                    // exception attached for logging.
                    reportBrowseError(pId, "read", loguri, new BrowseError(BrowseErrCode.OUT_OF_MEMORY, "Failed to allocate: " + pLen + "bytes"), e, false, true, -1L);
                    return;
                }
            }
        }
        //Must be effectively final for the anonymous class
        final DataBuffer borrowed = buf;
        BrowseResponder<DataBuffer> respond = new BrowseResponder<DataBuffer>(pId, "read", pUri) {
            // Release errors are swallowed, so releasing can never replace the outcome being
            // reported.
            private void releaseBuffer() {
                if (borrowed != null) {
                    try {
                        borrowed.release();
                    } catch (Exception e1) {
                        //ignored
                    }
                }
            }

            @Override
            public void actionFailed(BrowseAction<DataBuffer> pAction, String pMsg, Throwable pT) {
                try {
                    // The finally block returns the buffer even if failure reporting throws.
                    super.actionFailed(pAction, pMsg, pT);
                } finally {
                    releaseBuffer();
                }
            }

            @Override
            void actionFinished(BrowseAction<DataBuffer> pAction) {
                // Runs after every failure and completion, also a cancelled one that skips
                // doActionCompleted, so the buffer always goes back to the pool.
                try {
                    super.actionFinished(pAction);
                } finally {
                    releaseBuffer();
                }
            }

            @Override
            protected void doActionCompleted(BrowseAction<DataBuffer> pAction) {
                // The result's bytes are exposed as a ByteBuffer for the reply. The borrowed
                // buffer is returned in the finally block whether or not the reply succeeds.
                DataBuffer result = pAction.getResult();
                try {
                    getBrowseCallback().remoteReadResponse(pId, result.asByteBuffer());
                    super.doActionCompleted(pAction, false);

                } catch (Throwable t) {
                    doReportBrowseError(pId, "read", pUri, null, t, false);
                } finally {
                    releaseBuffer();
                }
            }
        };
        try {
            bri.getBrowseSession().remoteRead(uri, buf, pOffset, pLen, respond);
        } catch (BrowseException e) {
            // Reported with the BrowseException's code so the client receives the refusal.
            respond.doReportBrowseError(pId, "read", pUri, new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
            if (borrowed != null) {
                borrowed.release(); // the read never started: no listener call will release it
            }
        }
    }

    @Override
    public void remoteCreate(String pId, String pUri, ByteBuffer pBuffer, TimeStamps pStamps) {
        // The operation is logged as write but labeled create in the responder's messages.
        BrowseSessionInfo bri = getBrowseSessionInfo("write", pId, pUri);
        if (bri == null) {
            return;
        }
        final URI uri = bri.getUri();
        if (sLog.isDebugEnabled()) {
            sLog.debug("remoteCreate for: " + pId + ", " + UriUtil.getLoggableURI(pUri) + ", buffer: " + pBuffer + ", time-stamps: " + pStamps);
        }
        BrowseResponder<Void> respond = new BrowseResponder<Void>(pId, "create", pUri);
        try {
            // The client's ByteBuffer is wrapped rather than copied into a pooled buffer, so
            // nothing has to be released afterwards.
            bri.getBrowseSession().remoteCreate(uri, new ByteBufferDataBuffer(pBuffer), pStamps,
                                                respond);
        } catch (BrowseException e) {
            respond.doReportBrowseError(pId, "create", pUri, new BrowseError(e.getBrowseErrCode(), e.getMessage()), e, true);
        }
    }

    /**
     * Object holding uri and session after obtaining the session.
     */
    static class BrowseSessionInfo {
        /**
         * Immutable pair. The URI is the version with user info stripped, as produced by
         * getBrowseSessionInfo.
         */
        private final URI mUri;
        private final AsyncBrowseSession mBrowseSession;

        /**
         * Creates an instance of browse session info.
         *
         * @param pUri              uri.
         * @param pBrowseSession session.
         */
        BrowseSessionInfo(URI pUri, AsyncBrowseSession pBrowseSession) {
            mUri = pUri;
            mBrowseSession = pBrowseSession;
        }

        /**
         * @return the uri.
         */
        public URI getUri() {
            return mUri;
        }

        /**
         * @return the browse session.
         */
        public AsyncBrowseSession getBrowseSession() {
            return mBrowseSession;
        }
    }

    /**
     * Callback for responding to a browse request to the control channel.
     *
     * @param <V> result of operation.
     */
    class BrowseResponder<V> implements BrowseActionListener<V> {
        private final String mId;
        private final String mOperation;
        private final String mLoggableUri;
        /**
         * The timer starts when the responder is created, just before the operation is submitted.
         * Every elapsed time this responder reports is measured from that point.
         */
        private final Chrono mChrono;

        /**
         * @param pId        operation id.
         * @param pOperation requested operation.
         * @param pUri       uri.
         */
        BrowseResponder(String pId, String pOperation, String pUri) {
            mId = pId;
            mOperation = pOperation;
            // The loggable form is computed once and reused in every message for this operation.
            mLoggableUri = UriUtil.getLoggableURI(pUri);
            mChrono = new Chrono();
        }

        /**
         * Logs and notifies client of an error, see
         * {@link AbstractDHandler#reportBrowseError(java.lang.String, java.lang.String, java.lang.String, solrafen.browse.BrowseError, java.lang.Throwable, boolean, boolean, long)}
         * for parameters.
         */
        protected void doReportBrowseError(String pId, String pMethod, String pUri, BrowseError pResponse,
                                           Throwable pThrowable, boolean pReportToCallback) {
            // Never marks the operation as cancelled. The elapsed time is always included.
            reportBrowseError(pId, pMethod, pUri, pResponse, pThrowable, false, pReportToCallback, mChrono.elapsedMillis());
        }

        /**
         * Registers the action under its op id so cancelBrowse and browseCleanup can reach it. A
         * second action with the same id replaces the earlier entry.
         */
        public void actionStarts(BrowseAction<V> pAction) {
            mBrowseActionsLock.lock();
            try {
                mBrowseActions.put(mId, pAction);
            } finally {
                mBrowseActionsLock.unlock();
            }
        }

        /**
         * Removes the entry for this op id. A different action under the id is logged as a
         * warning; a missing entry means cancelBrowse already removed it.
         */
        void actionFinished(BrowseAction<V> pAction) {
            mBrowseActionsLock.lock();
            try {
                BrowseAction removed = mBrowseActions.remove(mId);
                if ((removed != null) && (removed != pAction)) {
                    sLog.warn("Invoked actionFinished for id: " + mId + ", removed action: " + removed + ", expecting: " + pAction);
                }
            } finally {
                mBrowseActionsLock.unlock();
            }
        }

        void reportFailed(BrowseAction<V> pAction, String pMsg, Throwable pT) {
            if (sLog.isDebugEnabled()) {
                String err = null;
                if (pMsg != null) {
                    err = ", with msg: " + pMsg;
                }
                if (pT != null) {
                    if (err == null) {
                        err = "";
                    }
                    err += ", with error: " + pT;
                }
                if (err == null) {
                    err = "";
                }
                sLog.debug(mOperation + " failed for " + mLoggableUri + err);
            }
        }

        public void actionFailed(BrowseAction<V> pAction, String pMsg, Throwable pT) {
            try {
                reportFailed(pAction, pMsg, pT);
                BrowseError err = null;
                // A BrowseException keeps its own code and message. Any other failure becomes
                // IO_ERROR with the listener's message.
                if (pT instanceof BrowseException) {
                    BrowseException e = ((BrowseException)pT);
                    err = new BrowseError(e.getBrowseErrCode(), e.getMessage());
                } else {
                    err = new BrowseError(BrowseErrCode.IO_ERROR, pMsg);
                }
                // A cancelled action is logged at info and is not sent to the callback, because
                // the client asked for the cancel.
                AbstractDHandler.this.reportBrowseError(mId, mOperation, mLoggableUri, err, pT, pAction.isActionCanceled(),
                                                        !pAction.isActionCanceled(), mChrono.elapsedMillis());
            } finally {
                // The finally block removes the action from the map even when reporting throws.
                actionFinished(pAction);
            }
        }

        void reportCompleted(BrowseAction<V> pAction) {
            if (sLog.isDebugEnabled()) {
                String result = "";
                if (pAction.getResult() != null) {
                    result = ", with result: " + pAction.getResult();
                }
                sLog.debug(mOperation + " ended for " + mLoggableUri + result);
            }
        }

        protected void doActionCompleted(BrowseAction<V> pAction) {
            // The default success path reports BrowseError.OK to the callback. Subclasses that
            // send their own reply call the two-argument form with false.
            doActionCompleted(pAction, true);
        }

        /**
         * Reports the successful completion.
         *
         * @param pAction           completed action.
         * @param pReportToCallback true to notify the callback.
         */
        protected final void doActionCompleted(BrowseAction<V> pAction, boolean pReportToCallback) {
            // Success runs through the browse error reporter with an OK response, so it is logged
            // at info with the elapsed time.
            doReportBrowseError(mId, mOperation, mLoggableUri, BrowseError.OK, null, pReportToCallback);
        }

        /**
         * Completion is logged even for cancelled actions, but cancelled actions skip the success
         * step, so no response is sent. The finally block always removes the map entry.
         */
        public final void actionCompleted(BrowseAction<V> pAction) {
            reportCompleted(pAction);
            try {
                if (!pAction.isActionCanceled()) {
                    doActionCompleted(pAction);
                }
            } finally {
                actionFinished(pAction);
            }
        }

    }

}
