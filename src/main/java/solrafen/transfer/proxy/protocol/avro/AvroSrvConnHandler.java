/*
 * Sets up the protocol stack for one accepted socket. The constructor packs the handler factory
 * into a Config, and the base class passes it back to createProtocolHandler. That builds a stream
 * handler with a single AvroTrapCodec on both directions. Once the link exists, its accepting
 * handshake yields a new AvroDispatcher bound to that link.
 */
package solrafen.transfer.proxy.protocol.avro;

import solrafen.frameworks.ipc.BaseSrvConnHandler;
import solrafen.frameworks.ipc.ProtocolHandler;
import solrafen.frameworks.ipc.link.Dispatcher;
import solrafen.frameworks.ipc.link.stream.StreamProtocolHandler;
import solrafen.frameworks.net.connect.Connection;
import solrafen.frameworks.net.connect.SocketConnection;
import solrafen.transfer.proxy.TrapHandlerFactory;

import java.io.IOException;

/**
 * Serves one accepted TRAP connection (loaded by name in TrapDaemon): a StreamProtocolHandler
 * over a StreamBasedLink carrying framed Avro TrapMessages (see AvroTrapCodec), whose dispatcher
 * opens one upload, download or browse session through the factory (see AvroDispatcher).
 * A client talks to it with StreamBasedLinkedClient and an AvroTrapCodec as encoder and decoder.
 */
public class AvroSrvConnHandler extends BaseSrvConnHandler {

    /**
     * Carries the factory into createProtocolHandler, because subclass fields are not yet set when
     * the base constructor calls it.
     */
    private static final class AvroConfig extends Config {

        private final TrapHandlerFactory mFactory;

        AvroConfig(TrapHandlerFactory pFactory) {
            mFactory = pFactory;
        }
    }

    public AvroSrvConnHandler(Connection pSocket, TrapHandlerFactory pFactory) throws IOException {
        super(pSocket, new AvroConfig(pFactory));
    }

    @Override
    protected ProtocolHandler createProtocolHandler(Connection pSocket, Config pConfig) throws IOException {
        // Runs inside the base constructor: only the parameters may be used here.
        final TrapHandlerFactory factory = ((AvroConfig) pConfig).mFactory;
        AvroTrapCodec codec = new AvroTrapCodec();
        // The same codec instance encodes and decodes. The socket must be a SocketConnection, or
        // the cast throws ClassCastException.
        return new StreamProtocolHandler<TrapMessage>(
                new StreamProtocolHandler.StreamLinkConfig<>((SocketConnection) pSocket, codec, codec, null)) {
            @Override
            protected Dispatcher<TrapMessage> doHandshakeAccepting() {
                // One dispatcher per connection, made once the link exists so callbacks can use it.
                return new AvroDispatcher(factory, getLink());
            }
        };
    }
}
