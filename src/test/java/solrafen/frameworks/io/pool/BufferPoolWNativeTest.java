/*
 * Exercises the file-backed buffer pool: the buffer size and per-session limits, release that
 * ignores repeats and stale handles, release by session, and statistics on exhaustion and
 * ownership. It also checks that buffers are slices of a backing file, reachable again through a
 * spec, including a spec that names another file.
 */
package solrafen.frameworks.io.pool;

import static org.junit.jupiter.api.Assertions.*;
import static solrafen.frameworks.io.pool.PoolStatsLogger.*;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BufferPoolWNativeTest
{
    @TempDir
    File mDir;

    @Test
    void borrowReleaseAndLimits() throws Exception
    {
        // As the assertions below bear out, this pool has 3 buffers of 16 bytes and allows at most
        // 2 per session.
        BufferPoolWNative pool = new BufferPoolWNative("main", new File(mDir, "pool"), 16, 3, 2);
        // A request for 17 bytes fails, while 16 succeeds just below.
        assertThrows(BufferPoolException.class, () -> pool.borrowBuffer("u:s1", 17));
        NativeDataBuffer a = pool.borrowBuffer("u:s1", 8);
        pool.borrowBuffer("u:s1", 16);
        assertThrows(BufferPoolException.class, () -> pool.borrowBuffer("u:s1", 1)); // session limit
        pool.borrowBuffer("d:s2", 4);
        assertThrows(BufferPoolException.class, () -> pool.borrowBuffer("other", 1)); // exhausted
        // The second release of the same handle is ignored, so exactly one buffer returns to the
        // pool.
        a.release();
        a.release();
        assertEquals(1, pool.getStatistics().getPools()[0].getAvailable());
        // Only one buffer is free, so this borrow gets the one that a returned, at offset 0.
        NativeDataBuffer b = pool.borrowBuffer(4); // takes a's buffer again
        assertEquals(0, b.getSpec().getOffset());
        a.release(); // stale buffer: must not free b
        assertEquals(0, pool.getStatistics().getPools()[0].getAvailable());
        // releaseAll("s1") frees the buffer held by "u:s1", and "s2" frees the one held by "d:s2".
        // b was borrowed without a session and stays out, leaving 2 of 3 available.
        pool.releaseAll("s1");
        pool.releaseAll("s2");
        assertEquals(2, pool.getStatistics().getPools()[0].getAvailable());
        pool.close();
        assertTrue(pool.isClosed());
        // Closing the pool also deletes its backing file.
        assertFalse(new File(mDir, "pool").exists());
        assertThrows(BufferPoolException.class, () -> pool.borrowBuffer(1));
    }

    @Test
    void statistics() throws Exception
    {
        BufferPoolWNative pool = new BufferPoolWNative("main", new File(mDir, "pool"), 16, 2, 2);
        NativeDataBuffer a = pool.borrowBuffer("u:s1", 4);
        NativePoolStatistics stats = pool.getStatistics();
        assertEquals(2, stats.getPools()[0].getCapacity());
        assertFalse(isPoolExhaustedSince(stats, 0, 0));
        assertEquals(0, getSessionsWithAllBuffersTakenSince(stats, 0, 0).length);
        pool.borrowBuffer("u:s1", 4);
        Thread.sleep(50);
        stats = pool.getStatistics();
        // The pool has been full for the 50 ms just slept, so exhaustion holds for a 50 ms window
        // but not for a 60000 ms one.
        assertTrue(isPoolExhaustedSince(stats, 0, 50));
        assertFalse(isPoolExhaustedSince(stats, 0, 60000));
        assertArrayEquals(new String[] {"u:s1"}, getSessionsWithAllBuffersTakenSince(stats, 0, 50));
        assertEquals("main", stats.getSessions()[0].getOwnedBuffers()[0].getPool());
        // Session "u:s1" owns buffers 0 and 1 of pool "main".
        assertArrayEquals(new int[] {0, 1}, stats.getSessions()[0].getOwnedBuffers()[0].getBuffers());
        assertFalse(isPoolExhaustedSince(stats, 1, 0)); // no such pool
        assertEquals(0, getSessionsWithAllBuffersTakenSince(stats, 1, 0).length);
        a.release();
        stats = pool.getStatistics();
        assertFalse(isPoolExhaustedSince(stats, 0, 0));
        assertEquals(0, getSessionsWithAllBuffersTakenSince(stats, 0, 0).length);
        pool.close();
    }

    @Test
    void specsShareBytes() throws Exception
    {
        File file = new File(mDir, "pool");
        BufferPoolWNative pool = new BufferPoolWNative("main", file, 16, 2, 2);
        // This first borrow takes the buffer at file offset 0, so b lands at offset 16 and its
        // bytes appear at positions 16 to 20 of the file.
        pool.borrowBuffer(16);
        NativeDataBuffer b = pool.borrowBuffer("u:s", 5);
        b.asByteBuffer().put("hello".getBytes(StandardCharsets.US_ASCII));
        assertEquals("hello", text(pool.getBuffer(b.getSpec())));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath()), 16, 5, StandardCharsets.US_ASCII));
        File foreign = new File(mDir, "client");
        Files.write(foreign.toPath(), "--client--".getBytes(StandardCharsets.US_ASCII));
        // A spec may name another file: offset 2 with length 6 of "--client--" gives "client".
        DataBuffer c = pool.getBuffer(new NativeDataBuffer.Spec(foreign.getPath(), 2, 6));
        assertEquals("client", text(c));
        c.release();
        pool.close();
    }

    private static String text(DataBuffer pBuffer)
    {
        ByteBuffer bb = pBuffer.asByteBuffer();
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
