package solrafen.transfer.proxy.storage;

import com.azure.core.http.rest.PagedIterable;
import com.azure.core.http.rest.PagedResponse;
import com.azure.core.util.BinaryData;
import com.azure.core.util.Context;
import com.azure.core.util.polling.LongRunningOperationStatus;
import com.azure.core.util.polling.PollResponse;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobCopyInfo;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobListDetails;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.models.BlobRequestConditions;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.Block;
import com.azure.storage.blob.models.BlockBlobItem;
import com.azure.storage.blob.models.BlockListType;
import com.azure.storage.blob.models.CopyStatusType;
import com.azure.storage.blob.models.DeleteSnapshotsOptionType;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.options.BlockBlobCommitBlockListOptions;
import com.azure.storage.blob.options.BlockBlobSimpleUploadOptions;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.azure.storage.common.StorageSharedKeyCredential;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The azu: storage: one Azure storage account, azu://ACCOUNT:KEY@container/path, the percent-encoded
 * user info giving the account name and its base64 shared key. The blob service is
 * https://ACCOUNT.blob.core.windows.net, or ENDPOINT/ACCOUNT (path style) when the system property
 * solrafen.trap.azu.endpoint names one, e.g. http://127.0.0.1:10000 for Azurite.
 * <p>
 * Multipart uploads are block blobs: an upload id is a random token of 12 hex digits, and part N of
 * upload U is the block whose id is the base64 of "trap" + U + N in 8 digits (24 characters, so all
 * ids have one length). The staged (uncommitted) block list thus tells the unfinished uploads and
 * their parts; completing commits the blocks of parts 1 to N with the metadata, which replaces the
 * blob and discards every other staged block. Azure can't delete staged blocks: aborting an upload
 * to a key that has no blob commits an empty list (which discards them all, those of any other
 * upload to that key too) and deletes that empty blob; when a blob is there, its content is kept,
 * the blocks stay until the next write of that key or Azure's clean-up after a week, and only this
 * store instance forgets the upload (findUpload skips it).
 * <p>
 * Metadata names must be C# identifiers on Azure: a character other than an ASCII letter or digit
 * (or a digit in first place) is written as '_' and the two hex digits of each of its UTF-8 bytes,
 * e.g. "content-type" as "content_2Dtype"; names read back are decoded only when they re-encode to
 * themselves, so names that other tools set come through as they are. Values go as they are.
 * <p>
 * A refused login (HTTP 403) is a Failure of kind AUTHENTICATION, a missing container or blob (404)
 * one of kind NOT_FOUND, other service errors plain IOExceptions.
 */
public class AzureObjectStore implements ObjectStore
{
    private static final Logger sLog = LoggerFactory.getLogger(AzureObjectStore.class);

    /** The system property of a stand-in blob service, path style. */
    public static final String ENDPOINT_PROPERTY = "solrafen.trap.azu.endpoint";

    private static final String BLOCK_PREFIX = "trap";
    private static final int UPLOAD_ID_LENGTH = 12;
    private static final int PART_DIGITS = 8;
    private static final int BLOCK_ID_LENGTH = BLOCK_PREFIX.length() + UPLOAD_ID_LENGTH + PART_DIGITS;
    private static final long MAX_BLOCK_SIZE = 4000L * 1024 * 1024;
    private static final int MAX_BLOCKS = 50000;
    private static final int MAX_PAGE = 5000;

    private final String mAccount;
    private final BlobServiceClient mService;
    private final Set<String> mAborted = Collections.synchronizedSet(new HashSet<String>());

