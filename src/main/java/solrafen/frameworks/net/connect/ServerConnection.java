/*
 * Listening endpoint that yields one Connection per accepted client and reports where it listens.
 */
package solrafen.frameworks.net.connect;

import java.io.IOException;
import java.net.InetAddress;

public interface ServerConnection
{
    public Connection accept() throws IOException;

    public int getServerPort();

    public InetAddress getInetAddress();

    public void close() throws IOException;
}
