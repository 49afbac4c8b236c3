/*
 * Creates listening endpoints. Default wraps the ServerSocket from createServer in a
 * ServerSocketConnection, and TcpServerConnector binds either a ServerSocket or a
 * ServerSocketChannel to a fixed interface name and port, applying the receive buffer size from
 * Connection.Defaults before binding and closing the socket if binding fails.
 */
package solrafen.frameworks.net.connect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ServerConnector
{
    public ServerSocket createServer() throws IOException;

    public ServerSocketChannel createServerChannel() throws IOException;

    public ServerConnection createServerConnection() throws IOException;



    public abstract class Default implements ServerConnector
    {
        @Override
        public ServerConnection createServerConnection() throws IOException
        {
            // Connections accepted through this path are SocketConnections; createServerChannel
            // plays no part in it.
            return new ServerSocketConnection(createServer());
        }
    }



    public class TcpServerConnector extends Default
    {
        private final static Logger sLog = LoggerFactory.getLogger(TcpServerConnector.class);


        private final String mNic;
        private final int mPort;


        public TcpServerConnector(String pNic, int pPort)
        {
            // A null or blank interface becomes "localhost"; other names are trimmed before use.
            if (pNic == null || pNic.trim().length() == 0) pNic = "localhost";
            mNic = pNic.trim();
            mPort = pPort;
        }



        @Override
        public ServerSocket createServer() throws IOException
        {
            ServerSocket result = new ServerSocket();
            // Address reuse and receive buffer size are set before bind, because a server socket's
            // receive buffer above 64 KB only affects accepted sockets when set before binding.
            result.setReuseAddress(true);
            // Setting the property named by DISABLE_RCV_BUFFER_SETTING_PROP skips this step,
            // leaving the platform's default size.
            if (!Connection.Defaults.getDefaults().getServerDisableRcvBufferSetting())
            {
                result.setReceiveBufferSize(Connection.Defaults.getDefaults().getReceiveBufferSize());
            }
            try
            {
                // Resolves the interface name to an address and binds with a backlog of 50 pending
                // connections.
                result.bind(new InetSocketAddress(InetAddress.getByName(mNic), mPort), 50);
            }
            catch (IOException | RuntimeException e)
            {
                result.close(); // not bound: nothing else would close it
                throw e;
            }
            // Logs the size the platform actually granted, which may differ from the one
            // requested.
            sLog.debug("Created server socket for " + mNic + ":" + mPort + ", receive buffer size set to: " + result.getReceiveBufferSize());
            return result;
        }


        @Override
        public ServerSocketChannel createServerChannel() throws IOException
        {
            ServerSocketChannel result = ServerSocketChannel.open();
            // Unlike createServer, the channel path applies the buffer size without consulting the
            // disable flag.
            result.socket().setReceiveBufferSize(Connection.Defaults.getDefaults().getReceiveBufferSize());
            try
            {
                // Binds with the default backlog; a name that cannot be resolved gives an
                // unresolved InetSocketAddress, and bind then fails.
                result.socket().bind(new InetSocketAddress(mNic, mPort));
            }
            catch (IOException | RuntimeException e)
            {
                result.close(); // not bound: nothing else would close it
                throw e;
            }
            return result;
        }


        @Override
        public String toString()
        {
            return "TcpServerConnector, nic: " + mNic + ", port: " + mPort;
        }
    }
}