    public AzureObjectStore(URI pUri) throws IOException
    {
        String auth = pUri.getRawAuthority();
        int at = auth == null ? -1 : auth.lastIndexOf('@');
        int colon = at < 0 ? -1 : auth.indexOf(':');
        if (colon < 0 || colon > at)
        {
            throw new Failure(Failure.Kind.AUTHENTICATION, "No account name and key in the azu: uri", null);
        }
        mAccount = S3ObjectStore.decode(auth.substring(0, colon));
        String key = S3ObjectStore.decode(auth.substring(colon + 1, at));
        try
        {
            Base64.getDecoder().decode(key);
        }
        catch (IllegalArgumentException e)
        {
            throw new Failure(Failure.Kind.AUTHENTICATION, "The account key of " + mAccount + " is not base64", e);
        }
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        endpoint = endpoint == null || endpoint.isEmpty() ? "https://" + mAccount + ".blob.core.windows.net"
            : endpoint.replaceAll("/+$", "") + "/" + mAccount;
        try
        {
            mService = new BlobServiceClientBuilder().endpoint(endpoint)
                .credential(new StorageSharedKeyCredential(mAccount, key)).buildClient();
        }
        catch (RuntimeException e)
        {
            throw new IOException("Can't open the azu: account " + mAccount + " at " + endpoint, e);
        }
        sLog.debug("Opened the azu: account {} at {}", mAccount, endpoint);
    }

    /** A call to the service, its errors mapped to IOExceptions. */
    private interface Call<T>
    {
        T run() throws IOException;
    }

    private <T> T call(String pWhat, Call<T> pCall) throws IOException
    {
        try
        {
            return pCall.run();
        }
        catch (RuntimeException e)
        {
            throw failure(pWhat, e);
        }
    }

    private IOException failure(String pWhat, Throwable pError)
    {
        for (Throwable t = pError; t != null; t = t.getCause())
        {
            if (t instanceof BlobStorageException)
            {
                int status = ((BlobStorageException)t).getStatusCode();
                String what = pWhat + " on azu: account " + mAccount + ": HTTP " + status + " "
                              + ((BlobStorageException)t).getErrorCode();
                return status == 403 ? new Failure(Failure.Kind.AUTHENTICATION, what, pError)
                    : status == 404 ? new Failure(Failure.Kind.NOT_FOUND, what, pError) : new IOException(what, pError);
            }
        }
        return new IOException(pWhat + " on azu: account " + mAccount + ": " + pError, pError);
    }

    private BlobClient blob(String pContainer, String pKey)
    {
        return mService.getBlobContainerClient(pContainer).getBlobClient(pKey);
    }

    private BlockBlobClient blockBlob(String pContainer, String pKey)
    {
        return blob(pContainer, pKey).getBlockBlobClient();
    }

    @Override
    public void checkAccess(String pContainer) throws IOException
    {
        call("check " + pContainer, () -> mService.getBlobContainerClient(pContainer).getProperties());
    }

    @Override
    public StoredObject stat(String pContainer, String pKey) throws IOException
    {
        return call("stat " + pContainer + "/" + pKey, () -> {
            try
            {
                BlobProperties props = blob(pContainer, pKey).getProperties();
                return new StoredObject(pKey, false, props.getBlobSize(), millis(props.getLastModified()),
                                        fromAzure(props.getMetadata()));
            }
            catch (BlobStorageException e)
            {
                if (e.getStatusCode() == 404)
                {
                    return null;
                }
                throw e;
            }
        });
    }

