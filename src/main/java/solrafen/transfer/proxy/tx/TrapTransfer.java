/*
 * Holds the state of one client transfer, shared between the proxy session and its listeners. The
 * request fields (id, URI, direction and size) are fixed at construction. Resume, timestamps,
 * section, metadata, chunk size and part size are set later through plain setters. Progress lives
 * in fields that other threads can read: an atomic byte counter that concurrent block completions
 * add to, plus a volatile contiguous-byte mark and file info. The other mutable fields are plain,
 * so they have no cross-thread visibility guarantee unless some outside synchronization provides
 * it.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.frameworks.transfer.TransferSection;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One file transfer of a client: what it asked for, and how far the proxy session got.
 */
public class TrapTransfer
{
    private final String mId;
    private final URI mUri;
    private final TransferDirection mDirection;
    private final long mSizeToTransfer;
    /**
     * Taken in epoch milliseconds when the object is built, not when data starts to move.
     */
    private final long mCreationTS = System.currentTimeMillis();
    /**
     * Atomic so that several block workers can add their counts without losing updates.
     */
    private final AtomicLong mTransferSize = new AtomicLong();
    private boolean mAllowResume;
    private StatTimes mTimeStamps;
    private TransferSection mTransferSection;
    private Map<String, Object> mMetadata;
    /**
     * Volatile so that a reader on another thread sees the latest mark. The setter overwrites it,
     * so callers pass the new absolute offset, not an increment.
     */
    private volatile long mLowestContiguousByte;
    /**
     * Volatile for the same reason: the file info may be set by one thread and read by another.
     */
    private volatile RemoteFile.FileInfo mFileInfo;
    private long mChunkSize;
    private long mPartSize;

    /**
     * @param pUri the uri without user info.
     */
    public TrapTransfer(String pId, URI pUri, TransferDirection pDirection, long pSizeToTransfer)
    {
        mId = pId;
        mUri = pUri;
        mDirection = pDirection;
        mSizeToTransfer = pSizeToTransfer;
    }

    public String getId()
    {
        return mId;
    }

    public URI getURI()
    {
        return mUri;
    }

    public TransferDirection getDirection()
    {
        return mDirection;
    }

    public long getSizeToTransfer()
    {
        return mSizeToTransfer;
    }

    public long getCreationTS()
    {
        return mCreationTS;
    }

    public boolean isAllowResume()
    {
        return mAllowResume;
    }

    public void setAllowResume(boolean pAllowResume)
    {
        mAllowResume = pAllowResume;
    }

    public StatTimes getTimeStamps()
    {
        return mTimeStamps;
    }

    public void setTimeStamps(StatTimes pTimeStamps)
    {
        mTimeStamps = pTimeStamps;
    }

    public TransferSection getTransferSection()
    {
        return mTransferSection;
    }

    public void setTransferSection(TransferSection pTransferSection)
    {
        mTransferSection = pTransferSection;
    }

    public Map<String, Object> getMetadata()
    {
        return mMetadata;
    }

    public void setMetadata(Map<String, Object> pMetadata)
    {
        mMetadata = pMetadata;
    }

    /**
     * @return bytes transferred so far.
     */
    public long getTransferSize()
    {
        return mTransferSize.get();
    }

    public void addTransferred(long pBytes)
    {
        // Concurrent adds are not lost: two workers each adding 4096 to a total of 0 leave it at
        // 8192.
        mTransferSize.addAndGet(pBytes);
    }

    /**
     * @return 0: the proxy sessions report a failed job instead of retrying it.
     */
    public int getJobsRetryCount()
    {
        return 0;
    }

    /**
     * @return the first byte not stored yet, all before it being stored.
     */
    public long getLowestContiguousByte()
    {
        return mLowestContiguousByte;
    }

    public void setLowestContiguousByte(long pLowestContiguousByte)
    {
        mLowestContiguousByte = pLowestContiguousByte;
    }

    /**
     * @return the attributes of the source file of a download.
     */
    public RemoteFile.FileInfo getFileInfo()
    {
        return mFileInfo;
    }

    public void setFileInfo(RemoteFile.FileInfo pFileInfo)
    {
        mFileInfo = pFileInfo;
    }

    public long getChunkSize()
    {
        return mChunkSize;
    }

    public void setChunkSize(long pChunkSize)
    {
        mChunkSize = pChunkSize;
    }

    public long getPartSize()
    {
        return mPartSize;
    }

    public void setPartSize(long pPartSize)
    {
        mPartSize = pPartSize;
    }

    @Override
    public String toString()
    {
        // The transfer section is appended only when set; without one, the text ends right after
        // the resume flag.
        return "TrapTransfer [id: " + mId + ", uri: " + mUri + ", " + mDirection + ", size: " + mSizeToTransfer
            + ", resume: " + mAllowResume + (mTransferSection == null ? "" : ", " + mTransferSection) + "]";
    }
}
