/*
 * Runs one accepted server connection through a ProtocolHandler that the subclass supplies. run
 * performs the accepting handshake, then calls listen repeatedly until it returns false, throws,
 * or destroy clears the running flag. Afterwards the protocol handler is always closed. destroy
 * may be called from another thread; the flag is volatile so the loop sees that write.
 */
package solrafen.frameworks.ipc;

import solrafen.frameworks.net.connect.Connection;
import solrafen.frameworks.net.srv.ServerConnHandler;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSrvConnHandler implements ServerConnHandler {

    private static final Logger sLog = LoggerFactory.getLogger(BaseSrvConnHandler.class);

    private volatile boolean mRunning;

    private final ProtocolHandler mProtHandler;

    public BaseSrvConnHandler(final Connection pSocket, final Config pConfig) throws IOException {

        // The factory runs inside this constructor, before any subclass constructor body, so
        // subclass fields are still unset when it is called.
        mProtHandler = createProtocolHandler(pSocket, pConfig);
    }

    protected abstract ProtocolHandler createProtocolHandler(
                final Connection pSocket,
                final Config pConfig)
                throws IOException;

    @Override
    public boolean isRunning() {

        return mRunning;
    }

    @Override
    public final void run() {

        try {

            try {

                if (sLog.isDebugEnabled()) {

                    sLog.debug("Saying hello to client " + this);
                }

                // mRunning stays false until the handshake succeeds, so isRunning reports false
                // while it is in progress.
                mRunning = mProtHandler.handshakeAccepting();

                if (sLog.isDebugEnabled()) {

                    sLog.debug("Handshake result: " + mRunning);
                }
            } catch (IOException io) {

                sLog.error("Failed to HELLO", io);

                mRunning = false;
            }

            while (mRunning) {

                try {

                    // A destroy() during listen() keeps the loop stopped.
                    mRunning = mProtHandler.listen() && mRunning;
                } catch (IOException io) {

                    sLog.error("Error in listen: " + io, io);

                    mRunning = false;
                }
            }
        } finally {

            try {

                mProtHandler.close();
            } catch (IOException io) {

                // Close failures go to standard error, not to the logger.
                io.printStackTrace();
            }
        }
    }

    @Override
    public void destroy() {

        mRunning = false;

        try {
            mProtHandler.destroy();
        } catch (IOException e) {
            // errors while tearing down are ignored
        }
    }
}