    @Override
    public Page list(String pContainer, String pPrefix, boolean pRecursive, String pMarker, int pMaxKeys)
        throws IOException
    {
        return call("list " + pContainer + "/" + pPrefix, () -> {
            int size = Math.max(1, Math.min(MAX_PAGE, pMaxKeys));
            ListBlobsOptions options = new ListBlobsOptions().setMaxResultsPerPage(size)
                .setDetails(new BlobListDetails().setRetrieveMetadata(true));
            if (pPrefix != null && !pPrefix.isEmpty())
            {
                options.setPrefix(pPrefix);
            }
            BlobContainerClient container = mService.getBlobContainerClient(pContainer);
            PagedIterable<BlobItem> items =
                pRecursive ? container.listBlobs(options, null) : container.listBlobsByHierarchy("/", options, null);
            Iterator<PagedResponse<BlobItem>> pages =
                (pMarker == null ? items.iterableByPage(size) : items.iterableByPage(pMarker, size)).iterator();
            if (!pages.hasNext())
            {
                return new Page(new ArrayList<StoredObject>(), null);
            }
            PagedResponse<BlobItem> page = pages.next();
            List<StoredObject> objects = new ArrayList<StoredObject>();
            for (BlobItem item : page.getValue())
            {
                objects.add(Boolean.TRUE.equals(item.isPrefix())
                    ? new StoredObject(item.getName(), true, 0, 0, new HashMap<String, String>())
                    : new StoredObject(item.getName(), false, item.getProperties().getContentLength(),
                                       millis(item.getProperties().getLastModified()), fromAzure(item.getMetadata())));
            }
            // a hierarchy page holds its blobs first, then its prefixes
            objects.sort(Comparator.comparing(StoredObject::getKey));
            String next = page.getContinuationToken();
            return new Page(objects, next == null || next.isEmpty() ? null : next);
        });
    }

    @Override
    public void put(String pContainer, String pKey, ByteBuffer pData, Map<String, String> pMetadata) throws IOException
    {
        call("put " + pContainer + "/" + pKey, () -> blockBlob(pContainer, pKey).uploadWithResponse(
            new BlockBlobSimpleUploadOptions(BinaryData.fromByteBuffer(pData.duplicate())).setMetadata(toAzure(pMetadata)),
            null, Context.NONE));
    }

    @Override
    public int read(String pContainer, String pKey, long pOffset, ByteBuffer pTarget) throws IOException
    {
        if (!pTarget.hasRemaining())
        {
            return 0;
        }
        int start = pTarget.position();
        OutputStream out = new OutputStream()
        {
            @Override
            public void write(int pByte)
            {
                pTarget.put((byte)pByte);
            }

            @Override
            public void write(byte[] pBytes, int pOffset, int pLength)
            {
                pTarget.put(pBytes, pOffset, pLength);
            }
        };
        return call("read " + pContainer + "/" + pKey, () -> {
            try
            {
                blob(pContainer, pKey).downloadStreamWithResponse(out, new BlobRange(pOffset, (long)pTarget.remaining()),
                                                                  null, null, false, null, Context.NONE);
            }
            catch (BlobStorageException e)
            {
                if (e.getStatusCode() != 416)
                {
                    throw e;
                }
                // InvalidRange: the offset is at or past the end
            }
            return pTarget.position() - start;
        });
    }

    @Override
    public void delete(String pContainer, String pKey) throws IOException
    {
        call("delete " + pContainer + "/" + pKey, () -> blob(pContainer, pKey)
            .deleteWithResponse(DeleteSnapshotsOptionType.INCLUDE, null, null, Context.NONE));
    }

    /**
     * A server-side Copy Blob, which keeps the source's metadata; waits until it has finished.
     */
    @Override
    public void copy(String pSrcContainer, String pSrcKey, String pDstContainer, String pDstKey) throws IOException
    {
        String what = "copy " + pSrcContainer + "/" + pSrcKey + " to " + pDstContainer + "/" + pDstKey;
        call(what, () -> {
            String source = blob(pSrcContainer, pSrcKey).getBlobUrl();
            PollResponse<BlobCopyInfo> done = blob(pDstContainer, pDstKey).beginCopy(source, Duration.ofMillis(500))
                .waitForCompletion();
            if (done.getStatus() != LongRunningOperationStatus.SUCCESSFULLY_COMPLETED
                || done.getValue().getCopyStatus() != CopyStatusType.SUCCESS)
            {
                throw new IOException(what + " on azu: account " + mAccount + " ended " + done.getStatus() + ": "
                                      + done.getValue().getError());
            }
            return null;
        });
    }

