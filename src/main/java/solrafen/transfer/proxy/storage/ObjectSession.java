/*
 * Moves files between transfer listeners and an object store, and also offers a browse session
 * that uses the same store and thread pool. startTransfer registers a Tx and queues start, which
 * joins or opens a multipart upload, or stats the object for a download. write and read then queue
 * one job per block: store copies blocks into in-memory parts and send uploads each full part,
 * while load reads a block into a borrowed buffer. Each queued job is counted on its Tx, so
 * finishTransfer can wait for them before completing the upload or leaving it to other sections.
 * An Upload is shared by the Tx of every section with the same unique id and guarded by its own
 * monitor; mSections is guarded by itself.
 */
package solrafen.transfer.proxy.storage;

import solrafen.frameworks.browse.AsyncBrowseSession;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.pool.BufferPoolException;
import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.transfer.proxy.TrapDefaults;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.session.ProxySession;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.session.TransferSessionConfig;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TxListener;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy session on one account of an object storage. Uploads go to multipart uploads, in parts
 * of a multiple of the chunk size; downloads read one chunk per block into the system pool.
 * Starts, blocks and browse actions run on the session's small thread pool; finish and cancel run
 * on the caller's thread.
 * <p>
 * Block n of a transfer holds the file's bytes from n * chunk size. A transfer section limits a
 * transfer to its byte range; sections that share a unique id share one multipart upload, which is
 * completed when the last attached section finishes with every part stored.
 */
public class ObjectSession implements ProxySession
{
    private static final Logger sLog = LoggerFactory.getLogger(ObjectSession.class);

    /** Threads of each session's pool. */
    public static final String THREADS_PROP = "solrafen.trap.session.threads";

    /** User metadata keys of the time stamps (ms since the epoch). */
    static final String MTIME = "trap-mtime";
    static final String ATIME = "trap-atime";
    static final String CTIME = "trap-ctime";

    /**
     * Numbers the pool threads of every session in the process, so that thread names stay
     * distinct.
     */
    private static final AtomicInteger sThreadCount = new AtomicInteger();

    private final String mSessionKey;
    private final ObjectStore mStore;
    private final TrapServices mServices;
    private final ExecutorService mExecutor;
    private final ObjectBrowseSession mBrowseSession;
    /**
     * Jobs queued or running across all of the session's transfers; reported to listeners with
     * each block event.
     */
    private final AtomicInteger mActives = new AtomicInteger();
    /**
     * Transfers by id. Removing an entry (finish, cancel, removeUser, failed start) claims its
     * cleanup, and remove(id, tx) leaves a newer transfer with the same id untouched.
     */
    private final Map<String, Tx> mTransfers = new ConcurrentHashMap<String, Tx>();
    /**
     * Multipart uploads shared by sections, keyed by container/key#unique id; guarded by itself.
     */
    private final Map<String, Upload> mSections = new HashMap<String, Upload>();
    /**
     * Chunk sizes from each listener's session config, filled by addUser.
     */
    private final Map<TxListener, Long> mChunkSizes = new ConcurrentHashMap<TxListener, Long>();
    /**
     * Recently canceled ids, oldest first, capped at 1000 entries for isTransferCanceled.
     */
    private final Set<String> mCanceled = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * Once set, finishTransfer stops waiting for jobs.
     */
    private volatile boolean mClosed;

