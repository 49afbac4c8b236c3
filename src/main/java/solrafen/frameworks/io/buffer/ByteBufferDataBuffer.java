/*
 * Adapts a caller's ByteBuffer to DataBuffer by keeping a slice taken at construction, so later
 * moves of the caller's position or limit change nothing here.
 */
package solrafen.frameworks.io.buffer;

import java.nio.ByteBuffer;

/**
 * A data buffer over the remaining bytes of a plain ByteBuffer (heap or direct); it belongs to no
 * pool, so release is a no-op.
 */
public class ByteBufferDataBuffer implements DataBuffer
{
    private final ByteBuffer mData;

    /**
     * @param pData the data is the bytes between its position and limit at this call; the buffer
     *              is shared, not copied, and its position and limit are left untouched.
     */
    public ByteBufferDataBuffer(ByteBuffer pData)
    {
        // A buffer at position 4 with limit 10 gives a slice of 6 bytes, and getLength then
        // reports 6 from the slice's limit.
        mData = pData.slice();
    }

    @Override
    public long getLength()
    {
        return mData.limit();
    }

    @Override
    public ByteBuffer asByteBuffer()
    {
        // A duplicate shares the bytes but has its own position and limit, as DataBuffer requires.
        return mData.duplicate();
    }

    @Override
    public void release()
    {
    }

    @Override
    public String toString()
    {
        return "ByteBufferDataBuffer[length=" + mData.limit() + (mData.isDirect() ? ", direct]" : "]");
    }
}
