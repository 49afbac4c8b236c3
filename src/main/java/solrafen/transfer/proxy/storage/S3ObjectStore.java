/*
 * Implements ObjectStore over one S3Client, which the constructor builds from the uri's
 * credentials and two system properties, and which close releases. Every service call runs through
 * call, which turns SDK exceptions into IOExceptions by fail and marks refused logins and 404
 * answers as Failure kinds. Several methods first catch S3Exception to turn a known status into a
 * plain result, such as null from stat or 0 from read. A listing merges objects and folded
 * prefixes into one sorted page. Multipart completion gathers part ETags from the service, then
 * may rewrite the metadata with a copy onto the object itself.
 */
package solrafen.transfer.proxy.storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.apache5.Apache5HttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.ListPartsRequest;
import software.amazon.awssdk.services.s3.model.ListPartsResponse;
import software.amazon.awssdk.services.s3.model.MetadataDirective;
import software.amazon.awssdk.services.s3.model.MultipartUpload;
import software.amazon.awssdk.services.s3.model.Part;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * The s3: storage: an account of Amazon S3, or of another S3 server, through the AWS SDK for Java
 * 2. Uri: s3://ACCESS_KEY:SECRET@bucket/path, the user info percent-encoded; without user info the
 * SDK's default credentials apply. The system property {@value #ENDPOINT_PROP} points it at another
 * server, with path-style access; {@value #REGION_PROP} sets the region (default us-east-1).
 */
public class S3ObjectStore implements ObjectStore
{
    /**
     * An empty value counts as unset: the client then talks to AWS itself.
     */
    public static final String ENDPOINT_PROP = "solrafen.trap.s3.endpoint";
    public static final String REGION_PROP = "solrafen.trap.s3.region";

    private final S3Client mClient;
    private final String mDescription;

    public S3ObjectStore(URI pUri) throws IOException
    {
        String endpoint = System.getProperty(ENDPOINT_PROP);
        // Region.of takes the name as given; when the property is unset the region is us-east-1.
        Region region = Region.of(System.getProperty(REGION_PROP, "us-east-1"));
        String info = pUri.getRawUserInfo();
        // Only the first colon splits the user info, so the secret may itself contain colons.
        int colon = info == null ? -1 : info.indexOf(':');
        // With a key but no colon the secret is the empty string; each half is percent-decoded
        // separately by decode.
        AwsCredentialsProvider credentials = info == null ? DefaultCredentialsProvider.builder().build()
            : StaticCredentialsProvider.create(AwsBasicCredentials.create(decode(colon < 0 ? info
                : info.substring(0, colon)), colon < 0 ? "" : decode(info.substring(colon + 1))));
        S3ClientBuilder builder = S3Client.builder().region(region).credentialsProvider(credentials)
            .httpClientBuilder(Apache5HttpClient.builder());
        if (endpoint != null && !endpoint.isEmpty())
        {
            // With a custom endpoint the bucket goes in the path rather than the host name, and
            // checksums are only computed and checked when an operation requires them.
            builder.endpointOverride(URI.create(endpoint)).forcePathStyle(true)
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);
        }
        else
        {
            // On AWS a bucket in a region other than the configured one can still be reached.
            builder.crossRegionAccessEnabled(true);
        }
        try
        {
            mClient = builder.build();
        }
        catch (RuntimeException e)
        {
            // Wrapping as IOException lets createSession report it as SESSION_INIT_FAILURE.
            throw new IOException("Cannot open S3 client: " + e.getMessage(), e);
        }
        // For example "S3 [AWS, us-east-1, KEY]"; only the key before the colon goes in, never the
        // secret.
        mDescription = "S3 [" + (endpoint == null || endpoint.isEmpty() ? "AWS" : endpoint) + ", " + region
            + (info == null ? "" : ", " + (colon < 0 ? info : info.substring(0, colon))) + "]";
    }

    /**
     * Percent-decoding: a '+' stays a '+', as secrets hold some.
     */
    static String decode(String pText)
    {
        // URLDecoder would turn '+' into a space, so it is escaped first: a+b%2Fc decodes to
        // a+b/c, not a b/c.
        return URLDecoder.decode(pText.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** A call to the service, its errors mapped to IOExceptions. */
    private interface Call<T>
    {
        T run() throws IOException;
    }

    /**
     * Only SdkException is mapped here; IOExceptions thrown inside the call, Failures included,
     * pass through unchanged.
     */
    private static <T> T call(String pWhat, Call<T> pCall) throws IOException
    {
        try
        {
            return pCall.run();
        }
        catch (SdkException e)
        {
            throw fail(pWhat, e);
        }
    }

    private static IOException fail(String pWhat, SdkException pError)
    {
        // Only service errors carry a status and error code; client-side SdkExceptions become
        // plain IOExceptions.
        if (pError instanceof S3Exception)
        {
            S3Exception e = (S3Exception)pError;
            // The error details can be absent, so the code is read only when they exist.
            String code = e.awsErrorDetails() == null ? null : e.awsErrorDetails().errorCode();
            // A 401, or either error code, means the credentials were refused; a 403 with another
            // code stays a plain IOException.
            if (e.statusCode() == 401 || "InvalidAccessKeyId".equals(code) || "SignatureDoesNotMatch".equals(code))
            {
                return new Failure(Failure.Kind.AUTHENTICATION, pWhat + ": " + e.getMessage(), e);
            }
            if (e.statusCode() == 404)
            {
                return new Failure(Failure.Kind.NOT_FOUND, pWhat + ": " + e.getMessage(), e);
            }
        }
        return new IOException(pWhat + ": " + pError.getMessage(), pError);
    }

    private static long toMillis(Instant pTime)
    {
        // A missing time becomes 0.
        return pTime == null ? 0 : pTime.toEpochMilli();
    }

    @Override
    public void checkAccess(String pContainer) throws IOException
    {
        call("Access to " + pContainer, () -> {
            try
            {
                // With no container, listing the buckets tests the credentials alone; otherwise a
                // HEAD on the bucket tests both login and bucket.
                return pContainer == null ? mClient.listBuckets() : mClient.headBucket(b -> b.bucket(pContainer));
            }
            catch (S3Exception e)
            {
                // a HEAD answer has no error code
                if (e.statusCode() == 403)
                {
                    // Since the HEAD answer gives fail nothing to match, a 403 is marked as a
                    // refused login here; this prints the description, never the secret.
                    throw new Failure(Failure.Kind.AUTHENTICATION, "Access refused to " + pContainer + " for " + this,
                        e);
                }
                // Other statuses go on to fail, so a missing bucket becomes NOT_FOUND, which
                // createSession lets through.
                throw e;
            }
        });
    }

    @Override
    public StoredObject stat(String pContainer, String pKey) throws IOException
    {
        return call("Stat " + pKey, () -> {
            try
            {
                HeadObjectResponse r = mClient.headObject(b -> b.bucket(pContainer).key(pKey));
                // A HEAD answer carries the user metadata, unlike a listing entry.
                return new StoredObject(pKey, false, r.contentLength(), toMillis(r.lastModified()), r.metadata());
            }
            catch (S3Exception e)
            {
                // A missing key is a normal answer, so 404 gives null instead of a NOT_FOUND
                // failure.
                if (e.statusCode() == 404)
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
        return call("List " + pPrefix, () -> {
            // A null delimiter disables folding for a recursive listing; a null continuation token
            // asks for the first page.
            ListObjectsV2Response r = mClient.listObjectsV2(ListObjectsV2Request.builder().bucket(pContainer)
                .prefix(pPrefix).maxKeys(pMaxKeys).delimiter(pRecursive ? null : "/").continuationToken(pMarker).build());
            List<StoredObject> objects = new ArrayList<StoredObject>();
            for (S3Object o : r.contents())
            {
                // Listings carry no user metadata, so each entry gets an empty map; stat is needed
                // to read it.
                objects.add(new StoredObject(o.key(), false, o.size(), toMillis(o.lastModified()),
                    Collections.<String, String>emptyMap()));
            }
            for (CommonPrefix p : r.commonPrefixes())
            {
                // Folded levels have no size or time of their own.
                objects.add(new StoredObject(p.prefix(), true, 0, 0, Collections.<String, String>emptyMap()));
            }
            // S3 returns objects and common prefixes as two lists; sorting merges them into one
            // key order, e.g. a.txt, b/, c.txt.
            objects.sort((a, b) -> a.getKey().compareTo(b.getKey()));
            // The token is passed on only for a truncated answer, so null marks the last page.
            return new Page(objects, Boolean.TRUE.equals(r.isTruncated()) ? r.nextContinuationToken() : null);
        });
    }

    @Override
    public void put(String pContainer, String pKey, ByteBuffer pData, Map<String, String> pMetadata) throws IOException
    {
        call("Put " + pKey, () -> mClient.putObject(b -> b.bucket(pContainer).key(pKey).metadata(pMetadata),
            RequestBody.fromRemainingByteBuffer(pData)));
    }

    /**
     * Fills the target from its position; past the end of the object nothing is read.
     */
    @Override
    public int read(String pContainer, String pKey, long pOffset, ByteBuffer pTarget) throws IOException
    {
        // The size is read before the lambda, which needs a fixed value to build the range from.
        int wanted = pTarget.remaining();
        // Returns before any request because an empty range would end below its start: offset 10
        // with 0 wanted would give bytes=10-9.
        if (wanted == 0)
        {
            return 0;
        }
        return call("Read " + pKey, () -> {
            // The range end is inclusive: offset 100 with 10 bytes of room asks for bytes=100-109.
            try (InputStream in = mClient.getObject(b -> b.bucket(pContainer).key(pKey)
                .range("bytes=" + pOffset + "-" + (pOffset + wanted - 1))))
            {
                // The chunk is at most 64 KiB, and smaller for small reads.
                byte[] chunk = new byte[Math.min(wanted, 64 * 1024)];
                int total = 0;
                // Never reads more than the target has room for, and stops early at end of stream,
                // so a short object yields fewer bytes than wanted.
                for (int n; pTarget.hasRemaining() && (n = in.read(chunk, 0, Math.min(chunk.length, pTarget.remaining()))) >= 0; )
                {
                    pTarget.put(chunk, 0, n);
                    total += n;
                }
                return total;
            }
            catch (S3Exception e)
            {
                // 416 means the range starts past the object's end, so such a read returns 0
                // bytes.
                if (e.statusCode() == 416)
                {
                    return 0;
                }
                throw e;
            }
        });
    }

    @Override
    public void delete(String pContainer, String pKey) throws IOException
    {
        call("Delete " + pKey, () -> mClient.deleteObject(b -> b.bucket(pContainer).key(pKey)));
    }

    @Override
    public void copy(String pSrcContainer, String pSrcKey, String pDstContainer, String pDstKey) throws IOException
    {
        // No metadata directive is set, so the service's default carries the source's metadata
        // over to the copy.
        call("Copy " + pSrcKey, () -> mClient.copyObject(b -> b.sourceBucket(pSrcContainer).sourceKey(pSrcKey)
            .destinationBucket(pDstContainer).destinationKey(pDstKey)));
    }

    @Override
    public String findUpload(String pContainer, String pKey) throws IOException
    {
        return call("Find upload " + pKey, () -> {
            MultipartUpload last = null;
            // The prefix narrows the listing; the key check below then drops other keys that
            // merely start with pKey.
            for (MultipartUpload u : mClient.listMultipartUploads(b -> b.bucket(pContainer).prefix(pKey)).uploads())
            {
                // Keeps the most recently initiated upload; when either time is missing, the one
                // listed later wins.
                if (pKey.equals(u.key()) && (last == null || u.initiated() == null || last.initiated() == null
                    || !u.initiated().isBefore(last.initiated())))
                {
                    last = u;
                }
            }
            return last == null ? null : last.uploadId();
        });
    }

    @Override
    public String startUpload(String pContainer, String pKey, Map<String, String> pMetadata) throws IOException
    {
        return call("Start upload " + pKey, () -> mClient.createMultipartUpload(b -> b.bucket(pContainer).key(pKey)
            .metadata(pMetadata)).uploadId());
    }

    @Override
    public void uploadPart(String pContainer, String pKey, String pUploadId, int pPartNumber, ByteBuffer pData)
        throws IOException
    {
        // The content length is the buffer's remaining bytes, the same bytes the request body
        // sends.
        call("Upload part " + pPartNumber + " of " + pKey, () -> mClient.uploadPart(b -> b.bucket(pContainer)
            .key(pKey).uploadId(pUploadId).partNumber(pPartNumber).contentLength((long)pData.remaining()),
            RequestBody.fromRemainingByteBuffer(pData)));
    }

    private List<Part> getParts(String pContainer, String pKey, String pUploadId) throws IOException
    {
        return call("List parts of " + pKey, () -> {
            List<Part> parts = new ArrayList<Part>();
            // A null marker starts the listing at the first part.
            Integer marker = null;
            do
            {
                ListPartsResponse r = mClient.listParts(ListPartsRequest.builder().bucket(pContainer).key(pKey)
                    .uploadId(pUploadId).partNumberMarker(marker).build());
                parts.addAll(r.parts());
                // A marker is kept only while the answer is truncated, which ends the loop on the
                // last page.
                marker = Boolean.TRUE.equals(r.isTruncated()) ? r.nextPartNumberMarker() : null;
            }
            while (marker != null);
            return parts;
        });
    }

    @Override
    public SortedMap<Integer, Long> listParts(String pContainer, String pKey, String pUploadId) throws IOException
    {
        // The TreeMap keeps part numbers in ascending order, as the SortedMap result promises.
        SortedMap<Integer, Long> result = new TreeMap<Integer, Long>();
        for (Part p : getParts(pContainer, pKey, pUploadId))
        {
            result.put(p.partNumber(), p.size());
        }
        return result;
    }

    /**
     * Completes the upload; metadata other than the upload's is then set by a copy in place.
     */
    @Override
    public void completeUpload(String pContainer, String pKey, String pUploadId, int pPartCount,
                               Map<String, String> pMetadata) throws IOException
    {
        // ETags come from the service rather than from uploadPart calls, so an upload found by
        // findUpload can be completed with parts sent before.
        Map<Integer, String> etags = new HashMap<Integer, String>();
        for (Part p : getParts(pContainer, pKey, pUploadId))
        {
            etags.put(p.partNumber(), p.eTag());
        }
        List<CompletedPart> parts = new ArrayList<CompletedPart>();
        // Only parts 1 to pPartCount are named; stored parts beyond that are left out, and a gap
        // fails before completion, e.g. a count of 3 with parts 1 and 3 stored fails on part 2.
        for (int i = 1; i <= pPartCount; i++)
        {
            if (!etags.containsKey(i))
            {
                throw new IOException("Part " + i + " of " + pKey + " missing");
            }
            parts.add(CompletedPart.builder().partNumber(i).eTag(etags.get(i)).build());
        }
        call("Complete upload of " + pKey, () -> {
            mClient.completeMultipartUpload(b -> b.bucket(pContainer).key(pKey).uploadId(pUploadId)
                .multipartUpload(m -> m.parts(parts)));
            // With no metadata to set, the completed object keeps the metadata given to
            // startUpload.
            if (pMetadata == null || pMetadata.isEmpty())
            {
                return null;
            }
            Map<String, String> metadata = new HashMap<String, String>();
            // S3 returns user metadata names in lower case, so lower-casing these lets equal sets
            // compare equal and skips the copy.
            pMetadata.forEach((k, v) -> metadata.put(k.toLowerCase(), v));
            if (!metadata.equals(mClient.headObject(b -> b.bucket(pContainer).key(pKey)).metadata()))
            {
                // A copy onto itself with REPLACE rewrites only the metadata, leaving the
                // completed object's data as it is.
                mClient.copyObject(b -> b.sourceBucket(pContainer).sourceKey(pKey).destinationBucket(pContainer)
                    .destinationKey(pKey).metadata(metadata).metadataDirective(MetadataDirective.REPLACE));
            }
            return null;
        });
    }

    @Override
    public void abortUpload(String pContainer, String pKey, String pUploadId) throws IOException
    {
        call("Abort upload of " + pKey, () -> {
            try
            {
                return mClient.abortMultipartUpload(b -> b.bucket(pContainer).key(pKey).uploadId(pUploadId));
            }
            catch (S3Exception e)
            {
                // A 404 means the upload is already gone, which counts as aborted.
                if (e.statusCode() != 404)
                {
                    throw e;
                }
                return null;
            }
        });
    }

    @Override
    public long getMinPartSize()
    {
        // 5 MiB.
        return 5L << 20;
    }

    @Override
    public long getMaxPartSize()
    {
        // 5 GiB.
        return 5L << 30;
    }

    @Override
    public int getMaxParts()
    {
        return 10000;
    }

    @Override
    public void close()
    {
        // Releases the client together with its HTTP client; the store can't be used afterwards.
        mClient.close();
    }

    @Override
    public String toString()
    {
        // The description from the constructor, which holds no secret, so it can go into messages
        // such as the one in checkAccess.
        return mDescription;
    }
}
