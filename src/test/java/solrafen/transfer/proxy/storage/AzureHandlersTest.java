package solrafen.transfer.proxy.storage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static solrafen.transfer.proxy.storage.ObjectStorageTest.*;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.*;
import com.azure.storage.common.StorageSharedKeyCredential;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.stream.IntStream;
import org.junit.jupiter.api.*;
import solrafen.browse.FileStat;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.io.buffer.*;
import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.meta.TimeStamps;
import solrafen.transfer.proxy.*;
import solrafen.transfer.proxy.TrapHandler.HandlerCallback;
import solrafen.transfer.proxy.handler.*;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsCollector;
import solrafen.transfer.proxy.protocol.*;
import solrafen.transfer.proxy.session.*;

/** The azu: storage through the handlers, against Azurite (started by .ci/run): fails without it. */
class AzureHandlersTest
{
    private static final long MB = 1 << 20;
    private static final String KEY =
        "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    private static final String CONTAINER = "trap-handlers-" + UUID.randomUUID();
    private static final String AZU = "azu://devstoreaccount1:" + URLEncoder.encode(KEY, UTF_8) + "@" + CONTAINER + "/";
    private static TrapServices sServices;
    private static BufferPoolWNative sPool;
    private static BlobContainerClient sContainer;
    private ProxySessionManagerImpl mManager;

