/*
 * Client side of a stream link: the constructor opens a connection from the connector and wraps
 * it, with the encoder and decoder, in a StreamBasedLink, and every send and receive is forwarded
 * to that link. Subclasses can observe outgoing traffic by overriding onMessageSent.
 */
package solrafen.frameworks.ipc.link.stream;

import solrafen.frameworks.net.connect.ClientConnector;
import solrafen.frameworks.net.connect.SocketConnection;
import solrafen.frameworks.net.link.stream.MsgDecoder;
import solrafen.frameworks.net.link.stream.MsgEncoder;
import solrafen.frameworks.net.link.stream.StreamBasedLink;

import java.io.IOException;

public class StreamBasedLinkedClient<T>
{

    private final StreamBasedLink<T> mLink;

    public StreamBasedLinkedClient(ClientConnector pConnector,
                                   MsgEncoder<T>   pEncoder,
                                   MsgDecoder<T>   pDecoder) throws IOException
    {
        // The cast requires the connector to produce a SocketConnection, as
        // ClientConnector.Default does; any other Connection type fails here with
        // ClassCastException.
        mLink = new StreamBasedLink<T>((SocketConnection) pConnector.createClientConnection(),
                                       pEncoder,
                                       pDecoder);
    }

    protected StreamBasedLink<T> getLink()
    {
        return mLink;
    }

    public void close() throws IOException
    {
        mLink.close();
    }

    public T receive() throws IOException
    {
        return mLink.receive();
    }

    public T receive(int pTimeout) throws IOException
    {
        return mLink.receive(pTimeout);
    }

    public void send(final T pMsg) throws IOException
    {
        mLink.send(pMsg);
        // Runs only when the link's send returned without throwing.
        onMessageSent(pMsg);
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onMessageSent(final T pMsg)
    {
    }
}
