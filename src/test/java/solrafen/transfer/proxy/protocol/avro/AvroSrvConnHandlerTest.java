/*
 * Starts one TrapDaemon on a free port for the whole class and drives it over TCP with a
 * StreamBasedLinkedClient that uses AvroTrapCodec in both directions. Each test opens a session of
 * one kind with open. Then call sends a request and waits up to TIMEOUT ms for one reply whose
 * body has the expected type. Upload, download and browse sessions are checked for how they answer
 * an unknown scheme and an unparsable URI. The last test points the s3 storage at the S3Proxy
 * extension through S3ObjectStore.ENDPOINT_PROP and lists a bucket in batch.
 */
package solrafen.transfer.proxy.protocol.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.frameworks.ipc.link.stream.StreamBasedLinkedClient;
import solrafen.frameworks.net.connect.ClientConnector;
import solrafen.transfer.proxy.TrapDaemon;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.storage.S3ObjectStore;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Talks to a real TrapDaemon over a socket. Requests on an unknown scheme or a malformed URI come
 * back as the handlers' failure callbacks; the s3: storage is an in-process S3Proxy.
 */
class AvroSrvConnHandlerTest {

    /**
     * The proxy keeps its blobs in a transient store and accepts the trap/secret pair that the s3
     * URI in the last test carries.
     */
    @RegisterExtension
    static final S3ProxyExtension sProxy = S3ProxyExtension.builder().withBlobStoreProvider("transient")
            .withCredentials("trap", "secret").build();

    /**
     * This URI parses, but no storage answers its scheme.
     */
    private static final String UNKNOWN = "foo://x/y";
    /**
     * The space makes this URI unparsable, so the failure is INVALID_URI_SYNTAX rather than an
     * unknown scheme.
     */
    private static final String MALFORMED = "foo://x/bad uri";
    private static final int TIMEOUT = 10000;

    private static TrapDaemon sDaemon;
    private static int sPort;

