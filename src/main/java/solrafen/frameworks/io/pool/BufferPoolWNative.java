/*
 * Keeps one pool file split into fixed slots, each with its own read-write mapping. borrowBuffer
 * takes the lowest free slot and records the buffer, its owner and the owner's count. A buffer's
 * release reaches the private release, and releaseAll frees all of an owner's slots in one pass,
 * both through free. getBuffer rebuilds a buffer from a Spec. getStatistics and close read or end
 * the shared state, and all slot arrays, counts and timestamps change only under the instance
 * lock.
 */
package solrafen.frameworks.io.pool;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The system pool of native buffers that client processes can share: one memory-mapped file cut
 * into equal buffers (each mapped on its own, so the file may exceed 2 GB). A borrowed buffer is
 * owned by a session, named by the owner string given to {@link #borrowBuffer(String, int)}, which
 * may hold at most a given number of buffers at once. Its {@link NativeDataBuffer.Spec} lets the
 * client map the same bytes. Thread-safe.
 */
public class BufferPoolWNative implements SystemBufferPool
{
    private static final Logger sLog = LoggerFactory.getLogger(BufferPoolWNative.class);

    /**
     * Owner of the buffers borrowed through {@link #borrowBuffer(int)}.
     */
    public static final String TRAP_OWNER = "trap";

    private final String mName;
    private final File mFile;
    private final String mPath;
    private final int mBufferSize;
    private final int mBufferCount;
    private final int mMaxBuffersPerSession;

    // guarded by this
    private MappedByteBuffer[] mBuffers;
    /**
     * Slot i holds the buffer handed out from it, or null when free; release compares against it
     * by identity.
     */
    private final NativeDataBuffer[] mBorrowed;
    /**
     * Owner string of each busy slot, parallel to mBorrowed; releaseAll and getStatistics find an
     * owner's slots through it.
     */
    private final String[] mOwners;
    /**
     * Busy-slot count per owner; an entry is removed when its count drops to zero, so only current
     * holders appear.
     */
    private final Map<String, Integer> mOwnedCounts = new HashMap<>();
    /**
     * Time at which each owner reached its per-session limit; freeing any of its slots drops the
     * entry.
     */
    private final Map<String, Long> mAllTakenSince = new HashMap<>();
    /**
     * Number of free slots; the scan in borrowBuffer relies on it being above zero to stay in
     * bounds.
     */
    private int mAvailable;
    /**
     * Time the last free slot was taken, or -1 while any slot is free.
     */
    private long mExhaustedSince = -1L;
    /**
     * Volatile so that isClosed can read it without the lock.
     */
    private volatile boolean mClosed;

    /**
     * Creates (or truncates) and maps the pool file, which is deleted on close or at JVM exit.
     *
     * @param pMaxBuffersPerSession the most buffers an owner may hold at once; 0 or less for no
     *                              limit but the pool size.
     */
    public BufferPoolWNative(String pName, File pFile, int pBufferSize, int pBufferCount, int pMaxBuffersPerSession)
            throws IOException
    {
        // Sizes are checked before anything is created, so an invalid pool leaves no file behind.
        if (pBufferSize <= 0 || pBufferCount <= 0)
        {
            throw new IllegalArgumentException("Invalid pool size: " + pBufferCount + " x " + pBufferSize + " bytes");
        }
        mName = pName;
        mFile = pFile.getAbsoluteFile();
        mPath = mFile.getPath();
        mBufferSize = pBufferSize;
        mBufferCount = pBufferCount;
        // The limit is clamped to the pool size: with 8 buffers, a limit of 20 or of 0 gives 8,
        // and 3 stays 3.
        mMaxBuffersPerSession = pMaxBuffersPerSession > 0 ? Math.min(pMaxBuffersPerSession, pBufferCount) : pBufferCount;
        mBuffers = new MappedByteBuffer[pBufferCount];
        mBorrowed = new NativeDataBuffer[pBufferCount];
        mOwners = new String[pBufferCount];
        mAvailable = pBufferCount;

        File dir = mFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Cannot create folder of the buffer pool file [" + dir + "]");
        }
        // Registered before the file is opened, so the file is still deleted at exit if the
        // mapping below fails.
        mFile.deleteOnExit();
        // the mappings stay valid once the file is closed
        try (RandomAccessFile raf = new RandomAccessFile(mFile, "rw"))
        {
            // The long cast keeps the product from overflowing int: 3000 buffers of 1 MiB make
            // 3,145,728,000 bytes, above Integer.MAX_VALUE.
            raf.setLength((long)pBufferSize * pBufferCount);
            FileChannel channel = raf.getChannel();
            for (int i = 0; i < pBufferCount; i++)
            {
                // Each slot gets its own mapping because a single MappedByteBuffer is limited to
                // an int size.
                mBuffers[i] = channel.map(FileChannel.MapMode.READ_WRITE, (long)i * pBufferSize, pBufferSize);
            }
        }
        sLog.info("Created native buffer pool " + this);
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public int getBufferMaxCapacity()
    {
        return mBufferSize;
    }

    @Override
    public boolean isClosed()
    {
        return mClosed;
    }

    /**
     * Borrows a buffer for the trap itself (owner {@value #TRAP_OWNER}).
     */
    @Override
    public NativeDataBuffer borrowBuffer(int pSize) throws BufferPoolException
    {
        return borrowBuffer(TRAP_OWNER, pSize);
    }

    /**
     * @param pOwner the owning session, possibly with a direction prefix ("u:" or "d:").
     * @param pSize  the data length, at most the buffer size.
     * @return a buffer of the pool file, given back by its release().
     * @throws BufferPoolException if the size is too large, the pool is closed or exhausted, or
     *                             the owner already holds all the buffers it may hold.
     */
    public synchronized NativeDataBuffer borrowBuffer(String pOwner, int pSize) throws BufferPoolException
    {
        // Checks run in this order: a closed pool or an oversized request fails before the owner
        // and availability tests, and a size of 0 passes.
        if (mClosed)
        {
            throw new BufferPoolException("Buffer pool [" + mName + "] is closed");
        }
        if (pSize < 0 || pSize > mBufferSize)
        {
            throw new BufferPoolException("Invalid buffer size [" + pSize + "] for pool [" + mName
                    + "] of buffers of " + mBufferSize + " bytes");
        }
        int owned = mOwnedCounts.getOrDefault(pOwner, 0);
        // The owner limit is tested before exhaustion, so an owner at its limit gets that message
        // even when the pool is also empty.
        if (owned >= mMaxBuffersPerSession)
        {
            throw new BufferPoolException("Session [" + pOwner + "] already holds its " + owned
                    + " buffers of pool [" + mName + "]");
        }
        if (mAvailable == 0)
        {
            throw new BufferPoolException("Buffer pool [" + mName + "] exhausted (" + mBufferCount + " buffers)");
        }
        // Linear scan for the lowest free slot; mAvailable > 0 guarantees that one exists before
        // index passes the end.
        int index = 0;
        while (mBorrowed[index] != null)
        {
            index++;
        }
        // The offset is the slot's start; for example, slot 2 of 1 MiB buffers starts at
        // 2,097,152. The view is cut to pSize so the buffer's length is the requested size, and
        // this::release ties its release back to this pool.
        NativeDataBuffer buffer = new NativeDataBuffer(new NativeDataBuffer.Spec(mPath, (long)index * mBufferSize, pSize),
                mBuffers[index].slice(0, pSize), this::release);
        mBorrowed[index] = buffer;
        mOwners[index] = pOwner;
        mOwnedCounts.put(pOwner, owned + 1);
        long now = System.currentTimeMillis();
        // These timestamps record when the pool runs out and when this owner reaches its limit,
        // for getStatistics.
        if (--mAvailable == 0)
        {
            mExhaustedSince = now;
        }
        if (owned + 1 == mMaxBuffersPerSession)
        {
            mAllTakenSince.put(pOwner, now);
        }
        return buffer;
    }

    /**
     * Maps the bytes a spec designates. A region within one buffer of this pool's file is served
     * from the pool's mapping; any other region (another file) is mapped read-only. The release()
     * of the result does nothing: the pool's buffers are released by their borrower.
     *
     * @throws IOException if the region cannot be mapped.
     */
    public DataBuffer getBuffer(NativeDataBuffer.Spec pSpec) throws IOException
    {
        long offset = pSpec.getOffset();
        int length = pSpec.getLength();
        // A null path or a negative offset or length is refused before any file is touched.
        if (pSpec.getPath() == null || offset < 0 || length < 0)
        {
            throw new IOException("Invalid buffer spec " + pSpec);
        }
        // Paths are compared in absolute form, so a relative spec path that names the pool file
        // still matches.
        if (mPath.equals(new File(pSpec.getPath()).getAbsolutePath()))
        {
            // The lock guards mBuffers, which close sets to null, so mClosed is read under it
            // before any slot is indexed.
            synchronized (this)
            {
                if (mClosed)
                {
                    throw new IOException("Buffer pool [" + mName + "] is closed");
                }
                // With 1000-byte buffers, offset 2500 and length 300 give slot 2 at start 500,
                // which fits. Offset 2900 with length 300 would cross into slot 3, so that request
                // falls through to mapping the file.
                long index = offset / mBufferSize;
                int start = (int)(offset % mBufferSize);
                if (index < mBufferCount && start + (long)length <= mBufferSize)
                {
                    return new NativeDataBuffer(pSpec, mBuffers[(int)index].slice(start, length), null);
                }
            }
        }
        // Any other file, or a region of the pool file that spans slots, is mapped read-only; the
        // mapping stays valid after the file is closed.
        try (RandomAccessFile raf = new RandomAccessFile(pSpec.getPath(), "r"))
        {
            // A spec reaching past the end fails here with a message naming both the spec and the
            // file size.
            if (offset + length > raf.length())
            {
                throw new IOException("Buffer spec " + pSpec + " exceeds the file size [" + raf.length() + "]");
            }
            return new NativeDataBuffer(pSpec, raf.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, length), null);
        }
    }

    /**
     * Frees every buffer owned by pSession, with or without a direction prefix ("u:" + pSession,
     * "d:" + pSession). Their data must not be used afterwards.
     */
    public synchronized void releaseAll(String pSession)
    {
        if (pSession == null)
        {
            return;
        }
        int count = 0;
        for (int i = 0; i < mBufferCount; i++)
        {
            String owner = mOwners[i];
            // An owner matches the bare session or any owner ending in ':' followed by it. For
            // session s1, both u:s1 and d:s1 are freed, while s10 is not.
            if (owner != null && (owner.equals(pSession) || owner.endsWith(":" + pSession)))
            {
                // The old buffer objects remain; their later release() finds a null or different
                // slot entry and does nothing.
                free(i);
                count++;
            }
        }
        if (count > 0 && sLog.isDebugEnabled())
        {
            sLog.debug("Released " + count + " buffers of session [" + pSession + "] to pool [" + mName + "]");
        }
    }

    /**
     * Gives a borrowed buffer back, unless it was already given back (possibly by releaseAll).
     */
    private synchronized void release(NativeDataBuffer pBuffer)
    {
        // The slot is recovered from the spec's offset. The identity check skips a buffer already
        // freed by releaseAll, even when its slot has since been borrowed by another owner.
        long index = pBuffer.getSpec().getOffset() / mBufferSize;
        if (index < mBufferCount && mBorrowed[(int)index] == pBuffer)
        {
            free((int)index);
        }
    }

    private void free(int pIndex)
    {
        // Callers hold the lock, and the slot must be busy, since its owner's count is read from
        // mOwnedCounts.
        String owner = mOwners[pIndex];
        mBorrowed[pIndex] = null;
        mOwners[pIndex] = null;
        mAvailable++;
        // Any free ends exhaustion and takes the owner below its limit, so both timestamps are
        // cleared.
        mExhaustedSince = -1L;
        mAllTakenSince.remove(owner);
        // An owner holding 2 keeps 1; one holding 1 drops out of the map.
        int owned = mOwnedCounts.remove(owner) - 1;
        if (owned > 0)
        {
            mOwnedCounts.put(owner, owned);
        }
    }

    @Override
    public synchronized NativePoolStatistics getStatistics()
    {
        // The TreeMap orders sessions by owner name, and slot indexes are added in ascending
        // order.
        Map<String, List<Integer>> owned = new TreeMap<>();
        for (int i = 0; i < mBufferCount; i++)
        {
            if (mOwners[i] != null)
            {
                owned.computeIfAbsent(mOwners[i], k -> new ArrayList<>()).add(i);
            }
        }
        List<NativePoolStatistics.Session> sessions = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> e : owned.entrySet())
        {
            int[] indexes = e.getValue().stream().mapToInt(Integer::intValue).toArray();
            // Owners below their limit report -1 as the time all their buffers were taken.
            sessions.add(new NativePoolStatistics.Session(e.getKey(),
                    new NativePoolStatistics.OwnedBuffers[] {new NativePoolStatistics.OwnedBuffers(mName, indexes)},
                    mAllTakenSince.getOrDefault(e.getKey(), -1L)));
        }
        // The snapshot is built under the lock, so its counts and owners agree with each other.
        return new NativePoolStatistics(System.currentTimeMillis(),
                new NativePoolStatistics.Pool[] {new NativePoolStatistics.Pool(mName, mBufferCount, mAvailable, mExhaustedSince)},
                sessions.toArray(new NativePoolStatistics.Session[0]));
    }

    /**
     * Marks the pool closed and deletes its file. The mappings are not unmapped by force, which
     * would crash a thread still reading a buffer: they go once no buffer refers to them.
     */
    @Override
    public synchronized void close()
    {
        // A second close returns at once, so the file deletion and the log happen only on the
        // first call.
        if (mClosed)
        {
            return;
        }
        mClosed = true;
        // Dropping the slot mappings stops getBuffer from serving pool regions; buffers already
        // handed out keep their own slices.
        mBuffers = null;
        if (!mFile.delete() && mFile.exists())
        {
            sLog.warn("Could not delete buffer pool file [" + mPath + "]");
        }
        // Slots still borrowed are counted from mAvailable, which close leaves unchanged.
        sLog.info("Closed native buffer pool [" + mName + "] with " + (mBufferCount - mAvailable) + " buffers in use");
    }

    @Override
    public String toString()
    {
        return "BufferPoolWNative[" + mName + ", " + mPath + ", " + mBufferCount + " x " + mBufferSize
                + " bytes, max " + mMaxBuffersPerSession + " per session]";
    }
}
