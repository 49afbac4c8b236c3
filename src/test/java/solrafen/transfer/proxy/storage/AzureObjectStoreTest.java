/*
 * Tests AzureObjectStore against an Azurite emulator. open checks that the endpoint is reachable,
 * fails the class if it is not, and creates a container for the run through the Azure SDK. It then
 * opens the store with an azu URI that carries the account and the URL-encoded key in its user
 * info. All tests share sStore and the container, each working under keys of its own. They cover
 * resumable multipart uploads, paged level listings, ranged reads, copy and delete with NOT_FOUND
 * failures, and AUTHENTICATION failures for a wrong key.
 */
package solrafen.transfer.proxy.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The azu: storage against Azurite (stubs/azurite, started by .ci/run): fails when it isn't there.
 */
class AzureObjectStoreTest
{
    /**
     * The account name appears both in the SDK endpoint path and in the store URI's user info.
     */
    private static final String ACCOUNT = "devstoreaccount1";
    /** Azurite's published development key. */
    private static final String KEY =
        "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    /** one container a run, deleted at its end */
    private static final String CONTAINER = "trap-test-" + UUID.randomUUID();

    private static BlobContainerClient sContainer;
    private static AzureObjectStore sStore;

    @BeforeAll
    static void open() throws Exception
    {
        // Uses the default local endpoint when none is given.
        if (System.getProperty(AzureObjectStore.ENDPOINT_PROPERTY) == null)
        {
            System.setProperty(AzureObjectStore.ENDPOINT_PROPERTY, "http://127.0.0.1:10000");
        }
        URI endpoint = URI.create(System.getProperty(AzureObjectStore.ENDPOINT_PROPERTY));
        // A plain connect with a 3 s limit makes an absent emulator fail the class quickly with a
        // hint.
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 3000);
        }
        catch (Exception e)
        {
            fail("Azurite is not running at " + endpoint + " (cd stubs/azurite && npm start)", e);
        }
        // The SDK client is used only to create the container and to delete it in close.
        sContainer = new BlobServiceClientBuilder().endpoint(endpoint + "/" + ACCOUNT)
            .credential(new StorageSharedKeyCredential(ACCOUNT, KEY)).buildClient().getBlobContainerClient(CONTAINER);
        sContainer.create();
        sStore = open(KEY);
    }

    private static AzureObjectStore open(String pKey) throws Exception
    {
        // The key is URL-encoded, so characters not allowed in user info survive in the URI.
        String userInfo = ACCOUNT + ":" + URLEncoder.encode(pKey, StandardCharsets.UTF_8);
        return new AzureObjectStore(new URI("azu://" + userInfo + "@" + CONTAINER + "/"));
    }

    @AfterAll
    static void close() throws Exception
    {
        // The container is deleted only when the store was opened, that is, only after open
        // created the container.
        if (sStore != null)
        {
            sStore.close();
            sContainer.delete();
        }
    }

    private static ByteBuffer bytes(int pSize, int pSeed)
    {
        byte[] data = new byte[pSize];
        for (int i = 0; i < pSize; i++)
        {
            // Byte i is i * 31 + seed, truncated; seed 1 gives 1, 32, 63, …, so data of different
            // seeds or offsets can be told apart.
            data[i] = (byte)(i * 31 + pSeed);
        }
        return ByteBuffer.wrap(data);
    }

    private static byte[] read(String pKey, long pOffset, int pSize) throws Exception
    {
        ByteBuffer target = ByteBuffer.allocate(pSize);
        // read fills target from the given offset and returns the count; the count must match how
        // far the buffer's position advanced, and the copy is cut to that count.
        int count = sStore.read(CONTAINER, pKey, pOffset, target);
        assertEquals(count, target.position());
        return Arrays.copyOf(target.array(), count);
    }

    @Test
    void multipartUploadResumesAndCompletes() throws Exception
    {
        String key = "multi.bin";
        assertNull(sStore.findUpload(CONTAINER, key));
        // Parts are numbered from 1.
        String id = sStore.startUpload(CONTAINER, key, Map.of("a-b", "1"));
        sStore.uploadPart(CONTAINER, key, id, 1, bytes(1000, 1));
        sStore.uploadPart(CONTAINER, key, id, 2, bytes(700, 2));

        // a new session resumes it
        AzureObjectStore other = open(KEY);
        assertEquals(id, other.findUpload(CONTAINER, key));
        // listParts maps each part number to its size.
        assertEquals(Map.of(1, 1000L, 2, 700L), other.listParts(CONTAINER, key, id));
        // Until the upload completes, no object is visible.
        assertNull(other.stat(CONTAINER, key));
        other.uploadPart(CONTAINER, key, id, 3, bytes(10, 3));
        // Completion with a part count of 3 also sets metadata; names containing '-', '.' and '_'
        // come back unchanged.
        other.completeUpload(CONTAINER, key, id, 3, Map.of("solrafen-mtime", "42", "x.y_z", "v"));

        ObjectStore.StoredObject stat = sStore.stat(CONTAINER, key);
        // 1000 + 700 + 10 = 1710 bytes.
        assertEquals(1710, stat.getSize());
        assertEquals(Map.of("solrafen-mtime", "42", "x.y_z", "v"), stat.getMetadata());
        // Part 2 starts at offset 1000. Asking for 100 bytes at 1700 returns only the 10 bytes of
        // part 3.
        assertArrayEquals(bytes(700, 2).array(), read(key, 1000, 700));
        assertArrayEquals(bytes(10, 3).array(), read(key, 1700, 100));
        // A completed upload is no longer pending.
        assertNull(sStore.findUpload(CONTAINER, key));

        String aborted = sStore.startUpload(CONTAINER, "aborted", null);
        sStore.uploadPart(CONTAINER, "aborted", aborted, 1, bytes(5, 0));
        sStore.abortUpload(CONTAINER, "aborted", aborted);
        // After an abort, no pending upload remains, even for a new instance, and no object
        // exists.
        assertNull(open(KEY).findUpload(CONTAINER, "aborted"));
        assertNull(sStore.stat(CONTAINER, "aborted"));
    }

    @Test
    void listsLevelsByPages() throws Exception
    {
        String dir = "tree/";
        // Keys are put out of order; b/x, b/w and c/y/z lie below the level being listed.
        for (String name : List.of("b/x", "a1", "c/y/z", "a2", "b/w"))
        {
            sStore.put(CONTAINER, dir + name, bytes(3, 0), Map.of("content-kind", name));
        }
        List<String> keys = new ArrayList<>();
        String marker = null;
        int pages = 0;
        do
        {
            // The listing is non-recursive, with at most 2 entries a page; the marker starts null
            // and the loop follows getNextMarker until it is null.
            ObjectStore.Page page = sStore.list(CONTAINER, dir, false, marker, 2);
            assertTrue(page.getObjects().size() <= 2);
            for (ObjectStore.StoredObject object : page.getObjects())
            {
                keys.add(object.getKey().substring(dir.length()) + (object.isDirectory() ? "*" : ""));
            }
            marker = page.getNextMarker();
            pages++;
        }
        while (marker != null);
        assertEquals(List.of("a1", "a2", "b/*", "c/*"), keys);
        // Four entries with a page size of 2 need at least two pages.
        assertTrue(pages >= 2);

        // The recursive listing returns all five blobs in a single page of 100, with no marker; in
        // key order, the first is a1.
        ObjectStore.Page all = sStore.list(CONTAINER, dir, true, null, 100);
        assertEquals(5, all.getObjects().size());
        assertNull(all.getNextMarker());
        assertEquals(3, all.getObjects().get(0).getSize());
        // a listing carries each blob's metadata, names decoded
        assertEquals(Map.of("content-kind", "a1"), all.getObjects().get(0).getMetadata());
    }

    @Test
    void readsRanges() throws Exception
    {
        String key = "range.bin";
        sStore.put(CONTAINER, key, bytes(1000, 7), Map.of("k", "v"));
        assertArrayEquals(Arrays.copyOfRange(bytes(1000, 7).array(), 100, 150), read(key, 100, 50));
        // 50 bytes at 990 returns only the last 10. At offset 1000, the object's end, the result
        // is empty instead of a failure.
        assertArrayEquals(Arrays.copyOfRange(bytes(1000, 7).array(), 990, 1000), read(key, 990, 50));
        assertEquals(0, read(key, 1000, 50).length);
    }

    @Test
    void copiesAndDeletes() throws Exception
    {
        String key = "src", copy = "copy/dst";
        sStore.put(CONTAINER, key, bytes(100, 5), Map.of("content-kind", "test"));
        // The copy keeps the source's metadata; reading 200 bytes returns its 100.
        sStore.copy(CONTAINER, key, CONTAINER, copy);
        assertEquals(Map.of("content-kind", "test"), sStore.stat(CONTAINER, copy).getMetadata());
        assertArrayEquals(bytes(100, 5).array(), read(copy, 0, 200));

        sStore.delete(CONTAINER, copy);
        assertNull(sStore.stat(CONTAINER, copy));
        // Deleting or reading a missing object, and checking access to a missing container, all
        // throw Failure with kind NOT_FOUND.
        assertEquals(ObjectStore.Failure.Kind.NOT_FOUND,
                     assertThrows(ObjectStore.Failure.class, () -> sStore.delete(CONTAINER, copy)).getKind());
        assertEquals(ObjectStore.Failure.Kind.NOT_FOUND,
                     assertThrows(ObjectStore.Failure.class, () -> read(copy, 0, 10)).getKind());
        assertEquals(ObjectStore.Failure.Kind.NOT_FOUND,
                     assertThrows(ObjectStore.Failure.class, () -> sStore.checkAccess("no-such-container")).getKind());
    }

    @Test
    void wrongKeyIsAuthenticationFailure() throws Exception
    {
        sStore.checkAccess(CONTAINER);
        // Characters 40 to 43 of the key are replaced with AAAA, keeping its length. Opening the
        // store does not fail; the AUTHENTICATION failure comes on first access.
        AzureObjectStore wrong = open(KEY.substring(0, 40) + "AAAA" + KEY.substring(44));
        assertEquals(ObjectStore.Failure.Kind.AUTHENTICATION,
                     assertThrows(ObjectStore.Failure.class, () -> wrong.checkAccess(CONTAINER)).getKind());
        assertEquals(ObjectStore.Failure.Kind.AUTHENTICATION,
                     assertThrows(ObjectStore.Failure.class, () -> wrong.stat(CONTAINER, "x")).getKind());
    }
}