    /**
     * @param pSessionKey the loggable key.
     */
    public ObjectSession(String pSessionKey, String pScheme, ObjectStore pStore, TrapServices pServices)
    {
        mSessionKey = pSessionKey;
        mStore = pStore;
        mServices = pServices;
        // Four threads unless the system property sets another count; they are daemon threads, so
        // they never keep the JVM alive.
        mExecutor = Executors.newFixedThreadPool(Integer.getInteger(THREADS_PROP, 4), r -> {
            Thread t = new Thread(r, "trap-" + pScheme + "-" + sThreadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        mBrowseSession = new ObjectBrowseSession(pScheme, pStore, mExecutor);
    }

    /**
     * A transfer and how far it got.
     */
    private static final class Tx
    {
        final TrapTransfer mTransfer;
        final TxListener mListener;
        final String mContainer;
        final String mKey;
        final long mChunk;
        /**
         * The byte range the transfer may write; for a download mEnd becomes the object size once
         * start has stat'ed it.
         */
        final long mStart;
        /**
         * Volatile because start sets it on a pool thread while read checks it on the caller's
         * thread.
         */
        volatile long mEnd;
        /** Download: blocks read and not released yet. */
        final Map<Long, DataBuffer> mBuffers = new ConcurrentHashMap<Long, DataBuffer>();
        /**
         * Set by attach; it stays null for downloads and until an upload has started.
         */
        volatile Upload mUpload;
        /**
         * Set after start succeeds; write and read refuse blocks before that.
         */
        volatile boolean mStarted;
        /**
         * Set by cancelTransfer, removeUser and close; jobs then drop their results and skip
         * listener calls.
         */
        volatile boolean mCanceled;
        /**
         * Set when a part upload holding one of this transfer's blocks fails; later writes and
         * finishTransfer report it.
         */
        volatile Throwable mError;
        /** Jobs queued or running; guarded by this. */
        int mPending;
        /** Guarded by mUpload. */
        boolean mDetached;

        Tx(TrapTransfer pTransfer, TxListener pListener, String pContainer, String pKey, long pChunk, long pStart,
           long pEnd)
        {
            mTransfer = pTransfer;
            mListener = pListener;
            mContainer = pContainer;
            mKey = pKey;
            mChunk = pChunk;
            mStart = pStart;
            mEnd = pEnd;
        }

        String getId()
        {
            return mTransfer.getId();
        }
    }

    /**
     * A multipart upload, its stored parts and the parts being filled; guarded by itself.
     */
    private static final class Upload
    {
        final String mContainer;
        final String mKey;
        final String mId;
        /**
         * Size of the whole file, not of a section, so part numbers and lengths refer to the full
         * object.
         */
        final long mSize;
        /**
         * A multiple of the chunk size, so a block of at most one chunk never straddles two parts.
         */
        final long mPartSize;
        final Map<String, String> mMetadata;
        /**
         * Null for a transfer without a section; such an upload is never put in mSections.
         */
        final String mSectionKey;
        /**
         * Part numbers, from 1, mapped to the lengths of the parts the store holds.
         */
        final SortedMap<Integer, Long> mStored = new TreeMap<Integer, Long>();
        final Map<Integer, Part> mOpen = new HashMap<Integer, Part>();
        /**
         * Attached transfers; the last one to leave decides whether the upload is completed, kept
         * or aborted.
         */
        int mUsers;
        /**
         * Set once the upload is completed or given up, so that only one transfer ever acts on it.
         */
        boolean mDone;

        Upload(Tx pTx, String pId, long pPartSize, Map<String, String> pMetadata, String pSectionKey)
        {
            mContainer = pTx.mContainer;
            mKey = pTx.mKey;
            mId = pId;
            mSize = pTx.mTransfer.getSizeToTransfer();
            mPartSize = pPartSize;
            mMetadata = pMetadata;
            mSectionKey = pSectionKey;
        }

        long getPartLength(int pPart)
        {
            // Every part is full size except the last: a size of 2500 with parts of 1000 gives
            // parts 1 and 2 of 1000 and part 3 of 500.
            return Math.min(mPartSize, mSize - (pPart - 1L) * mPartSize);
        }

        int getPartCount()
        {
            // Ceiling division: 2500 over 1000 gives 3, and a size of 0 gives no parts.
            return (int)((mSize + mPartSize - 1) / mPartSize);
        }

        /**
         * @return the first byte of the range from which the parts are not all stored.
         */
        synchronized long getLowestContiguousByte(long pStart, long pEnd)
        {
            long lowest = pStart;
            // Steps from one part boundary to the next while the part holding lowest is stored:
            // with parts of 1000, pStart 500 and parts 1 and 2 stored, lowest goes to 1000, then
            // 2000, clamped to pEnd, and stops at the first missing part.
            while (lowest < pEnd && mStored.containsKey((int)(lowest / mPartSize) + 1))
            {
                lowest = Math.min(pEnd, (lowest / mPartSize + 1) * mPartSize);
            }
            return lowest;
        }
    }

    /**
     * A part being filled, with the blocks that went into it, by file offset.
     */
    private static final class Part
    {
        /**
         * Exactly the part's length, so the part is full when mFilled reaches the capacity.
         */
        final ByteBuffer mData;
        /**
         * Keyed by offset, so a block written twice replaces its entry instead of being counted
         * again.
         */
        final Map<Long, Block> mBlocks = new LinkedHashMap<Long, Block>();
        long mFilled;
        /**
         * Set once, under the Upload's lock, when the part becomes full, so that only one job
         * sends it.
         */
        boolean mSending;

        Part(long pLength)
        {
            mData = ByteBuffer.allocate((int)pLength);
        }
    }

    /**
     * What a written block needs to be acknowledged once its part is stored: its transfer, block
     * number, length and start time.
     */
    private record Block(Tx tx, long block, long len, long start)
    {
    }

    @Override
    public String getSessionKey()
    {
        return mSessionKey;
    }

    @Override
    public boolean hasTransfers()
    {
        return !mTransfers.isEmpty();
    }

    @Override
    public int getActiveTransfers()
    {
        return mTransfers.size();
    }

    @Override
    public AsyncBrowseSession getBrowseSession()
    {
        return mBrowseSession;
    }

    @Override
    public void addUser(SessionConfig pConfig)
    {
        if (pConfig instanceof TransferSessionConfig && pConfig.getTxListener() != null)
        {
            // Only transfer configs that have a listener carry a chunk size.
            mChunkSizes.put(pConfig.getTxListener(), ((TransferSessionConfig)pConfig).getChunkSize());
        }
    }

    /**
     * Drops the listener's transfers; their unfinished uploads stay in the storage to resume.
     */
    @Override
    public void removeUser(TxListener pListener)
    {
        mChunkSizes.remove(pListener);
        for (Tx tx : mTransfers.values())
        {
            // remove(id, tx) keeps a transfer that was finished or canceled meanwhile from being
            // detached twice; the uploads are left in the store, not aborted.
            if (tx.mListener == pListener && mTransfers.remove(tx.getId(), tx))
            {
                tx.mCanceled = true;
                detach(tx, false);
            }
        }
    }

    private long getChunkSize(TrapTransfer pTransfer, TxListener pListener)
    {
        Long chunk = mChunkSizes.get(pListener);
        // The transfer's own chunk size comes first, then the listener's configured one, then the
        // system property or its default.
        return pTransfer.getChunkSize() > 0 ? pTransfer.getChunkSize() : chunk != null ? chunk
            : ConfigProps.getLongProperty(System.getProperties(), TrapDefaults.CHUNK_SIZE_PROP,
                TrapDefaults.CHUNK_SIZE_DEFAULT);
    }

    /**
     * @return the smallest multiple of the chunk size that splits the file into the storage's
     *         parts.
     */
    private long getPartSize(long pChunk, long pSize) throws InvalidRequestException
    {
        // The largest part the store accepts, rounded down to whole chunks and kept within an int
        // because a part is buffered in one ByteBuffer.
        long max = Math.min(mStore.getMaxPartSize(), Integer.MAX_VALUE) / pChunk * pChunk;
        // The smallest part size that fits the file within the store's part count limit, but never
        // below the store's minimum part size.
        long need = Math.max(mStore.getMinPartSize(), (pSize + mStore.getMaxParts() - 1) / mStore.getMaxParts());
        // Rounded up to whole chunks: with chunks of 4 MiB and a needed size of 5 MiB, the part
        // size becomes 8 MiB.
        long part = (need + pChunk - 1) / pChunk * pChunk;
        // A negative size, or a file that needs parts bigger than the maximum, has no valid part
        // size.
        if (pSize < 0 || part > max)
        {
            throw new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR, "No part size of chunks of " + pChunk
                + " bytes suits a file of " + pSize + " bytes");
        }
        return part;
    }

    @Override
    public void getUploadConfig(TrapTransfer pTransfer, TxListener.Writing pListener) throws InvalidRequestException
    {
        pTransfer.setPartSize(getPartSize(getChunkSize(pTransfer, pListener), pTransfer.getSizeToTransfer()));
    }

    @Override
    public void startTransfer(TrapTransfer pTransfer, TxListener pListener) throws InvalidRequestException
    {
        String container = pTransfer.getURI().getHost();
        String key = getKey(pTransfer.getURI());
        // A transfer needs a container and an object key; a key ending in "/" would be a directory
        // marker.
        if (container == null || key.isEmpty() || key.endsWith("/"))
        {
            throw new InvalidRequestException(TrapError.INVALID_URI_SYNTAX, "No object in: " + pTransfer.getURI());
        }
        boolean upload = pTransfer.getDirection() == TransferDirection.UPLOAD;
        // Uploads need a Writing listener and downloads a Reading one, because the jobs cast to
        // these types.
        if (!(upload ? pListener instanceof TxListener.Writing : pListener instanceof TxListener.Reading))
        {
            throw new InvalidRequestException(TrapError.MISMATCH_TRANSFER_TYPE, "Not a listener of "
                + pTransfer.getDirection() + ": " + pListener);
        }
        long size = pTransfer.getSizeToTransfer();
        TransferSection section = pTransfer.getTransferSection();
        // Without a section the range is the whole file; a download's end is reset from the
        // object's size at start.
        long start = section == null ? 0 : section.getStartOffset();
        long end = section == null ? size : start + section.getLength();
        // Only uploads are range checked here, because a download's size is not known until the
        // stat in start.
        if (upload && (size < 0 || start < 0 || start > end || end > size))
        {
            throw new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR, "Invalid size or section: " + pTransfer);
        }
        Tx tx = new Tx(pTransfer, pListener, container, key, getChunkSize(pTransfer, pListener), start, end);
        // putIfAbsent refuses a second transfer with the same id before any job runs.
        if (mTransfers.putIfAbsent(pTransfer.getId(), tx) != null)
        {
            throw new InvalidRequestException(TrapError.TRANSFER_ALREADY_EXIST, "Transfer exists: " + pTransfer);
        }
        try
        {
            // start runs on the pool; if the pool rejects it, the entry is taken back so the id
            // can be used again.
            runJob(tx, () -> start(tx));
        }
        catch (InvalidRequestException e)
        {
            mTransfers.remove(pTransfer.getId(), tx);
            throw e;
        }
    }

    private void start(Tx pTx)
    {
        TrapTransfer tr = pTx.mTransfer;
        try
        {
            if (tr.getDirection() == TransferDirection.UPLOAD)
            {
                // Joins or opens the multipart upload, then tells the client the part size and the
                // first byte of its range not yet stored, so a resume can skip the stored bytes.
                Upload upload = attach(pTx, getPartSize(pTx.mChunk, tr.getSizeToTransfer()));
                tr.setPartSize(upload.mPartSize);
                tr.setLowestContiguousByte(upload.getLowestContiguousByte(pTx.mStart, pTx.mEnd));
            }
            else
            {
                ObjectStore.StoredObject object = mStore.stat(pTx.mContainer, pTx.mKey);
                if (object == null)
                {
                    throw new InvalidRequestException(TrapError.GET_FILE_INFO_FAILED, "No such file: " + tr.getURI());
                }
                tr.setFileInfo(toFileInfo(object));
                // The download range becomes the whole object, whatever the section says; read
                // checks its blocks against this end.
                pTx.mEnd = object.getSize();
            }
        }
        catch (Exception e)
        {
            // On failure the registration is undone, any upload is left unaborted, and the
            // listener gets the error as the start result.
            mTransfers.remove(tr.getId(), pTx);
            detach(pTx, false);
            pTx.mListener.transferStarted(tr, toRequestError(e, TrapError.TRANSFER_INIT_ERROR));
            return;
        }
        // Marked started before the cancel check because cancelTransfer only detaches started
        // transfers; a cancel that arrives during start is handled here, aborting the upload.
        pTx.mStarted = true;
        if (pTx.mCanceled)
        {
            detach(pTx, true);
            return;
        }
        pTx.mListener.transferStarted(tr, null);
    }

    /**
     * Joins the multipart upload of the transfer's section, or opens one: the unfinished upload of
     * the object when resume is allowed, else a new one.
     */
    private Upload attach(Tx pTx, long pPartSize) throws IOException
    {
        TransferSection section = pTx.mTransfer.getTransferSection();
        Upload upload;
        if (section == null)
        {
            upload = openUpload(pTx, pPartSize, null);
        }
        else
        {
            // Sections of the same object with the same unique id build the same key and so share
            // one upload.
            String sectionKey = pTx.mContainer + "/" + pTx.mKey + "#" + section.getTransferUniqueId();
            // Lookup and open happen under mSections, so two sections starting at once cannot open
            // two uploads.
            synchronized (mSections)
            {
                upload = mSections.get(sectionKey);
                if (upload == null)
                {
                    upload = openUpload(pTx, pPartSize, sectionKey);
                    mSections.put(sectionKey, upload);
                }
            }
        }
        synchronized (upload)
        {
            // Users are counted under the upload's own lock, the same lock that detach and
            // finishTransfer take.
            upload.mUsers++;
            pTx.mUpload = upload;
        }
        return upload;
    }

    private Upload openUpload(Tx pTx, long pPartSize, String pSectionKey) throws IOException
    {
        TrapTransfer tr = pTx.mTransfer;
        Map<String, String> metadata = toMetadata(tr.getMetadata(), tr.getTimeStamps());
        // The store is searched for an unfinished upload of the key only when resume is allowed,
        // and its parts are listed only when one is found.
        String id = tr.isAllowResume() ? mStore.findUpload(pTx.mContainer, pTx.mKey) : null;
        if (id == null)
        {
            return new Upload(pTx, mStore.startUpload(pTx.mContainer, pTx.mKey, metadata), pPartSize, metadata,
                pSectionKey);
        }
        Upload upload = new Upload(pTx, id, pPartSize, metadata, pSectionKey);
        for (Map.Entry<Integer, Long> e : mStore.listParts(pTx.mContainer, pTx.mKey, id).entrySet())
        {
            // parts of another part size are uploaded again
            if (e.getKey() <= upload.getPartCount() && e.getValue() == upload.getPartLength(e.getKey()))
            {
                // A stored part counts only if its number is in range and its length equals what
                // this part size gives: with parts of 8 MiB, a stored 5 MiB part 2 of a 20 MiB
                // file is not counted.
                upload.mStored.put(e.getKey(), e.getValue());
            }
        }
        sLog.info("Resuming upload of " + tr + " with " + upload.mStored.size() + " parts stored");
        return upload;
    }

    /**
     * Leaves the transfer's upload and releases its buffers. The last transfer to leave an
     * unfinished upload forgets it, and aborts it when asked.
     */
    private void detach(Tx pTx, boolean pAbort)
    {
        // Buffers that were read and not yet released go back to their pool, even when the
        // transfer is only being dropped.
        for (Long block : pTx.mBuffers.keySet())
        {
            release(pTx, block);
        }
        Upload upload = pTx.mUpload;
        if (upload == null)
        {
            return;
        }
        synchronized (upload)
        {
            // A transfer detaches only once, and a second detach does not decrement the count
            // again; while others still use the upload, or it is already done, leaving only lowers
            // the count.
            if (pTx.mDetached || --upload.mUsers > 0 || upload.mDone)
            {
                pTx.mDetached = true;
                return;
            }
            pTx.mDetached = true;
            // The last user marks the upload done under the lock, so finishTransfer cannot also
            // complete it.
            upload.mDone = true;
        }
        // Forgotten so that a later section with the same id opens or resumes a fresh upload.
        forget(upload);
        if (pAbort)
        {
            try
            {
                // A failed abort is only logged, because detach runs on paths that cannot report
                // it.
                mStore.abortUpload(upload.mContainer, upload.mKey, upload.mId);
            }
            catch (IOException e)
            {
                sLog.warn("Cannot abort the upload of " + pTx.mTransfer + ": " + e);
            }
        }
    }

    private void forget(Upload pUpload)
    {
        if (pUpload.mSectionKey != null)
        {
            synchronized (mSections)
            {
                // remove(key, upload) leaves a newer upload under the same key alone.
                mSections.remove(pUpload.mSectionKey, pUpload);
            }
        }
    }

    private Tx getTx(String pTransferId) throws InvalidRequestException
    {
        Tx tx = mTransfers.get(pTransferId);
        if (tx == null)
        {
            throw new InvalidRequestException(TrapError.TRANSFER_NOT_EXIST, "No such transfer: " + pTransferId);
        }
        return tx;
    }

    /**
     * Runs a job of the transfer on the pool; finishTransfer waits for the transfer's jobs.
     */
    private void runJob(Tx pTx, Runnable pJob) throws InvalidRequestException
    {
        // Counted before submitting, so finishTransfer sees the job even before it starts running.
        synchronized (pTx)
        {
            pTx.mPending++;
        }
        mActives.incrementAndGet();
        try
        {
            mExecutor.execute(() -> {
                try
                {
                    pJob.run();
                }
                catch (RuntimeException e)
                {
                    // Runtime failures are logged so that endJob still runs and the pool thread
                    // survives.
                    sLog.error("Job of " + pTx.mTransfer + " failed: " + e, e);
                }
                finally
                {
                    endJob(pTx);
                }
            });
        }
        catch (RejectedExecutionException e)
        {
            // The count is taken back so finishTransfer never waits for a job that did not run.
            endJob(pTx);
            throw new InvalidRequestException(TrapError.REJECTED_EXECUTION, "Session closed: " + mSessionKey, e);
        }
    }

    private void endJob(Tx pTx)
    {
        mActives.decrementAndGet();
        synchronized (pTx)
        {
            pTx.mPending--;
            // Wakes finishTransfer, which waits until mPending reaches zero.
            pTx.notifyAll();
        }
    }

    @Override
    public void write(String pTransferId, long pBlock, DataBuffer pBuffer) throws InvalidRequestException
    {
        Tx tx = getTx(pTransferId);
        if (tx.mUpload == null || !tx.mStarted)
        {
            throw new InvalidRequestException(TrapError.MISMATCH_TRANSFER_TYPE, "Not a started upload: " + pTransferId);
        }
        if (tx.mError != null)
        {
            throw new InvalidRequestException(TrapError.TRANSFER_ERROR, "Transfer failed: " + tx.mError.getMessage(),
                tx.mError);
        }
        // Block n starts at n chunks: with chunks of 4 MiB, block 3 starts at 12 MiB.
        long offset = pBlock * tx.mChunk;
        long len = pBuffer.getLength();
        // A block must be non-empty, at most one chunk long, and lie inside the section's range.
        if (pBlock < 0 || len <= 0 || len > tx.mChunk || offset < tx.mStart || offset + len > tx.mEnd)
        {
            throw new InvalidRequestException(TrapError.TRANSFER_ERROR, "Block " + pBlock + " of " + len
                + " bytes out of the range of " + tx.mTransfer);
        }
        runJob(tx, () -> store(tx, pBlock, offset, pBuffer));
    }

    /**
     * Copies the block into its part, and uploads the part once full.
     */
    private void store(Tx pTx, long pBlock, long pOffset, DataBuffer pBuffer)
    {
        long start = System.currentTimeMillis();
        TxListener.Writing listener = (TxListener.Writing)pTx.mListener;
        Upload upload = pTx.mUpload;
        long len = pBuffer.getLength();
        listener.blockTransferStarted(pTx.getId(), pBlock, len, start, mActives.get());
        // Part numbers start at 1: with parts of 8 MiB, offset 12 MiB falls in part 2.
        int number = (int)(pOffset / upload.mPartSize) + 1;
        Block block = new Block(pTx, pBlock, len, start);
        Part part;
        synchronized (upload)
        {
            // A part that is already stored, for example after a resume, needs no data; otherwise
            // its open part is created on first use.
            part = upload.mStored.containsKey(number) ? null
                : upload.mOpen.computeIfAbsent(number, n -> new Part(upload.getPartLength(n)));
            if (part != null && part.mSending)
            {
                // a block sent again: acknowledged with its part
                part.mBlocks.putIfAbsent(pOffset, block);
                return;
            }
        }
        // The part is already stored, so the block is acknowledged at once.
        if (part == null)
        {
            listener.blockTransferFinished(pTx.getId(), pBlock, len, start, System.currentTimeMillis(), mActives.get());
            return;
        }
        // The copy happens outside the lock through a duplicate, so concurrent blocks write
        // disjoint ranges of one buffer without sharing a position; offset 12 MiB with parts of 8
        // MiB lands 4 MiB into part 2.
        part.mData.duplicate().position((int)(pOffset - (number - 1L) * upload.mPartSize)).put(pBuffer.asByteBuffer());
        boolean full;
        synchronized (upload)
        {
            // A block written twice before the part is sent counts its length only once.
            if (part.mBlocks.put(pOffset, block) == null)
            {
                part.mFilled += len;
            }
            // Exactly one job sees the part become full and sends it.
            full = !part.mSending && part.mFilled == part.mData.capacity();
            part.mSending |= full;
        }
        if (full)
        {
            send(upload, number, part);
        }
    }

    private void send(Upload pUpload, int pNumber, Part pPart)
    {
        long length = pPart.mData.capacity();
        List<Block> blocks;
        try
        {
            // The duplicate gives the store its own position over the whole part.
            mStore.uploadPart(pUpload.mContainer, pUpload.mKey, pUpload.mId, pNumber, pPart.mData.duplicate());
            synchronized (pUpload)
            {
                // The part moves from open to stored, and the blocks are copied under the lock
                // because late resends may still be added to the map.
                pUpload.mOpen.remove(pNumber);
                pUpload.mStored.put(pNumber, length);
                blocks = new ArrayList<Block>(pPart.mBlocks.values());
            }
        }
        catch (Exception e)
        {
            synchronized (pUpload)
            {
                // A failed part is dropped from the open parts without being stored, so a later
                // write of its blocks starts a new part.
                pUpload.mOpen.remove(pNumber);
                blocks = new ArrayList<Block>(pPart.mBlocks.values());
            }
            Set<Tx> failed = new LinkedHashSet<Tx>();
            for (Block b : blocks)
            {
                // Every transfer with a block in the part gets the error, but each listener is
                // told only once, through its first block.
                b.tx().mError = e;
                if (!b.tx().mCanceled && failed.add(b.tx()))
                {
                    ((TxListener.Writing)b.tx().mListener).blockTransferError(b.tx().getId(), b.block(), b.len(),
                        b.start(), e, mActives.get(), 1);
                }
            }
            return;
        }
        long end = System.currentTimeMillis();
        mServices.getTransferStatsCollector().partFinished(TransferDirection.UPLOAD, length);
        // The earliest block start per transfer, for one part event per transfer.
        Map<Tx, Long> starts = new LinkedHashMap<Tx, Long>();
        for (Block b : blocks)
        {
            if (!b.tx().mCanceled)
            {
                b.tx().mTransfer.addTransferred(b.len());
                starts.merge(b.tx(), b.start(), Math::min);
                ((TxListener.Writing)b.tx().mListener).blockTransferFinished(b.tx().getId(), b.block(), b.len(),
                    b.start(), end, mActives.get());
            }
        }
        for (Map.Entry<Tx, Long> e : starts.entrySet())
        {
            ((TxListener.Writing)e.getKey().mListener).partTransferFinished(e.getKey().getId(),
                (pNumber - 1L) * pUpload.mPartSize / e.getKey().mChunk, length, e.getValue(), end, mActives.get(), 1);
        }
    }

    @Override
    public void read(String pTransferId, long pBlock) throws InvalidRequestException
    {
        Tx tx = getTx(pTransferId);
        if (!tx.mStarted || !(tx.mListener instanceof TxListener.Reading))
        {
            throw new InvalidRequestException(TrapError.MISMATCH_TRANSFER_TYPE, "Not a started download: " + pTransferId);
        }
        long offset = pBlock * tx.mChunk;
        // Block 0 is allowed at offset 0 even for an empty object; any other block must start
        // before the end.
        if (pBlock < 0 || offset >= tx.mEnd && offset > 0)
        {
            throw new InvalidRequestException(TrapError.TRANSFER_ERROR, "Block " + pBlock + " out of " + tx.mTransfer);
        }
        runJob(tx, () -> load(tx, pBlock, offset));
    }

    /**
     * Reads the block into a buffer of the system pool owned by the listener's session.
     */
    private void load(Tx pTx, long pBlock, long pOffset)
    {
        long start = System.currentTimeMillis();
        TxListener.Reading listener = (TxListener.Reading)pTx.mListener;
        listener.blockTransferStarted(pTx.getId(), pBlock, start, mActives.get());
        // The last block is short: for an object of 10 MiB with chunks of 4 MiB, block 2 reads 2
        // MiB.
        int len = (int)Math.min(pTx.mChunk, pTx.mEnd - pOffset);
        DataBuffer buffer = null;
        try
        {
            buffer = borrow(listener, len);
            int read = mStore.read(pTx.mContainer, pTx.mKey, pOffset, buffer.asByteBuffer());
            // A short read fails the block instead of delivering a partial buffer.
            if (read < len)
            {
                throw new EOFException("Only " + read + " of " + len + " bytes at " + pOffset + " of " + pTx.mTransfer);
            }
            if (!pTx.mCanceled)
            {
                // A block loaded twice replaces the older buffer and releases it.
                DataBuffer old = pTx.mBuffers.put(pBlock, buffer);
                if (old != null)
                {
                    old.release();
                }
            }
        }
        catch (Exception e)
        {
            if (buffer != null)
            {
                buffer.release();
            }
            if (!pTx.mCanceled)
            {
                listener.blockTransferError(pTx.getId(), pBlock, start, e, mActives.get(), 1);
            }
            return;
        }
        // A cancel noticed after the read drops the result without calling the listener.
        if (pTx.mCanceled)
        {
            buffer.release();
            return;
        }
        pTx.mTransfer.addTransferred(len);
        mServices.getTransferStatsCollector().partFinished(TransferDirection.DOWNLOAD, len);
        listener.blockTransferFinished(pTx.getId(), pBlock, buffer, start, System.currentTimeMillis(), mActives.get(), 1);
        // With auto release the buffer goes back to the pool right after the listener returns;
        // otherwise releaseData does that.
        if (listener.isAutoReleaseBuffer())
        {
            release(pTx, pBlock);
        }
    }

    /**
     * @return a buffer of the system pool owned by "d:" + the listener's session uuid, or a heap
     *         buffer without native pool.
     */
    private DataBuffer borrow(TxListener.Reading pListener, int pLength) throws BufferPoolException
    {
        if (mServices.getSystemBufferPool() instanceof BufferPoolWNative)
        {
            String uuid = pListener.getBufferDestinationOwnerUuid();
            // A null owner uuid falls back to the pool's TRAP_OWNER.
            return ((BufferPoolWNative)mServices.getSystemBufferPool()).borrowBuffer(uuid == null
                ? BufferPoolWNative.TRAP_OWNER : "d:" + uuid, pLength);
        }
        return new ByteBufferDataBuffer(ByteBuffer.allocate(pLength));
    }

    private void release(Tx pTx, long pBlock)
    {
        // remove makes each buffer release happen at most once across releaseData, load and
        // detach.
        DataBuffer buffer = pTx.mBuffers.remove(pBlock);
        if (buffer != null)
        {
            buffer.release();
        }
    }

    @Override
    public void releaseData(String pTransferId, long pBlock) throws InvalidRequestException
    {
        release(getTx(pTransferId), pBlock);
    }

    /**
     * Waits for the transfer's jobs. A download is then done; an upload's object is completed
     * once no other section of it is attached and all its parts are stored.
     */
    @Override
    public TrapTransfer finishTransfer(String pTransferId) throws InvalidRequestException
    {
        Tx tx = getTx(pTransferId);
        synchronized (tx)
        {
            // Waits in one-second steps and stops waiting once the session is closed.
            while (tx.mPending > 0 && !mClosed)
            {
                try
                {
                    tx.wait(1000);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new InvalidRequestException(TrapError.FINALIZE_EXCEPTION, "Interrupted finishing " + pTransferId);
                }
            }
        }
        // Only one of finishTransfer, cancelTransfer and transferFinished can take the entry.
        if (!mTransfers.remove(pTransferId, tx))
        {
            throw new InvalidRequestException(TrapError.TRANSFER_ALREADY_REMOVED, "Transfer removed: " + pTransferId);
        }
        Upload upload = tx.mUpload;
        // Downloads, and uploads that saw a failed part, only release their buffers and leave.
        if (tx.mError != null || upload == null)
        {
            detach(tx, false);
            if (tx.mError != null)
            {
                throw new InvalidRequestException(TrapError.TRANSFER_ERROR, "Transfer failed: " + tx.mError.getMessage(),
                    tx.mError);
            }
            return tx.mTransfer;
        }
        boolean complete;
        synchronized (upload)
        {
            tx.mDetached = true;
            // Completion needs the last attached user, an upload not yet done, and every part
            // stored.
            complete = --upload.mUsers == 0 && !upload.mDone && upload.mStored.size() == upload.getPartCount();
            upload.mDone |= complete;
        }
        if (!complete)
        {
            // A transfer without a section is the upload's only user, so missing parts are an
            // error; a section just returns and leaves completion to the others.
            if (upload.mSectionKey == null)
            {
                throw new InvalidRequestException(TrapError.FINALIZE_EXCEPTION, "Data missing: "
                    + upload.mStored.size() + " of " + upload.getPartCount() + " parts stored for " + tx.mTransfer);
            }
            return tx.mTransfer;
        }
        forget(upload);
        try
        {
            // An empty file has no parts to complete, so the upload is aborted and an empty object
            // is written with the metadata.
            if (upload.mSize == 0)
            {
                mStore.abortUpload(upload.mContainer, upload.mKey, upload.mId);
                mStore.put(upload.mContainer, upload.mKey, ByteBuffer.allocate(0), upload.mMetadata);
            }
            else
            {
                // Joins parts 1 through the part count into the object.
                mStore.completeUpload(upload.mContainer, upload.mKey, upload.mId, upload.getPartCount(),
                    upload.mMetadata);
            }
        }
        catch (IOException e)
        {
            throw new InvalidRequestException(TrapError.FINALIZE_EXCEPTION, "Cannot complete " + tx.mTransfer + ": "
                + e.getMessage(), e);
        }
        return tx.mTransfer;
    }

    @Override
    public void transferFinished(String pTransferId)
    {
        // Drops the transfer without completing or aborting its upload.
        Tx tx = mTransfers.remove(pTransferId);
        if (tx != null)
        {
            detach(tx, false);
        }
    }

    /**
     * Drops the transfer and aborts its upload, unless other sections still use it.
     */
    @Override
    public boolean cancelTransfer(String pTransferId) throws InvalidRequestException
    {
        Tx tx = mTransfers.remove(pTransferId);
        if (tx == null)
        {
            throw new InvalidRequestException(TrapError.TRANSFER_NOT_EXIST, "No such transfer: " + pTransferId);
        }
        tx.mCanceled = true;
        synchronized (mCanceled)
        {
            mCanceled.add(pTransferId);
            // Keeps the last 1000 ids by dropping the oldest, which comes first in insertion
            // order.
            if (mCanceled.size() > 1000)
            {
                mCanceled.remove(mCanceled.iterator().next());
            }
        }
        // A transfer that has not started yet is detached by start itself once it sees mCanceled.
        if (tx.mStarted)
        {
            detach(tx, true);
        }
        return true;
    }

    @Override
    public boolean isTransferCanceled(String pTransferId)
    {
        return mCanceled.contains(pTransferId);
    }

    @Override
    public void close()
    {
        mClosed = true;
        // Interrupts running jobs and rejects new ones, so later runJob calls fail with
        // REJECTED_EXECUTION; the browse session shares this pool and stops with it.
        mExecutor.shutdownNow();
        for (Tx tx : mTransfers.values())
        {
            tx.mCanceled = true;
            detach(tx, false);
            synchronized (tx)
            {
                // Wakes finishTransfer waiters, which then see mClosed.
                tx.notifyAll();
            }
        }
        mTransfers.clear();
        closeQuietly(mStore);
    }

    static void closeQuietly(Closeable pCloseable)
    {
        try
        {
            if (pCloseable != null)
            {
                pCloseable.close();
            }
        }
        catch (IOException e)
        {
            sLog.warn("Close failed: " + e);
        }
    }

    static InvalidRequestException toRequestError(Exception pError, TrapError pDefault)
    {
        if (pError instanceof InvalidRequestException)
        {
            return (InvalidRequestException)pError;
        }
        TrapError error = pDefault;
        if (pError instanceof ObjectStore.Failure)
        {
            // An AUTHENTICATION failure becomes a login error and any other failure kind a file
            // info error; exceptions that are not store failures take pDefault.
            error = ((ObjectStore.Failure)pError).getKind() == ObjectStore.Failure.Kind.AUTHENTICATION
                ? TrapError.INVALID_LOGIN_PASSWORD : TrapError.GET_FILE_INFO_FAILED;
        }
        return new InvalidRequestException(error, pError.getMessage(), pError);
    }

    /**
     * @return the object key of the uri's path, without leading slashes.
     */
    static String getKey(URI pUri)
    {
        String path = pUri.getPath() == null ? "" : pUri.getPath();
        int i = 0;
        // Strips every leading slash but keeps trailing ones: "//a/b/" gives "a/b/", and a null
        // path gives the empty key.
        while (i < path.length() && path.charAt(i) == '/')
        {
            i++;
        }
        return path.substring(i);
    }

    /**
     * @return the user metadata of an object: the cloud metadata and the time stamps.
     */
    static Map<String, String> toMetadata(Map<String, Object> pMetadata, StatTimes pTimes)
    {
        Map<String, String> result = new HashMap<String, String>();
        if (pMetadata != null)
        {
            // Values are turned into strings with String.valueOf, so a null value is stored as
            // "null".
            pMetadata.forEach((k, v) -> result.put(k, String.valueOf(v)));
        }
        // All three time stamps are written together, in milliseconds.
        if (!StatTimes.isNull(pTimes))
        {
            result.put(MTIME, String.valueOf(pTimes.getLastModifiedTime()));
            result.put(ATIME, String.valueOf(pTimes.getAccessTime()));
            result.put(CTIME, String.valueOf(pTimes.getCreationTime()));
        }
        return result;
    }

    private static long getTime(Map<String, String> pMetadata, String pKey, long pDefault)
    {
        try
        {
            // A missing key passes null to parseLong, which throws NumberFormatException, so the
            // default applies then too.
            return Long.parseLong(pMetadata.get(pKey));
        }
        catch (NumberFormatException e)
        {
            return pDefault;
        }
    }

    static RemoteFile.FileInfo toFileInfo(ObjectStore.StoredObject pObject)
    {
        // A key ending in "/" is a directory marker even when the store does not flag it.
        boolean dir = pObject.isDirectory() || pObject.getKey().endsWith("/");
        Map<String, String> meta = pObject.getMetadata() == null ? Collections.<String, String>emptyMap()
            : pObject.getMetadata();
        // Time stamps are built only when any stamp key is present; a missing mtime falls back to
        // the object's last modified time and the other two to -1.
        StatTimes times = meta.containsKey(MTIME) || meta.containsKey(ATIME) || meta.containsKey(CTIME)
            ? new StatTimes(getTime(meta, MTIME, pObject.getLastModified()), getTime(meta, ATIME, -1),
                getTime(meta, CTIME, -1)) : null;
        // Directories get length 0 and mode 0755; files get their size and 0644.
        return new RemoteFile.FileInfo(dir, dir ? 0 : pObject.getSize(), pObject.getLastModified(), times,
            dir ? 0755 : 0644);
    }
}
