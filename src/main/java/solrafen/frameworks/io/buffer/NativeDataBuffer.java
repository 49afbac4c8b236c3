/*
 * Pairs a mapped ByteBuffer with the Spec that locates it, and passes release on to an optional
 * callback. BufferPoolWNative uses that callback to take back the buffers it lends.
 */
package solrafen.frameworks.io.buffer;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * A region of a memory-mapped file. Its {@link Spec} (file, offset, length) lets another process
 * map the same bytes.
 */
public class NativeDataBuffer implements DataBuffer
{
    private final Spec mSpec;
    private final ByteBuffer mData;
    private final Consumer<NativeDataBuffer> mReleaser;

    /**
     * @param pSpec     where the data lies in the mapped file.
     * @param pData     the mapped bytes of the region (position 0, limit = spec length).
     * @param pReleaser called with this buffer on each release; null when the buffer belongs to no
     *                  pool.
     */
    public NativeDataBuffer(Spec pSpec, ByteBuffer pData, Consumer<NativeDataBuffer> pReleaser)
    {
        mSpec = pSpec;
        mData = pData;
        mReleaser = pReleaser;
    }

    public Spec getSpec()
    {
        return mSpec;
    }

    @Override
    public long getLength()
    {
        // The length comes from the spec, so it matches the mapped region only when pData was
        // created with the spec's length.
        return mSpec.getLength();
    }

    @Override
    public ByteBuffer asByteBuffer()
    {
        // Duplicates share the mapped bytes with every other view; only position and limit are
        // independent.
        return mData.duplicate();
    }

    @Override
    public void release()
    {
        // The releaser is called on every release, so releasing twice is harmless only if the
        // releaser ignores repeats; BufferPoolWNative.release does this by checking identity.
        if (mReleaser != null)
        {
            mReleaser.accept(this);
        }
    }

    @Override
    public String toString()
    {
        // Prints like NativeDataBuffer[path=/p, offset=0, length=512].
        return "NativeDataBuffer" + mSpec;
    }

    /**
     * Location of a native buffer: the absolute path of the mapped file, the offset of the region
     * and its length in bytes.
     */
    public static class Spec
    {
        private final String mPath;
        private final long mOffset;
        /**
         * The length is an int, so one region spans at most Integer.MAX_VALUE bytes, while the
         * long offset can reach beyond 2 GB in the file.
         */
        private final int mLength;

        public Spec(String pPath, long pOffset, int pLength)
        {
            mPath = pPath;
            mOffset = pOffset;
            mLength = pLength;
        }

        public String getPath()
        {
            return mPath;
        }

        public long getOffset()
        {
            return mOffset;
        }

        public int getLength()
        {
            return mLength;
        }

        @Override
        public String toString()
        {
            return "[path=" + mPath + ", offset=" + mOffset + ", length=" + mLength + "]";
        }
    }
}