    @BeforeAll
    static void open()
    {
        String endpoint = System.getProperty(AzureObjectStore.ENDPOINT_PROPERTY, "http://127.0.0.1:10000");
        System.setProperty(AzureObjectStore.ENDPOINT_PROPERTY, endpoint);
        URI uri = URI.create(endpoint);
        assertDoesNotThrow(() -> {
            try (Socket socket = new Socket())
            {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 3000);
            }
        }, "Azurite is not running at " + endpoint + " (cd stubs/azurite && npm start)");
        sContainer = new BlobServiceClientBuilder().endpoint(endpoint + "/devstoreaccount1")
            .credential(new StorageSharedKeyCredential("devstoreaccount1", KEY)).buildClient()
            .getBlobContainerClient(CONTAINER);
        sContainer.create();
        sServices = new TrapServices(new TransferStatsCollector(), false);
        sPool = (BufferPoolWNative)sServices.getSystemBufferPool();
    }

    @AfterAll
    static void close()
    {
        if (sServices != null)
        {
            sServices.destroy();
            sContainer.delete();
        }
    }

    @BeforeEach
    void start()
    {
        mManager = new ProxySessionManagerImpl(sServices);
        mManager.initializeServices();
    }

    @AfterEach
    void stop()
    {
        mManager.destroy();
        sPool.releaseAll("test");
    }

    private static <T extends AbstractDHandler> T on(T pHandler, Calls pCalls, Class<? extends HandlerCallback> pType)
    {
        pHandler.setCallback(pCalls.as(pType));
        return pHandler;
    }

    private DSinkHandler sink(String pUuid, Calls pCalls)
    {
        return on(new DSinkHandler(mManager, new TransferSessionConfig(pUuid, TransferDirection.UPLOAD, MB)), pCalls,
            DSink.DSinkCallback.class);
    }

    /** Sends the blocks, the even ones through the shared memory pool. */
    private static void send(DSinkHandler pSink, String pId, byte[] pData, long... pBlocks) throws Exception
    {
        for (long b : pBlocks)
        {
            int offset = (int)(b * MB), len = (int)Math.min(MB, pData.length - offset);
            if (b % 2 == 0)
            {
                NativeDataBuffer buffer = sPool.borrowBuffer("test", len);
                buffer.asByteBuffer().put(pData, offset, len);
                pSink.handleShmData(pId, b, buffer.getSpec());
            }
            else
            {
                pSink.handleData(pId, b, new ByteBufferDataBuffer(ByteBuffer.wrap(pData, offset, len)));
            }
        }
    }

    @Test
    void uploadKeepsDataMetadataAndTimes() throws Exception
    {
        Calls c = new Calls();
        DSinkHandler sink = sink("up", c);
        byte[] data = data((int)(3 * MB + 123), 1);
        String file = AZU + "dir/big%20f+1.bin";
        sink.getUploadConfig("r", new UploadConfigRequest(file, data.length));
        assertEquals(MB, ((UploadConfigResponse)c.await("handleUploadConfigResponse")[2]).getPartSize());
        sink.startUploadTransfer("t", file, data.length, false, new TimeStamps(1000000, 2000000, 3000000), null,
            new CloudMetadata[] {new CloudMetadata("content-kind", "me")});
        assertEquals(0L, c.await("uploadTransferStarted")[2]);
        send(sink, "t", data, 0, 1, 2, 3);
        awaitWritten(c, 4);
        sink.finishTransfer("t");
        assertEquals(TrapError.TRANSFER_TERMINATED, c.await("transferFinished")[2]);
        assertEquals("me", AzureObjectStore.fromAzure(sContainer.getBlobClient("dir/big f+1.bin").getProperties()
            .getMetadata()).get("content-kind"));

        DSourceHandler source = on(new DSourceHandler(mManager, new TransferSessionConfig("down",
            TransferDirection.DOWNLOAD, MB)), c, DSource.DSourceCallback.class);
        source.startDownloadTransfer("d", file, 0);
        assertEquals((long)data.length, c.await("downloadTransferStarted")[2]);
        ByteBuffer got = ByteBuffer.allocate(data.length);
        for (long b = 0; b < 4; b++)
        {
            source.readData("d", b);
            Object[] call = c.await("handleShmData");
            got.position((int)((Long)call[2] * MB)).put((byte[])call[3]);
            source.releaseData("d", b);
        }
        assertArrayEquals(data, got.array());
        source.finishTransfer("d");
        c.await("transferFinished");

        AsBrowseHandler browse = on(new AsBrowseHandler(mManager, new BrowseSessionConfig("b")), c,
            HandlerCallback.class);
        browse.remoteStat("s", file, false);
        FileStat stat = (FileStat)c.await("remoteStatResponse")[2];
        assertEquals(List.of((long)data.length, 1000000L, 2000000L, 3000000L), List.of(stat.getSize(),
            stat.getLastModificationTime(), stat.getLastAccessTime(), stat.getCreationTime()));
        List.of(sink, source, browse).forEach(TrapHandler::disconnect);
    }

    @Test
    void resumesFromTheLowestContiguousByte() throws Exception
    {
        Calls c = new Calls();
        byte[] data = data((int)(5 * MB + 7), 2);
        DSinkHandler first = sink("r1", c);
        first.startUploadTransfer("r", AZU + "r.bin", data.length, true, null, null, null);
        assertEquals(0L, c.await("uploadTransferStarted")[2]);
        send(first, "r", data, 0, 1, 2, 4);
        awaitWritten(c, 4);
        first.disconnect();
        assertFalse(sContainer.getBlobClient("r.bin").exists());
        DSinkHandler second = sink("r2", c);
        second.startUploadTransfer("r", AZU + "r.bin", data.length, true, null, null, null);
        assertEquals(3 * MB, c.await("uploadTransferStarted")[2]);
        send(second, "r", data, 3, 4, 5);
        awaitWritten(c, 3);
        second.finishTransfer("r");
        c.await("transferFinished");
        assertArrayEquals(data, sContainer.getBlobClient("r.bin").downloadContent().toBytes());
        second.disconnect();
    }

    @Test
    void browseOperationsAndWrongKey() throws Exception
    {
        Calls c = new Calls();
        AsBrowseHandler h = on(new AsBrowseHandler(mManager, new BrowseSessionConfig("b")), c,
            HandlerCallback.class);
        h.remoteMkdir("m", AZU + "top/sub", false, null);
        assertEquals(BrowseErrCode.NO_PARENT_DIRECTORY, c.reply());
        h.remoteMkdir("m", AZU + "top", false, null);
        assertEquals(BrowseErrCode.BROWSE_OK, c.reply());
        h.remoteMkdir("m", AZU + "top/sub", false, new TimeStamps(5000, 6000, 7000));
        assertEquals(BrowseErrCode.BROWSE_OK, c.reply());
        h.remoteCreate("c", AZU + "top/x.txt", ByteBuffer.wrap(new byte[5]), new TimeStamps(1000, 2000, 3000));
        assertEquals(BrowseErrCode.BROWSE_OK, c.reply());
        h.remoteLs("l", AZU + "top", null);
        FileStat[] ls = (FileStat[])c.await("remoteLsResponse")[2];
        assertEquals(List.of("top", "sub", "x.txt"), names(new Object[] {ls}));
        assertEquals(List.of(5000L, 5L, 1000L), List.of(ls[1].getLastModificationTime(), ls[2].getSize(),
            ls[2].getLastModificationTime()));

        // more than a page (1000 keys), a directory on the second
        List<String> keys = new ArrayList<>(IntStream.range(0, 1000).mapToObj(i -> String.format("f%04d", i)).toList());
        keys.add("sub/x");
        keys.parallelStream().forEach(k -> sContainer.getBlobClient("many/" + k).upload(BinaryData.fromString(k)));
        List<String> listed = new ArrayList<>();
        String marker = null;
        for (int page = 0; page < 2; page++)
        {
            h.remoteLsBatch("b", AZU + "many", marker, false, false);
            Object[] call = c.await("remoteLsBatchResponse");
            listed.addAll(names(call));
            marker = (String)call[2];
            assertEquals(page == 0, marker != null);
        }
        keys.set(1000, "sub");
        keys.add(0, "many");
        assertEquals(keys, listed);

        h.remoteRm("x", AZU + "top", false);
        assertEquals(BrowseErrCode.IO_ERROR, c.reply());
        h.remoteRm("x", AZU + "top", true);
        assertEquals(BrowseErrCode.BROWSE_OK, c.reply());
        h.remoteStat("s", AZU + "top", false);
        assertEquals(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, c.reply());
        String wrong = KEY.substring(0, 40) + "AAAA" + KEY.substring(44);
        h.remoteStat("w", AZU.replace(URLEncoder.encode(KEY, UTF_8), URLEncoder.encode(wrong, UTF_8)) + "x", false);
        assertEquals(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, c.reply());
        h.disconnect();
    }
}
