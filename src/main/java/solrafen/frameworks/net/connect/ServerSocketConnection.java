/*
 * ServerConnection over a blocking ServerSocket; every accepted socket becomes a SocketConnection,
 * whose setupConnection must run before it can read or write.
 */
package solrafen.frameworks.net.connect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class ServerSocketConnection implements ServerConnection
{
    private final ServerSocket mServerSocket;


    public ServerSocketConnection(ServerSocket pServerSocket)
    {
        mServerSocket = pServerSocket;
    }



    @Override
    public Connection accept() throws IOException
    {
        // Blocks until a client connects or the socket's timeout expires.
        return new SocketConnection(mServerSocket.accept());
    }

    @Override
    public void close() throws IOException
    {
        mServerSocket.close();
    }

    @Override
    public int getServerPort()
    {
        // Reports -1 while unbound.
        return mServerSocket.getLocalPort();
    }

    @Override
    public InetAddress getInetAddress()
    {
        return mServerSocket.getInetAddress();
    }
}
