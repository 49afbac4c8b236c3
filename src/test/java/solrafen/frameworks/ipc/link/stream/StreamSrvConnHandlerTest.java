/*
 * Runs stream links and StreamSrvConnHandler over loopback TCP sockets, using a String codec built
 * on writeUTF and readUTF. It checks that one dispatcher shared by two connection handlers keeps
 * serving after one connection closes. It also checks that SocketConnection.write drains a heap
 * buffer from its position. Finally, it checks that overlapping timed receives on one link both
 * return null and leave the socket timeout at 0, and that receive on a closed link returns null.
 */
package solrafen.frameworks.ipc.link.stream;

import static org.junit.jupiter.api.Assertions.*;

import solrafen.frameworks.ipc.link.Dispatcher;
import solrafen.frameworks.net.connect.ClientConnector;
import solrafen.frameworks.net.connect.SocketConnection;
import solrafen.frameworks.net.link.stream.MsgDecoder;
import solrafen.frameworks.net.link.stream.MsgEncoder;
import solrafen.frameworks.net.link.stream.StreamBasedLink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

/** Stream links and the connection handlers over them, on loopback sockets. */
class StreamSrvConnHandlerTest
{
    /**
     * Each message is a two-byte length followed by modified UTF-8, so the decoder reads exactly
     * one message per call.
     */
    private static final MsgEncoder<String> ENCODER = (pOut, pMsg) -> new DataOutputStream(pOut).writeUTF(pMsg);
    private static final MsgDecoder<String> DECODER = pIn -> new DataInputStream(pIn).readUTF();

    private static StreamBasedLinkedClient<String> client(ServerSocket pServer) throws IOException
    {
        return new StreamBasedLinkedClient<>(new ClientConnector.TcpClientConnector("localhost", pServer.getLocalPort()),
            ENCODER, DECODER);
    }

    @Test
    void sharedDispatcherOutlivesAClosedConnection() throws Exception
    {
        // Echoes each message but throws once destroyed, so a destroy triggered by the first
        // connection closing would make the second echo fail.
        Dispatcher<String> echo = new Dispatcher<String>()
        {
            private volatile boolean mDestroyed;

            public String dispatch(String pMsg)
            {
                if (mDestroyed)
                {
                    throw new IllegalStateException("destroyed");
                }
                return pMsg;
            }

            public boolean isFinished(String pMsg)
            {
                return false;
            }

            public void destroy()
            {
                mDestroyed = true;
            }
        };
        StreamSrvConnHandler.StreamSrvConfig<String> config = new StreamSrvConnHandler.StreamSrvConfig<>(ENCODER, DECODER, echo);
        try (ServerSocket server = new ServerSocket(0))
        {
            StreamBasedLinkedClient<String> first = client(server);
            // A client's connect completes through the server backlog before accept, so both
            // clients can connect before their handlers run.
            Thread firstHandler = new Thread(new StreamSrvConnHandler<>(new SocketConnection(server.accept()), config));
            StreamBasedLinkedClient<String> second = client(server);
            new Thread(new StreamSrvConnHandler<>(new SocketConnection(server.accept()), config)).start();
            firstHandler.start();
            first.send("a");
            assertEquals("a", first.receive(5000));
            first.close();
            // Closing the client ends the first handler's thread within the join timeout.
            firstHandler.join(5000);
            assertFalse(firstHandler.isAlive());
            // This is still echoed, so the shared dispatcher was not destroyed when the first
            // connection ended.
            second.send("b");
            assertEquals("b", second.receive(5000));
            second.close();
        }
    }

    @Test
    void heapBufferWriteIsConsumed() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0); Socket socket = new Socket("localhost", server.getLocalPort());
             Socket peer = server.accept())
        {
            SocketConnection connection = new SocketConnection(socket);
            connection.setupConnection();
            // The wrapped buffer has position 1 and limit 4, so only "abc" is written and the
            // leading "x" is skipped.
            ByteBuffer data = ByteBuffer.wrap("xabc".getBytes(), 1, 3);
            assertEquals(3, connection.write(data));
            assertFalse(data.hasRemaining());
            assertArrayEquals("abc".getBytes(), peer.getInputStream().readNBytes(3));
        }
    }

    @Test
    void receiveTimeoutsKeepTheSocketsOwnAndAClosedLinkGivesNull() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0); Socket peer = new Socket("localhost", server.getLocalPort()))
        {
            SocketConnection connection = new SocketConnection(server.accept());
            StreamBasedLink<String> link = new StreamBasedLink<>(connection, ENCODER, DECODER);
            FutureTask<String> first = new FutureTask<>(() -> link.receive(1000));
            new Thread(first).start();
            Thread.sleep(300); // the first receive holds the read lock, with its timeout set
            // While the first receive is still waiting, this one gets nothing within 100 ms and
            // returns null instead of throwing.
            assertNull(link.receive(100));
            assertNull(first.get());
            // After both timed receives, the socket timeout is back to 0, which means no timeout.
            assertEquals(0, connection.socket().getSoTimeout());
            link.close();
            assertNull(link.receive(100));
        }
    }
}
