/*
 * Runs the s3 storage through the transfer and browse handlers against an in-process S3Proxy. The
 * handlers' callback interfaces are dynamic proxies over Calls, which queues every call. start
 * gives each test a fresh bucket, session manager and SDK client. stop destroys them and releases
 * every pool buffer the test borrowed under the "test" owner. A test calls a handler method, then
 * await blocks for the named callback and returns its arguments: index 0 is the method name and
 * index 1 onward are the callback's arguments. Stored data is checked by reading objects back
 * through the SDK client.
 */
package solrafen.transfer.proxy.storage;

import static org.junit.jupiter.api.Assertions.*;

import solrafen.browse.BrowseError;
import solrafen.browse.BrowseFilter;
import solrafen.browse.FileStat;
import solrafen.browse.ReplyInfo;
import solrafen.browse.ReplySize;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.FileType;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;
import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.io.pool.NativePoolStatistics;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.meta.TimeStamps;
import solrafen.transfer.proxy.DSink;
import solrafen.transfer.proxy.DSource;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapHandler;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.handler.AsBrowseHandler;
import solrafen.transfer.proxy.handler.CloudMetadata;
import solrafen.transfer.proxy.handler.DSinkHandler;
import solrafen.transfer.proxy.handler.DSourceHandler;
import solrafen.transfer.proxy.handler.TransferSectionOption;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsCollector;
import solrafen.transfer.proxy.protocol.UploadConfigRequest;
import solrafen.transfer.proxy.protocol.UploadConfigResponse;
import solrafen.transfer.proxy.session.BrowseSessionConfig;
import solrafen.transfer.proxy.session.ProxySessionManagerImpl;
import solrafen.transfer.proxy.session.TransferSessionConfig;

import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

/** The s3: storage through the handlers, against an in-process S3Proxy. */
class ObjectStorageTest
{
    /**
     * 1 << 20 = 1048576 bytes. This is the block size send splits data into and the size given to
     * each transfer session.
     */
    private static final long MB = 1 << 20;
    /**
     * The secret contains '/' and '+'. mUri writes the slash percent-encoded and leaves the plus
     * as it is, so the store must decode the user info to authenticate.
     */
    private static final String SECRET = "s3cr3t/+x";

    @RegisterExtension
    static final S3ProxyExtension sProxy = S3ProxyExtension.builder().withBlobStoreProvider("transient")
        .withCredentials("trap", SECRET).build();

    private static TrapServices sServices;
    private final String mUri = "s3://trap:s3cr3t%2F+x@bkt/";
    private ProxySessionManagerImpl mManager;
    private S3Client mS3;

    @BeforeAll
    static void createPool()
    {
        // One TrapServices, and so one system buffer pool, is shared by every test in the class.
        sServices = new TrapServices(new TransferStatsCollector(), false);
    }

    @AfterAll
    static void closePool()
    {
        sServices.destroy();
    }

