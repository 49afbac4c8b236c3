/*
 * Describes one object storage account as the proxy sessions use it. A Factory opens one per uri,
 * checkAccess tests it, and the other calls read, write, list, copy and remove objects by
 * container and key. Large writes use a multipart upload whose id ties the calls together:
 * startUpload, or findUpload to resume, then uploadPart for parts numbered from 1, listParts to
 * see what is stored, and completeUpload or abortUpload to end it. Part sizes and counts must stay
 * within the three limit getters. Errors are IOExceptions, with Failure marking the kinds a caller
 * must tell apart.
 */
package solrafen.transfer.proxy.storage;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * One account of an object storage, as the proxy sessions see it. Containers are buckets or blob
 * containers; keys are object names without a leading slash, '/' separating their levels.
 * Failures are IOExceptions; an ObjectStore.Failure tells a refused login or a missing object.
 */
public interface ObjectStore extends Closeable
{
    /**
     * Opens the account that a uri names, e.g. s3://KEY:SECRET@bucket/path.
     */
    interface Factory
    {
        ObjectStore open(URI pUri) throws IOException;
    }

    /**
     * Fails when the account's credentials are refused or the container can't be reached.
     */
    void checkAccess(String pContainer) throws IOException;

    /**
     * @return the object, or null when none has that key.
     */
    StoredObject stat(String pContainer, String pKey) throws IOException;

    /**
     * One page of the objects whose keys start with the prefix, in key order. When not recursive,
     * keys with a '/' after the prefix are folded into one directory entry per next level.
     *
     * @param pMarker the page's start, from Page.getNextMarker(), or null for the first page.
     */
    Page list(String pContainer, String pPrefix, boolean pRecursive, String pMarker, int pMaxKeys) throws IOException;

    /**
     * Stores the buffer's remaining bytes under the key, with the given user metadata.
     */
    void put(String pContainer, String pKey, ByteBuffer pData, Map<String, String> pMetadata) throws IOException;

    /**
     * Reads from the offset until the target is full or the object ends.
     *
     * @return the number of bytes read.
     */
    int read(String pContainer, String pKey, long pOffset, ByteBuffer pTarget) throws IOException;

    void delete(String pContainer, String pKey) throws IOException;

    /**
     * Copies an object with its metadata.
     */
    void copy(String pSrcContainer, String pSrcKey, String pDstContainer, String pDstKey) throws IOException;

    /**
     * @return the id of an unfinished upload to that key, or null.
     */
    String findUpload(String pContainer, String pKey) throws IOException;

    /**
     * The returned upload id must be passed to every later part, list, complete and abort call for
     * this key.
     */
    String startUpload(String pContainer, String pKey, Map<String, String> pMetadata) throws IOException;

    /**
     * @param pPartNumber from 1.
     */
    void uploadPart(String pContainer, String pKey, String pUploadId, int pPartNumber, ByteBuffer pData)
        throws IOException;

    /**
     * @return the size of each stored part, by part number.
     */
    SortedMap<Integer, Long> listParts(String pContainer, String pKey, String pUploadId) throws IOException;

    /**
     * Makes the object of the parts 1 to pPartCount, with the metadata.
     */
    void completeUpload(String pContainer, String pKey, String pUploadId, int pPartCount, Map<String, String> pMetadata)
        throws IOException;

    /**
     * S3ObjectStore treats an upload that is already gone as aborted and does not fail.
     */
    void abortUpload(String pContainer, String pKey, String pUploadId) throws IOException;

    /**
     * The smallest part size the store accepts; S3ObjectStore returns 5L << 20, which is 5 MiB.
     */
    long getMinPartSize();

    /**
     * The largest part size; 5L << 30, 5 GiB, for S3ObjectStore.
     */
    long getMaxPartSize();

    /**
     * The most parts one upload may have, and so the highest part number; 10000 for S3ObjectStore.
     */
    int getMaxParts();

    /**
     * An object, or a directory level folded by a listing.
     */
    class StoredObject
    {
        /**
         * The full key, or for a folded directory the prefix up to and including its trailing '/'.
         */
        private final String mKey;
        /**
         * True only for the folded levels of a non-recursive listing, never for a stat result.
         */
        private final boolean mDirectory;
        /**
         * Zero for directory entries.
         */
        private final long mSize;
        /**
         * Milliseconds since the epoch; S3ObjectStore gives 0 when the service returns no time,
         * and for directories.
         */
        private final long mLastModified;
        /**
         * S3ObjectStore fills this from a HEAD request in stat and gives an empty map for listed
         * entries.
         */
        private final Map<String, String> mMetadata;

        public StoredObject(String pKey, boolean pDirectory, long pSize, long pLastModified,
                            Map<String, String> pMetadata)
        {
            mKey = pKey;
            mDirectory = pDirectory;
            mSize = pSize;
            mLastModified = pLastModified;
            mMetadata = pMetadata;
        }

        public String getKey()
        {
            return mKey;
        }

        public boolean isDirectory()
        {
            return mDirectory;
        }

        public long getSize()
        {
            return mSize;
        }

        public long getLastModified()
        {
            return mLastModified;
        }

        /**
         * @return the user metadata; may be empty for listed objects.
         */
        public Map<String, String> getMetadata()
        {
            return mMetadata;
        }
    }

    /**
     * A page of a listing.
     */
    class Page
    {
        private final List<StoredObject> mObjects;
        /**
         * Opaque to callers: it goes back unchanged as pMarker to fetch the next page.
         */
        private final String mNextMarker;

        public Page(List<StoredObject> pObjects, String pNextMarker)
        {
            mObjects = pObjects;
            mNextMarker = pNextMarker;
        }

        public List<StoredObject> getObjects()
        {
            return mObjects;
        }

        /**
         * @return null on the last page.
         */
        public String getNextMarker()
        {
            return mNextMarker;
        }
    }

    /**
     * A failure the client must hear about by its kind.
     */
    class Failure extends IOException
    {
        private static final long serialVersionUID = 1L;

        /**
         * AUTHENTICATION makes ObjectStorage.createSession refuse the login, while NOT_FOUND there
         * lets the session open; S3ObjectStore raises NOT_FOUND for 404 answers.
         */
        public enum Kind { AUTHENTICATION, NOT_FOUND }

        private final Kind mKind;

        public Failure(Kind pKind, String pMessage, Throwable pCause)
        {
            super(pMessage, pCause);
            mKind = pKind;
        }

        public Kind getKind()
        {
            return mKind;
        }
    }
}