    private static String blockId(String pUploadId, int pPartNumber)
    {
        String id = String.format("%s%s%0" + PART_DIGITS + "d", BLOCK_PREFIX, pUploadId, pPartNumber);
        return Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * @return {upload id, part number} of one of our block ids, or null.
     */
    private static String[] parseBlockId(String pBlockId)
    {
        String id;
        try
        {
            id = new String(Base64.getDecoder().decode(pBlockId), StandardCharsets.US_ASCII);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        int partStart = BLOCK_PREFIX.length() + UPLOAD_ID_LENGTH;
        return id.length() == BLOCK_ID_LENGTH && id.startsWith(BLOCK_PREFIX)
               && id.substring(BLOCK_PREFIX.length(), partStart).matches("[0-9a-f]+") && id.substring(partStart).matches("[0-9]+")
            ? new String[] {id.substring(BLOCK_PREFIX.length(), partStart), id.substring(partStart)} : null;
    }

    private static void checkUploadId(String pUploadId) throws IOException
    {
        if (pUploadId == null || pUploadId.length() != UPLOAD_ID_LENGTH || !pUploadId.matches("[0-9a-f]+"))
        {
            throw new Failure(Failure.Kind.NOT_FOUND, "No azu: upload " + pUploadId, null);
        }
    }

    /**
     * @return the staged blocks, none when there's no blob and no block.
     */
    private List<Block> stagedBlocks(String pContainer, String pKey)
    {
        try
        {
            return blockBlob(pContainer, pKey).listBlocks(BlockListType.UNCOMMITTED).getUncommittedBlocks();
        }
        catch (BlobStorageException e)
        {
            if (e.getStatusCode() == 404 && !"ContainerNotFound".equals(String.valueOf(e.getErrorCode())))
            {
                return new ArrayList<Block>();
            }
            throw e;
        }
    }

    @Override
    public String findUpload(String pContainer, String pKey) throws IOException
    {
        return call("find upload " + pContainer + "/" + pKey, () -> {
            for (Block block : stagedBlocks(pContainer, pKey))
            {
                String[] parsed = parseBlockId(block.getName());
                if (parsed != null && !mAborted.contains(parsed[0]))
                {
                    return parsed[0];
                }
            }
            return null;
        });
    }

    /**
     * Only makes an upload id: the metadata goes with completeUpload.
     */
    @Override
    public String startUpload(String pContainer, String pKey, Map<String, String> pMetadata) throws IOException
    {
        long token = ThreadLocalRandom.current().nextLong() & ((1L << (4 * UPLOAD_ID_LENGTH)) - 1);
        return String.format("%0" + UPLOAD_ID_LENGTH + "x", token);
    }

    @Override
    public void uploadPart(String pContainer, String pKey, String pUploadId, int pPartNumber, ByteBuffer pData)
        throws IOException
    {
        checkUploadId(pUploadId);
        call("upload part " + pPartNumber + " of " + pContainer + "/" + pKey, () -> {
            blockBlob(pContainer, pKey).stageBlock(blockId(pUploadId, pPartNumber), BinaryData.fromByteBuffer(pData.duplicate()));
            return null;
        });
    }

    @Override
    public SortedMap<Integer, Long> listParts(String pContainer, String pKey, String pUploadId) throws IOException
    {
        checkUploadId(pUploadId);
        return call("list parts of " + pContainer + "/" + pKey, () -> {
            SortedMap<Integer, Long> parts = new TreeMap<Integer, Long>();
            for (Block block : stagedBlocks(pContainer, pKey))
            {
                String[] parsed = parseBlockId(block.getName());
                if (parsed != null && parsed[0].equals(pUploadId))
                {
                    parts.put(Integer.valueOf(parsed[1]), block.getSizeLong());
                }
            }
            return parts;
        });
    }

    @Override
    public void completeUpload(String pContainer, String pKey, String pUploadId, int pPartCount,
                               Map<String, String> pMetadata) throws IOException
    {
        checkUploadId(pUploadId);
        List<String> ids = new ArrayList<String>();
        for (int part = 1; part <= pPartCount; part++)
        {
            ids.add(blockId(pUploadId, part));
        }
        call("complete upload of " + pContainer + "/" + pKey, () -> blockBlob(pContainer, pKey).commitBlockListWithResponse(
            new BlockBlobCommitBlockListOptions(ids).setMetadata(toAzure(pMetadata)), null, Context.NONE));
    }

    @Override
    public void abortUpload(String pContainer, String pKey, String pUploadId) throws IOException
    {
        checkUploadId(pUploadId);
        mAborted.add(pUploadId);
        call("abort upload of " + pContainer + "/" + pKey, () -> {
            BlockBlobClient blob = blockBlob(pContainer, pKey);
            BlockBlobItem empty;
            try
            {
                empty = blob.commitBlockListWithResponse(new BlockBlobCommitBlockListOptions(new ArrayList<String>())
                    .setRequestConditions(new BlobRequestConditions().setIfNoneMatch("*")), null, Context.NONE).getValue();
            }
            catch (BlobStorageException e)
            {
                if (e.getStatusCode() == 409 || e.getStatusCode() == 412)
                {
                    return null; // a blob is there: its content stays
                }
                throw e;
            }
            try
            {
                blob.deleteWithResponse(null, new BlobRequestConditions().setIfMatch(empty.getETag()), null, Context.NONE);
            }
            catch (BlobStorageException e)
            {
                if (e.getStatusCode() != 404 && e.getStatusCode() != 412)
                {
                    throw e;
                }
            }
            return null;
        });
    }

    @Override
    public long getMinPartSize()
    {
        return 1;
    }

    @Override
    public long getMaxPartSize()
    {
        return MAX_BLOCK_SIZE;
    }

    @Override
    public int getMaxParts()
    {
        return MAX_BLOCKS;
    }

    @Override
    public void close()
    {
        // the SDK's http client is shared, nothing to release
    }

    private static long millis(OffsetDateTime pTime)
    {
        return pTime == null ? 0 : pTime.toInstant().toEpochMilli();
    }

    /**
     * @return the metadata with its names as C# identifiers, or null for none.
     */
    static Map<String, String> toAzure(Map<String, String> pMetadata)
    {
        if (pMetadata == null || pMetadata.isEmpty())
        {
            return null;
        }
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : pMetadata.entrySet())
        {
            if (entry.getKey() != null && !entry.getKey().isEmpty() && entry.getValue() != null)
            {
                result.put(encodeName(entry.getKey()), entry.getValue());
            }
        }
        return result;
    }

    static Map<String, String> fromAzure(Map<String, String> pMetadata)
    {
        Map<String, String> result = new HashMap<String, String>();
        if (pMetadata != null)
        {
            for (Map.Entry<String, String> entry : pMetadata.entrySet())
            {
                result.put(decodeName(entry.getKey()), entry.getValue());
            }
        }
        return result;
    }

    static String encodeName(String pName)
    {
        StringBuilder result = new StringBuilder();
        for (byte b : pName.getBytes(StandardCharsets.UTF_8))
        {
            char c = (char)(b & 0xFF);
            boolean plain = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' && result.length() > 0;
            result.append(plain ? String.valueOf(c) : String.format("_%02X", b & 0xFF));
        }
        return result.toString();
    }

    static String decodeName(String pName)
    {
        ByteBuffer bytes = ByteBuffer.allocate(pName.length());
        for (int i = 0; i < pName.length(); i++)
        {
            char c = pName.charAt(i);
            if (c == '_' && i + 2 < pName.length() && pName.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}"))
            {
                bytes.put((byte)Integer.parseInt(pName.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
            {
                bytes.put((byte)c);
            }
        }
        String name = new String(bytes.array(), 0, bytes.position(), StandardCharsets.UTF_8);
        return encodeName(name).equalsIgnoreCase(pName) ? name : pName;
    }
}