    @BeforeEach
    void start()
    {
        // The endpoint property must be set before the manager opens any store; stop clears it.
        System.setProperty(S3ObjectStore.ENDPOINT_PROP, sProxy.getUri().toString());
        mS3 = S3Client.builder().endpointOverride(sProxy.getUri()).forcePathStyle(true).region(Region.US_EAST_1)
            .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("trap", SECRET)))
            .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
            .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED).build();
        // Each test creates the bucket it writes to.
        mS3.createBucket(b -> b.bucket("bkt"));
        mManager = new ProxySessionManagerImpl(sServices);
        mManager.initializeServices();
    }

    @AfterEach
    void stop()
    {
        mManager.destroy();
        // Releases the buffers that send borrowed for even blocks, so buffers left by one test
        // never reduce the pool for the next.
        pool().releaseAll("test");
        mS3.close();
        System.clearProperty(S3ObjectStore.ENDPOINT_PROP);
    }

    /** Records a handler's callback calls; shm data and byte buffers are copied at once. */
    static final class Calls implements InvocationHandler
    {
        private final BlockingQueue<Object[]> mQueue = new LinkedBlockingQueue<Object[]>();
        private final List<String> mSeen = new ArrayList<String>();

        @Override
        public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Exception
        {
            // Object methods are answered locally, without queueing: equals by identity, hashCode
            // 0 and the text "Calls".
            if (pMethod.getDeclaringClass() == Object.class)
            {
                return pMethod.getName().equals("equals") ? pProxy == pArgs[0]
                    : pMethod.getName().equals("hashCode") ? 0 : "Calls";
            }
            // A recorded call holds the method name followed by the arguments.
            Object[] call = new Object[pArgs.length + 1];
            call[0] = pMethod.getName();
            for (int i = 0; i < pArgs.length; i++)
            {
                // A ByteBuffer is copied through a duplicate so the caller's position is
                // untouched; a shared-memory spec is resolved by reading its length in bytes from
                // its file at its offset.
                call[i + 1] = pArgs[i] instanceof ByteBuffer ? bytes((ByteBuffer)pArgs[i])
                    : pArgs[i] instanceof NativeDataBuffer.Spec ? read((NativeDataBuffer.Spec)pArgs[i]) : pArgs[i];
            }
            mQueue.add(call);
            return null;
        }

        private static byte[] bytes(ByteBuffer pData)
        {
            byte[] result = new byte[pData.remaining()];
            pData.duplicate().get(result);
            return result;
        }

        private static byte[] read(NativeDataBuffer.Spec pSpec) throws Exception
        {
            try (RandomAccessFile file = new RandomAccessFile(pSpec.getPath(), "r"))
            {
                byte[] result = new byte[pSpec.getLength()];
                file.seek(pSpec.getOffset());
                file.readFully(result);
                return result;
            }
        }

        <T> T as(Class<T> pType)
        {
            return pType.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {pType}, this));
        }

        /** @return the arguments of the next call of that name; a failTransfer on the way fails. */
        Object[] await(String pName) throws InterruptedException
        {
            while (true)
            {
                // Waits up to 30 s for each call. mSeen records every call taken from the queue,
                // so a timeout message lists what did arrive.
                Object[] call = mQueue.poll(30, TimeUnit.SECONDS);
                assertNotNull(call, "No " + pName + " after " + mSeen);
                mSeen.add(Arrays.toString(call));
                if (call[0].equals(pName))
                {
                    return call;
                }
                // Calls of other names are skipped, but a failTransfer while waiting for something
                // else fails the test; awaiting "failTransfer" itself returns it.
                assertNotEquals("failTransfer", call[0], mSeen.toString());
            }
        }

        BrowseErrCode reply() throws InterruptedException
        {
            // The BrowseError is the callback's second argument, at index 2.
            return ((BrowseError)await("remoteBrowseResponse")[2]).getErrCode();
        }
    }

    private static BufferPoolWNative pool()
    {
        return (BufferPoolWNative)sServices.getSystemBufferPool();
    }

    private DSinkHandler sink(String pUuid, Calls pCalls)
    {
        DSinkHandler result = new DSinkHandler(mManager, new TransferSessionConfig(pUuid, TransferDirection.UPLOAD, MB));
        result.setCallback(pCalls.as(DSink.DSinkCallback.class));
        return result;
    }

    private DSourceHandler source(String pUuid, Calls pCalls)
    {
        DSourceHandler result = new DSourceHandler(mManager,
            new TransferSessionConfig(pUuid, TransferDirection.DOWNLOAD, MB));
        result.setCallback(pCalls.as(DSource.DSourceCallback.class));
        return result;
    }

    private AsBrowseHandler browse(Calls pCalls)
    {
        AsBrowseHandler result = new AsBrowseHandler(mManager, new BrowseSessionConfig("b"));
        result.setCallback(pCalls.as(TrapHandler.HandlerCallback.class));
        return result;
    }

    static byte[] data(int pLength, int pSeed)
    {
        byte[] result = new byte[pLength];
        // A seeded Random gives the same bytes for the same seed and length.
        new Random(pSeed).nextBytes(result);
        return result;
    }

    private byte[] object(String pKey)
    {
        try
        {
            // A missing key gives null instead of an exception.
            return mS3.getObjectAsBytes(b -> b.bucket("bkt").key(pKey)).asByteArray();
        }
        catch (NoSuchKeyException e)
        {
            return null;
        }
    }

    /** Sends the blocks, the even ones through the shared memory pool. */
    private static void send(DSinkHandler pSink, String pId, byte[] pData, long pFrom, long pTo) throws Exception
    {
        for (long b = pFrom; b < pTo; b++)
        {
            // Block b covers bytes from b * MB to the next block or the end. For example, 11 MB +
            // 123 bytes gives blocks 0 to 11, and the last holds 123 bytes.
            int offset = (int)(b * MB);
            int len = (int)Math.min(MB, pData.length - offset);
            if (b % 2 == 0)
            {
                // Even blocks are copied into a pool buffer owned by "test" and passed by spec;
                // odd blocks wrap the array directly.
                NativeDataBuffer buffer = pool().borrowBuffer("test", len);
                buffer.asByteBuffer().put(pData, offset, len);
                pSink.handleShmData(pId, b, buffer.getSpec());
            }
            else
            {
                pSink.handleData(pId, b, new ByteBufferDataBuffer(ByteBuffer.wrap(pData, offset, len)));
            }
        }
    }

    static void awaitWritten(Calls pCalls, int pCount) throws InterruptedException
    {
        for (int i = 0; i < pCount; i++)
        {
            // Expects one dataWritten per block and skips any other callbacks in between.
            pCalls.await("dataWritten");
        }
    }

    static List<String> names(Object[] pCall)
    {
        // The FileStat array is the callback's last argument.
        return Arrays.stream((FileStat[])pCall[pCall.length - 1]).map(FileStat::getName).toList();
    }

    @Test
    void uploadKeepsDataMetadataAndTimesAndJoinsSections() throws Exception
    {
        Calls calls = new Calls();
        DSinkHandler sink = sink("up", calls);
        // 11 MB + 123 bytes is sent as 12 blocks.
        byte[] data = data((int)(11 * MB + 123), 1);
        sink.getUploadConfig("r", new UploadConfigRequest(mUri + "dir/big.bin", data.length));
        // For this size the handler answers with a 5 MB part size.
        assertEquals(5 * MB, ((UploadConfigResponse)calls.await("handleUploadConfigResponse")[2]).getPartSize());
        // The timestamps are read back below as modification, access and creation times, in that
        // order; the metadata pair must come back as S3 user metadata.
        sink.startUploadTransfer("t", mUri + "dir/big.bin", data.length, false, new TimeStamps(1000000, 2000000, 3000000),
            null, new CloudMetadata[] {new CloudMetadata("owner", "me")});
        // A new upload starts at offset 0.
        assertEquals(0L, calls.await("uploadTransferStarted")[2]);
        send(sink, "t", data, 0, 12);
        awaitWritten(calls, 12);
        sink.finishTransfer("t");
        // A completed upload is reported with TRANSFER_TERMINATED as the value, and the object
        // then matches the data byte for byte.
        assertEquals(TrapError.TRANSFER_TERMINATED, calls.await("transferFinished")[2]);
        assertArrayEquals(data, object("dir/big.bin"));
        assertEquals("me", mS3.headObject(b -> b.bucket("bkt").key("dir/big.bin")).metadata().get("owner"));

        Calls browsing = new Calls();
        AsBrowseHandler browse = browse(browsing);
        // Stat returns the size and the three times stored with the upload.
        browse.remoteStat("s", mUri + "dir/big.bin", false);
        FileStat stat = (FileStat)browsing.await("remoteStatResponse")[2];
        assertEquals(data.length, stat.getSize());
        assertEquals(1000000, stat.getLastModificationTime());
        assertEquals(2000000, stat.getLastAccessTime());
        assertEquals(3000000, stat.getCreationTime());

        // 6 MB + 7 bytes goes up as two sections of the same upload u1: bytes 0 to 5 MB (blocks 0
        // to 4) and the remaining 1 MB + 7 bytes (blocks 5 and 6).
        byte[] small = data((int)(6 * MB + 7), 2);
        sink.startUploadTransfer("s1", mUri + "sec.bin", small.length, false, null,
            new TransferSectionOption("u1", 0, 5 * MB), null);
        sink.startUploadTransfer("s2", mUri + "sec.bin", small.length, false, null,
            new TransferSectionOption("u1", 5 * MB, small.length - 5 * MB), null);
        calls.await("uploadTransferStarted");
        calls.await("uploadTransferStarted");
        send(sink, "s1", small, 0, 5);
        awaitWritten(calls, 5);
        sink.finishTransfer("s1");
        calls.await("transferFinished");
        // After the first section finishes, the object is still absent; it appears whole only
        // after the second.
        assertNull(object("sec.bin"));
        send(sink, "s2", small, 5, 7);
        awaitWritten(calls, 2);
        sink.finishTransfer("s2");
        calls.await("transferFinished");
        assertArrayEquals(small, object("sec.bin"));

        // A zero-length upload with no blocks still produces an empty object.
        sink.startUploadTransfer("e", mUri + "empty", 0, false, null, null, null);
        calls.await("uploadTransferStarted");
        sink.finishTransfer("e");
        calls.await("transferFinished");
        assertEquals(0, object("empty").length);
        sink.disconnect();
        browse.disconnect();
    }

    /**
     * Sums the buffers in the first owned-buffer group of every pool session with that owner name.
     */
    private int owned(String pOwner)
    {
        return Arrays.stream(pool().getStatistics().getSessions()).filter(s -> s.getSession().equals(pOwner))
            .mapToInt(s -> s.getOwnedBuffers()[0].getBuffers().length).sum();
    }

    @Test
    void downloadGoesThroughTheSessionsPoolBuffers() throws Exception
    {
        // 2 MB + 5 bytes gives three blocks, the last holding 5 bytes.
        byte[] data = data((int)(2 * MB + 5), 3);
        mS3.putObject(b -> b.bucket("bkt").key("d/file.bin"), RequestBody.fromBytes(data));
        Calls calls = new Calls();
        DSourceHandler source = source("down", calls);
        source.startDownloadTransfer("t", mUri + "d/file.bin", 0);
        // The download start reports the object's size.
        assertEquals((long)data.length, calls.await("downloadTransferStarted")[2]);
        for (long b = 0; b < 3; b++)
        {
            source.readData("t", b);
        }
        byte[] got = new byte[data.length];
        for (int i = 0; i < 3; i++)
        {
            // Blocks can arrive in any order, so each copy is placed by its block number (index 2)
            // times MB; index 3 holds the bytes read from the spec.
            Object[] call = calls.await("handleShmData");
            byte[] block = (byte[])call[3];
            System.arraycopy(block, 0, got, (int)((Long)call[2] * MB), block.length);
        }
        assertArrayEquals(data, got);
        // The download session holds the three blocks' pool buffers until the client releases
        // them: releaseData frees one, and finishing the transfer frees the rest.
        assertEquals(3, owned("d:down"));
        source.releaseData("t", 0);
        assertEquals(2, owned("d:down"));
        source.finishTransfer("t");
        calls.await("transferFinished");
        assertEquals(0, owned("d:down"));
        source.disconnect();
    }

    @Test
    void browseOperations() throws Exception
    {
        Calls c = new Calls();
        AsBrowseHandler h = browse(c);
        h.remoteInfo("i", mUri);
        // The info reply's browse capabilities name the bucket.
        assertTrue(((ReplyInfo)c.await("remoteInfoResponse")[2]).getBrowseCaps().contains("bkt"));
        // Creating top/sub fails while top does not exist.
        h.remoteMkdir("m", mUri + "top/sub", false, null);
        assertEquals(BrowseErrCode.NO_PARENT_DIRECTORY, c.reply());
        h.remoteMkdir("m", mUri + "top", false, null);
        assertEquals(BrowseErrCode.BROWSE_OK, c.reply());
        h.remoteMkdir("m", mUri + "top/sub", false, new TimeStamps(5000, 6000, 7000));
        assertEquals(BrowseErrCode.BROWSE_OK, c.reply());
        h.remoteCreate("c", mUri + "top/a.txt", ByteBuffer.wrap("hello world".getBytes(StandardCharsets.UTF_8)),
            new TimeStamps(1000, 2000, 3000));
        assertEquals(BrowseErrCode.BROWSE_OK, c.reply());
        h.remoteCreate("c", mUri + "top/sub/b.log", ByteBuffer.wrap("log".getBytes(StandardCharsets.UTF_8)), null);
        assertEquals(BrowseErrCode.BROWSE_OK, c.reply());

        h.remoteStat("s", mUri + "top", false);
        assertEquals(FileType.DIRECTORY, ((FileStat)c.await("remoteStatResponse")[2]).getType());
        h.remoteLs("l", mUri + "top", null);
        Object[] ls = c.await("remoteLsResponse");
        // The listing starts with the directory itself, followed by its children; their times come
        // from the create and mkdir calls above.
        assertEquals(List.of("top", "a.txt", "sub"), names(ls));
        assertEquals(1000, ((FileStat[])ls[2])[1].getLastModificationTime());
        assertEquals(5000, ((FileStat[])ls[2])[2].getLastModificationTime());
        // This filter drops a.txt, while the withIncluded filter below keeps only *.txt.
        h.remoteLs("l", mUri + "top", new BrowseFilter(null, new String[] {"*.txt"}, null, null, null));
        assertEquals(List.of("top", "sub"), names(c.await("remoteLsResponse")));
        // The recursive batch also names sub/b.log, relative to top; a null marker at index 2
        // means the batch is complete.
        h.remoteLsBatch("b", mUri + "top", null, true, false);
        Object[] batch = c.await("remoteLsBatchResponse");
        assertEquals(List.of("top", "a.txt", "sub", "sub/b.log"), names(batch));
        assertNull(batch[2]);
        h.remoteDu("d", mUri + "top", BrowseFilter.withIncluded(new String[] {"*.txt"}));
        ReplySize du = (ReplySize)c.await("remoteDuResponse")[2];
        // a.txt gives 11 bytes and one file; sub counts as one directory; b.log is the one
        // excluded entry.
        assertEquals(List.of(11L, 1, 1, 1), List.of(du.getSize(), du.getFileCount(), du.getDirCount(), du.getExcludedCount()));
        h.remoteMd5sum("5", mUri + "top/a.txt");
        // The expected hex digest of a.txt's content.
        assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", c.await("remoteMd5sumResponse")[2]);
        // 5 bytes from offset 6 of "hello world".
        h.remoteRead("r", mUri + "top/a.txt", 6, 5);
        assertEquals("world", new String((byte[])c.await("remoteReadResponse")[2], StandardCharsets.UTF_8));

        // After a.txt is copied into sub, moving sub to moved carries both files and leaves
        // nothing under top/sub.
        h.remoteCp("p", new String[] {mUri + "top/a.txt"}, mUri + "top/sub");
        assertEquals(BrowseErrCode.BROWSE_OK, c.reply());
        h.remoteMv("v", new String[] {mUri + "top/sub"}, mUri + "moved");
        assertEquals(BrowseErrCode.BROWSE_OK, c.reply());
        assertEquals("hello world", new String(object("moved/a.txt"), StandardCharsets.UTF_8));
        assertEquals("log", new String(object("moved/b.log"), StandardCharsets.UTF_8));
        assertNull(object("top/sub/b.log"));
        // A non-recursive remove of a non-empty directory fails with IO_ERROR.
        h.remoteRm("x", mUri + "top", false);
        assertEquals(BrowseErrCode.IO_ERROR, c.reply());
        h.remoteRm("x", mUri + "top", true);
        assertEquals(BrowseErrCode.BROWSE_OK, c.reply());
        h.remoteStat("s", mUri + "top", false);
        assertEquals(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, c.reply());
        h.disconnect();
    }

    @Test
    void badCredentialsMissingObjectCancelAndResume() throws Exception
    {
        Calls c = new Calls();
        AsBrowseHandler h = browse(c);
        // A wrong password in the URI gives an authentication failure for browsing and
        // INVALID_LOGIN_PASSWORD for an upload config.
        h.remoteStat("s", "s3://trap:wrong@bkt/x", false);
        assertEquals(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, c.reply());
        // Every handler in this test shares c, so each await consumes calls in the order the steps
        // run.
        DSinkHandler refused = sink("bad", c);
        refused.getUploadConfig("r", new UploadConfigRequest("s3://trap:wrong@bkt/x", 10));
        assertEquals(TrapError.INVALID_LOGIN_PASSWORD,
            ((UploadConfigResponse)c.await("handleUploadConfigResponse")[2]).getError());
        DSourceHandler source = source("miss", c);
        source.startDownloadTransfer("m", mUri + "none.bin", 0);
        // A missing object fails the download start with GET_FILE_INFO_FAILED.
        assertEquals(TrapError.GET_FILE_INFO_FAILED, c.await("failTransfer")[2]);

        DSinkHandler cancelled = sink("cancel", c);
        // Only one block of the declared 3 MB is sent before the cancel; afterwards no multipart
        // upload and no object may remain.
        cancelled.startUploadTransfer("c", mUri + "c.bin", 3 * MB, false, null, null, null);
        c.await("uploadTransferStarted");
        send(cancelled, "c", data((int)(3 * MB), 4), 0, 1);
        cancelled.cancelTransfer("c", TrapError.TRANSFER_TERMINATED);
        c.await("transferCancelled");
        assertTrue(mS3.listMultipartUploads(b -> b.bucket("bkt")).uploads().isEmpty());
        assertNull(object("c.bin"));

        byte[] big = data((int)(11 * MB), 5);
        DSinkHandler first = sink("r1", c);
        // The first session sends six of eleven blocks with the resume flag set and waits for five
        // writes. A second session starting the same transfer then resumes at 5 MB, the end of one
        // 5 MB part, and sends blocks 5 to 10.
        first.startUploadTransfer("r", mUri + "r.bin", big.length, true, null, null, null);
        assertEquals(0L, c.await("uploadTransferStarted")[2]);
        send(first, "r", big, 0, 6);
        awaitWritten(c, 5);
        first.disconnect();
        DSinkHandler second = sink("r2", c);
        second.startUploadTransfer("r", mUri + "r.bin", big.length, true, null, null, null);
        assertEquals(5 * MB, c.await("uploadTransferStarted")[2]);
        send(second, "r", big, 5, 11);
        awaitWritten(c, 6);
        second.finishTransfer("r");
        c.await("transferFinished");
        assertArrayEquals(big, object("r.bin"));
        for (TrapHandler handler : List.of(h, refused, source, cancelled, second))
        {
            handler.disconnect();
        }
    }
}
