/*
 * Base for a connection protocol: it keeps the Connection inside a ProtocolConfig and leaves the
 * handshake and a single listen step to subclasses. By default, both destroy and close close the
 * connection.
 */
package solrafen.frameworks.ipc;

import solrafen.frameworks.net.connect.Connection;

import java.io.IOException;

public abstract class ProtocolHandler {

    public static class ProtocolConfig {

        private final Connection mChannel;

        public ProtocolConfig(final Connection pChannel) {

            mChannel = pChannel;
        }

        public final Connection getSocketChannel() {

            return mChannel;
        }
    }

    private final ProtocolConfig mConfig;

    protected ProtocolHandler(final ProtocolConfig pConfig) {

        mConfig = pConfig;
    }

    protected ProtocolConfig getProtocolConfig() {

        return mConfig;
    }

    protected Connection getSocketChannel() {

        return getProtocolConfig().getSocketChannel();
    }

    protected abstract boolean handshakeAccepting() throws IOException;

    /**
     * Returning false, like throwing IOException, ends the BaseSrvConnHandler loop.
     */
    protected abstract boolean listen() throws IOException;

    /**
     * Subclasses can override this to tear down differently from a normal close.
     */
    protected void destroy() throws IOException {

        close();
    }

    protected void close() throws IOException {

        getProtocolConfig().getSocketChannel().close();
    }
}
