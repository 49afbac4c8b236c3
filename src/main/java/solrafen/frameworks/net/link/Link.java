/*
 * Contract for a typed message link that sends, receives with an optional timeout, and closes.
 */
package solrafen.frameworks.net.link;

import java.io.IOException;

public interface Link<T>
{
    boolean isConnected();

    void close();
    void send(T pMsg) throws IOException;
    T receive() throws IOException;
    T receive(Integer pTimeout) throws IOException;
}
