/*
 * ServerConnection over an NIO ServerSocketChannel: each accept wraps the accepted channel in a
 * ChannelConnection, and port and address come from the channel's ServerSocket.
 */
package solrafen.frameworks.net.connect;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ServerSocketChannel;

public class ServerChannelConnection implements ServerConnection
{
    private final ServerSocketChannel mServer;


    public ServerChannelConnection(ServerSocketChannel pServer)
    {
        mServer = pServer;
    }


    @Override
    public Connection accept() throws IOException
    {
        // In blocking mode this waits for a client; a non-blocking channel with no pending client
        // returns null, which ChannelConnection rejects.
        return new ChannelConnection(mServer.accept());
    }

    @Override
    public void close() throws IOException
    {
        mServer.close();
    }

    @Override
    public int getServerPort()
    {
        // Reports -1 while the channel is not bound.
        return mServer.socket().getLocalPort();
    }

    @Override
    public InetAddress getInetAddress()
    {
        return mServer.socket().getInetAddress();
    }
}
