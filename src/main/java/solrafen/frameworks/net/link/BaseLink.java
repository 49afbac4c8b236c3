/*
 * Base for a link that owns a connected Connection. Each instance takes a process-wide id from a
 * synchronized counter, used in its log lines and toString. setupConnection stores the connection
 * and runs the setup hook before marking the link connected. A synchronized close clears the flag,
 * closes the connection, runs the closeImpl hook and drops the reference. Subclasses supply send
 * and receive(Integer).
 */
package solrafen.frameworks.net.link;

import solrafen.frameworks.net.connect.Connection;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all implementations of {@link Link}
 */
public abstract class BaseLink<T> implements Link<T>
{
    private static final Logger sLog = LoggerFactory.getLogger(BaseLink.class);

    /**
     * Shared counter starting at 0, incremented only through the synchronized nextId, so links
     * built on different threads get distinct ids.
     */
    private static int c_ID = 0;
    private static synchronized int nextId()
    {
        return c_ID++;
    }

    /**
     * Read once when the class initializes, then applied to every socket by setupConnectionImpl.
     */
    public static final int DEFAULT_RCV_BUFFER_SIZE = Connection.Defaults.getDefaults().getReceiveBufferSize();
    public static final int DEFAULT_SND_BUFFER_SIZE = Connection.Defaults.getDefaults().getSendBufferSize();

    protected final int mId = nextId();
    protected Connection mSocketChannel;
    /**
     * Volatile so that isConnected on any thread sees the write made by close without taking the
     * lock.
     */
    private volatile boolean mConnected;

    protected BaseLink() {
        super();
    }

    public BaseLink(final Connection pSocket) throws IOException {
        this();
        setupConnection(pSocket);
    }

    protected boolean isDebugEnabled() {
        return sLog.isDebugEnabled();
    }

    protected void debug(Object pMsg) {
        sLog.debug(String.valueOf(pMsg));
    }

    /**
     * Rejects a null or unconnected socket with IllegalStateException. The flag is set last, so if
     * setupConnectionImpl throws, the link stays not connected.
     */
    protected final void setupConnection(Connection pSocket) throws IOException
    {
        if (pSocket == null || !pSocket.isConnected()) {
            throw new IllegalStateException("["+mId+"] Incorrect channel: "+ pSocket);
        }
        this.mSocketChannel = pSocket;
        reportConnected();
        setupConnectionImpl();
        mConnected = true;
    }

    protected void reportConnected() {
        if (isDebugEnabled()) {
            debug("[" + mId + "] Connected with: " + this.mSocketChannel.socket().getRemoteSocketAddress());
        }
    }

    protected void setupConnectionImpl() throws IOException {
        mSocketChannel.setupConnection();
        mSocketChannel.socket().setReceiveBufferSize(DEFAULT_RCV_BUFFER_SIZE);
        mSocketChannel.socket().setSendBufferSize(DEFAULT_SND_BUFFER_SIZE);
    }

    @Override
    public boolean isConnected()
    {
        return mConnected;
    }

    /**
     * Send method of the {@link Link} interface, implemented by subclasses.
     */
    @Override
    public abstract void send(T pMsg) throws IOException;

    @Override
    public T receive() throws IOException {
        return receive(null);
    }

    /**
     * <code>receive</code> method of the {@link Link} interface, implemented by subclasses.
     */
    @Override
    public abstract T receive(final Integer pTimeout) throws IOException;


    /**
     * A second call returns early. Errors from closing the connection are swallowed so that
     * closeImpl still runs, and the finally block clears the reference even if closeImpl throws.
     */
    @Override
    public synchronized void close()
    {
        if (!mConnected) {
           return;
        }

        mConnected = false;
        try {
            if ( mSocketChannel != null ) {
                mSocketChannel.close();
            }
        } catch ( Exception ex ) {}

        try { closeImpl(); }
        finally {
            debug("[" + mId + "] End of communication.");
            this.mSocketChannel = null;
        }
    }

    protected void closeImpl(){
        // to override
    }

    @Override
    public String toString()
    {
        return "["+mId+"] "+getClass().getSimpleName();
    }

}
