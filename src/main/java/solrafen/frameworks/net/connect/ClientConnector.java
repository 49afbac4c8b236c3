/*
 * Opens client-side connections. Default turns whatever socket createSocket yields into a
 * SocketConnection, and TcpClientConnector supplies that socket, or an NIO channel, connected to a
 * fixed host and port.
 */
package solrafen.frameworks.net.connect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public interface ClientConnector
{
    public Socket createSocket() throws IOException;

    public SocketChannel createSocketChannel() throws IOException;

    public Connection createClientConnection() throws IOException;



    public abstract class Default implements ClientConnector
    {
        @Override
        public Connection createClientConnection() throws IOException
        {
            // The returned SocketConnection has not run setupConnection yet, so its streams do not
            // exist until that call.
            return new SocketConnection(createSocket());
        }
    }




    public class TcpClientConnector extends Default
    {
        private final String mHost;
        private final int mPort;


        public TcpClientConnector(String pHost, int pPort)
        {
            // A null or blank host becomes "localhost"; other hosts are trimmed before use.
            if (pHost == null || pHost.trim().length() == 0) pHost = "localhost";
            mHost = pHost.trim();
            mPort = pPort;
        }



        @Override
        public Socket createSocket() throws IOException
        {
            // This constructor resolves the host and connects before returning, blocking until
            // connected or failed.
            return new Socket(mHost, mPort);
        }

        @Override
        public SocketChannel createSocketChannel() throws IOException
        {
            return SocketChannel.open(new InetSocketAddress(mHost, mPort));
        }
    }
}