    @BeforeAll
    static void startDaemon() throws IOException {
        // A free port is chosen and released before the daemon binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            sPort = s.getLocalPort();
        }
        sDaemon = new TrapDaemon("localhost", sPort);
        sDaemon.start();
    }

    @AfterAll
    static void stopDaemon() {
        // sDaemon is null if construction threw in startDaemon.
        if (sDaemon != null) {
            sDaemon.destroy();
        }
    }

    /**
     * OpenSession must be the first message on the link; every later request sent on it belongs to
     * that session. Its arguments are the kind, a random UUID and 1024 * 1024.
     */
    private static StreamBasedLinkedClient<TrapMessage> open(SessionKind pKind) throws IOException {
        AvroTrapCodec codec = new AvroTrapCodec();
        StreamBasedLinkedClient<TrapMessage> result = new StreamBasedLinkedClient<>(
                new ClientConnector.TcpClientConnector("localhost", sPort), codec, codec);
        result.send(new TrapMessage(new OpenSession(pKind, UUID.randomUUID().toString(), 1024L * 1024)));
        return result;
    }

    private static <M> M call(StreamBasedLinkedClient<TrapMessage> pClient, Object pRequest, Class<M> pReply)
            throws IOException {
        pClient.send(new TrapMessage(pRequest));
        // receive returns null on timeout, which fails the test with the request named;
        // assertInstanceOf returns the body cast to the reply type.
        TrapMessage reply = pClient.receive(TIMEOUT);
        assertNotNull(reply, "no reply to " + pRequest);
        return assertInstanceOf(pReply, reply.getBody());
    }

    @Test
    void uploadSession() throws IOException {
        StreamBasedLinkedClient<TrapMessage> c = open(SessionKind.UPLOAD);
        try {
            // A failed start comes back as FailTransfer carrying the request's transfer id; for
            // the unknown scheme only the id is checked.
            FailTransfer f = call(c, new StartUpload("u1", UNKNOWN, 10L, false, null, null, null), FailTransfer.class);
            assertEquals("u1", f.getTransferId());
            f = call(c, new StartUpload("u2", MALFORMED, 10L, false, null, null, null), FailTransfer.class);
            assertEquals("u2", f.getTransferId());
            assertEquals(TrapError.INVALID_URI_SYNTAX.name(), f.getError());
            // Disconnect ends the session: the server closes the link.
            c.send(new TrapMessage(new Disconnect()));
            // null from receive shows that the server closed the link after Disconnect.
            assertNull(c.receive(TIMEOUT));
        } finally {
            c.close();
        }
    }

    @Test
    void downloadSession() throws IOException {
        StreamBasedLinkedClient<TrapMessage> c = open(SessionKind.DOWNLOAD);
        try {
            FailTransfer f = call(c, new StartDownload("d1", UNKNOWN, 10L), FailTransfer.class);
            assertEquals("d1", f.getTransferId());
            f = call(c, new StartDownload("d2", MALFORMED, 10L), FailTransfer.class);
            assertEquals("d2", f.getTransferId());
            assertEquals(TrapError.INVALID_URI_SYNTAX.name(), f.getError());
        } finally {
            c.close();
        }
    }

    @Test
    void browseSession() throws IOException {
        StreamBasedLinkedClient<TrapMessage> c = open(SessionKind.BROWSE);
        try {
            BrowseReply r = call(c, new RemoteStat("b1", UNKNOWN, false), BrowseReply.class);
            assertEquals("b1", r.getSession());
            // Any code except BROWSE_OK is accepted for the unknown scheme.
            assertNotEquals("BROWSE_OK", r.getCode());
            r = call(c, new RemoteLs("b2", MALFORMED, null), BrowseReply.class);
            assertEquals("b2", r.getSession());
            // A browse request reports the parse failure in its message text, not as a distinct
            // code.
            assertTrue(r.getMessage().startsWith("Could not parse URI"), r.getMessage());
        } finally {
            c.close();
        }
    }

    @Test
    void lsBatchFirstPageAndMissingPath() throws IOException {
        // The endpoint property must be set before the first s3 request opens a store; finally
        // clears it.
        System.setProperty(S3ObjectStore.ENDPOINT_PROP, sProxy.getUri().toString());
        try (S3Client s3 = S3Client.builder().endpointOverride(sProxy.getUri()).forcePathStyle(true)
                .region(Region.US_EAST_1).credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create("trap", "secret"))).build()) {
            // The bucket is created directly through the AWS SDK, with path-style addressing
            // against the proxy's single endpoint.
            s3.createBucket(b -> b.bucket("bkt"));
        }
        String dir = "s3://trap:secret@bkt/dir";
        StreamBasedLinkedClient<TrapMessage> c = open(SessionKind.BROWSE);
        try {
            // Writing the 3-byte dir/sub/b.txt makes dir and sub exist only as key prefixes.
            assertEquals("BROWSE_OK", call(c, new RemoteCreate("c", dir + "/sub/b.txt", ByteBuffer.wrap(new byte[3]),
                                                               null), BrowseReply.class).getCode());
            LsBatchResponse r = call(c, new RemoteLsBatch("l", dir, null, false, false), LsBatchResponse.class);
            assertEquals("l", r.getSession());
            // A null marker means the listing fits in this one batch.
            assertNull(r.getMarker());
            // The listed directory itself comes first as "dir", followed by its single child
            // "sub".
            assertEquals(List.of("dir", "sub"), r.getFiles().stream().map(Stat::getName).toList());
            // A missing path is answered with a BrowseReply error code instead of an
            // LsBatchResponse.
            BrowseReply e = call(c, new RemoteLsBatch("m", dir + "/none", null, false, false), BrowseReply.class);
            assertEquals("NO_SUCH_FILE_OR_DIRECTORY", e.getCode());
        } finally {
            c.close();
            System.clearProperty(S3ObjectStore.ENDPOINT_PROP);
        }
    }
}
