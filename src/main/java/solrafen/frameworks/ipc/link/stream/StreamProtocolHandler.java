/*
 * LinkProtocolHandler over a socket stream. Its config carries the encoder, decoder and dispatcher
 * next to the channel; createLink combines the channel with the codec into a StreamBasedLink, and
 * the handshake simply returns the configured dispatcher, so a null dispatcher fails it. Dispatch
 * errors produce no reply, and the handler never marks a message finished, leaving the end of a
 * connection to the dispatcher's isFinished and to disconnection.
 */
package solrafen.frameworks.ipc.link.stream;

import solrafen.frameworks.ipc.ProtocolHandler;
import solrafen.frameworks.ipc.link.Dispatcher;
import solrafen.frameworks.ipc.link.LinkProtocolHandler;
import solrafen.frameworks.net.connect.SocketConnection;
import solrafen.frameworks.net.link.Link;
import solrafen.frameworks.net.link.stream.MsgDecoder;
import solrafen.frameworks.net.link.stream.MsgEncoder;
import solrafen.frameworks.net.link.stream.StreamBasedLink;

import java.io.IOException;

public class StreamProtocolHandler<T> extends LinkProtocolHandler<T>
{

    /**
     * Immutable bundle; its getters are package-private.
     */
    public static class StreamLinkConfig<T> extends ProtocolHandler.ProtocolConfig
    {
        private final MsgEncoder<T> mEncoder;
        private final MsgDecoder<T> mDecoder;
        private final Dispatcher<T> mDispatcher;


        public StreamLinkConfig(SocketConnection pChannel,
                                MsgEncoder<T> pEncoder,
                                MsgDecoder<T> pDecoder,
                                Dispatcher<T> pDispatcher)
        {
            super(pChannel);
            mEncoder = pEncoder;
            mDecoder = pDecoder;
            mDispatcher = pDispatcher;
        }


        MsgEncoder<T> getEncoder()
        {
            return mEncoder;
        }

        MsgDecoder<T> getDecoder()
        {
            return mDecoder;
        }

        Dispatcher<T> getDispatcher()
        {
            return mDispatcher;
        }
    }


    public StreamProtocolHandler(StreamLinkConfig<T> pConfig) throws IOException
    {
        super(pConfig);
    }


    @Override
    protected Link<T> createLink() throws IOException
    {
        // Called from the superclass constructor, so it reads the codec from the protocol config
        // held by ProtocolHandler rather than from any field of this class.
        return new StreamBasedLink<T>(getSocketChannel(),
                                      getProtocolConfig().getEncoder(),
                                      getProtocolConfig().getDecoder());
    }



    @Override
    protected SocketConnection getSocketChannel()
    {
        return (SocketConnection) super.getSocketChannel();
    }


    @SuppressWarnings("unchecked")
    @Override
    protected StreamLinkConfig<T> getProtocolConfig()
    {
        // The unchecked cast holds because the only constructor takes a StreamLinkConfig<T>.
        return (StreamLinkConfig<T>) super.getProtocolConfig();
    }


    @Override
    protected Dispatcher<T> doHandshakeAccepting() throws IOException
    {
        return getProtocolConfig().getDispatcher();
    }

    @Override
    protected T replyOnDispatchError(Throwable pT)
    {
        // Returning null means a failed dispatch sends nothing back, and listen still returns
        // true, so listening continues.
        return null;
    }

    @Override
    protected boolean isFinished(T pMsg)
    {
        return false;
    }
}
