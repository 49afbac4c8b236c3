/*
 * Adds lifecycle and reporting to BufferPool: callers check isClosed, take snapshots with
 * getStatistics, and call close once at shutdown.
 */
package solrafen.frameworks.io.pool;

/**
 * The daemon-wide buffer pool, which can report statistics and must be closed at shutdown.
 */
public interface SystemBufferPool extends BufferPool
{
    boolean isClosed();

    /**
     * Closes the pool; buffers must not be used afterwards.
     */
    void close();

    /**
     * @return a snapshot of the pool and of its buffer owners.
     */
    NativePoolStatistics getStatistics();
}
