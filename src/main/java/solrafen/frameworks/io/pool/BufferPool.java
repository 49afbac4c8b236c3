/*
 * Contract between code that needs transfer buffers and a pool implementation. Callers check
 * getBufferMaxCapacity, borrow a DataBuffer of the size they need, and hand it back through its
 * release. ReportHelper formats one log line for any pool and adds slot counts when the pool is a
 * SystemBufferPool.
 */
package solrafen.frameworks.io.pool;

import solrafen.frameworks.io.buffer.DataBuffer;

/**
 * A pool of fixed-capacity data buffers. A borrowed buffer goes back to the pool through
 * {@link DataBuffer#release()}.
 */
public interface BufferPool
{
    String getName();

    /**
     * @return the largest size, in bytes, that {@link #borrowBuffer(int)} accepts.
     */
    int getBufferMaxCapacity();

    /**
     * @param pSize the data length of the buffer, at most {@link #getBufferMaxCapacity()}.
     * @throws BufferPoolException if no buffer of that size can be borrowed now.
     */
    DataBuffer borrowBuffer(int pSize) throws BufferPoolException;

    /**
     * Diagnostic lines for logs.
     */
    final class ReportHelper
    {
        private ReportHelper()
        {
        }

        /**
         * @return one line with the pool's name, buffer capacity and, for a system pool, its free
         *         and used buffers.
         */
        public static String getPoolDiagnostic(BufferPool pPool)
        {
            if (pPool == null)
            {
                return "Buffer pool: none";
            }
            StringBuilder sb = new StringBuilder("Buffer pool [").append(pPool.getName())
                    .append("] - buffer capacity: ").append(pPool.getBufferMaxCapacity());
            if (pPool instanceof SystemBufferPool)
            {
                SystemBufferPool pool = (SystemBufferPool)pPool;
                // A closed pool reports only ", closed", without statistics.
                if (pool.isClosed())
                {
                    return sb.append(", closed").toString();
                }
                for (NativePoolStatistics.Pool p : pool.getStatistics().getPools())
                {
                    // Used is derived as capacity minus available: 8 buffers with 3 free give used
                    // 5, as in "Buffer pool [p] - buffer capacity: 1024, buffers: 8, free: 3,
                    // used: 5".
                    sb.append(", buffers: ").append(p.getCapacity()).append(", free: ").append(p.getAvailable())
                            .append(", used: ").append(p.getCapacity() - p.getAvailable());
                }
            }
            return sb.toString();
        }
    }
}
