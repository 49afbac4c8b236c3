/*
 * Builds, for each accepted socket, a StreamProtocolHandler from one StreamSrvConfig. Every
 * connection built from the same config gets the same encoder and decoder instances and a wrapper
 * around the same dispatcher, so whatever state those objects keep is shared across those
 * connections. The wrapper forwards dispatch and isFinished unchanged.
 */
package solrafen.frameworks.ipc.link.stream;

import solrafen.frameworks.ipc.BaseSrvConnHandler;
import solrafen.frameworks.ipc.link.Dispatcher;
import solrafen.frameworks.net.connect.Connection;
import solrafen.frameworks.net.connect.SocketConnection;
import solrafen.frameworks.net.link.stream.MsgDecoder;
import solrafen.frameworks.net.link.stream.MsgEncoder;
import solrafen.frameworks.net.srv.ServerConnHandler;

import java.io.IOException;

public class StreamSrvConnHandler<T> extends BaseSrvConnHandler
{
    /**
     * Holds the one codec and dispatcher used by every handler created with this config.
     */
    public static class StreamSrvConfig<T> extends ServerConnHandler.Config
    {
        private final MsgEncoder<T> mEncoder;
        private final MsgDecoder<T> mDecoder;
        private final Dispatcher<T> mDispatcher;

        /**
         * Every handler created from this config dispatches through this same dispatcher. Closing
         * a handler does not destroy it: it serves the config's later connections too.
         */
        public StreamSrvConfig(MsgEncoder<T>   pEncoder,
                               MsgDecoder<T>   pDecoder,
                               Dispatcher<T> pDispatcher)
        {
            super();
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


    public StreamSrvConnHandler(SocketConnection pSocket, StreamSrvConfig<T> pConfig) throws IOException
    {
        super(pSocket, pConfig);
    }


    @Override
    protected StreamProtocolHandler<T> createProtocolHandler(final Connection pSocketChannel, final ServerConnHandler.Config pConfig) throws IOException
    {
    	@SuppressWarnings("unchecked")
		StreamSrvConfig<T> cfg = (StreamSrvConfig<T>) pConfig;
        final Dispatcher<T> shared = cfg.getDispatcher();
        // The handler's close() destroys its dispatcher, so each one gets a view of the shared
        // dispatcher whose destroy() leaves it alone. A null one still fails the handshake.
        final Dispatcher<T> dispatcher = (shared == null) ? null : new Dispatcher<T>()
        {
            @Override
            public T dispatch(T pMsg) throws Exception
            {
                return shared.dispatch(pMsg);
            }

            @Override
            public boolean isFinished(T pMsg)
            {
                return shared.isFinished(pMsg);
            }

            @Override
            public void destroy()
            {
            }
        };
        // The accepted Connection must be a SocketConnection, as StreamLinkConfig requires; a
        // ChannelConnection would fail this cast.
        return new StreamProtocolHandler<T>(new StreamProtocolHandler.StreamLinkConfig<T>((SocketConnection) pSocketChannel,
                                                                                          cfg.getEncoder(),
                                                                                          cfg.getDecoder(),
                                                                                          dispatcher));
    }
}
