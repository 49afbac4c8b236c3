package solrafen.frameworks.io.buffer;

import java.nio.ByteBuffer;

/**
 * A block of data, either on the heap or in (shared) native memory, possibly borrowed from a pool.
 */
public interface DataBuffer
{
    /**
     * @return the number of data bytes.
     */
    long getLength();

    /**
     * @return a fresh view over the data: position 0 and limit = length. Changing the view's
     *         position or limit does not affect the buffer.
     */
    ByteBuffer asByteBuffer();

    /**
     * Hands the buffer back to its pool, if any. The data must not be used afterwards. Releasing
     * more than once is harmless.
     */
    void release();
}
