/*
 * Accepts connections on a server connection and hands each one to a handler made by the factory,
 * running on its own daemon thread in a per-server thread group. init creates the server
 * connection once, and start launches a non-daemon thread that runs the accept loop. stop clears
 * the running flag and closes the server connection to end the loop, and tearDownConnections
 * destroys the handlers and interrupts the group. Handlers are held by weak references in a list
 * guarded by its own monitor.
 */
package solrafen.frameworks.net.srv;

import solrafen.frameworks.net.connect.Connection;
import solrafen.frameworks.net.connect.ServerConnection;
import solrafen.frameworks.net.connect.ServerConnector;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daemon server that allows to accept multiple connections and process them with dedicated handler from another thread.
 * <br><code>DaemonServer</code> uses set of {@link ServerConnHandler}s to process client connections, the handlers are
 * created by {@link ConnHandlerFactory}s and are executed concurrently - each client connection is processed in the
 * separate thread. The daemon can be shut down in the middle of processing any number of connections. 
 */
public class DaemonServer
{
    /**
     * The accept thread is named Daemon-srv- plus the server number, and each handler thread
     * Conn-to- plus the client's remote address.
     */
    private static final String DAEMON_SERVER_NAME_PREFIX = "Daemon-srv-";
    private static final String CONN_HANDLER_PREFIX = "Conn-to-";

    /**
     * Class-wide counter from 0, so the first server is named Daemon-srv-0; synchronized so that
     * concurrent constructions get distinct names.
     */
    private static int c_ID = 0;
    private static synchronized int nextID(){
        return c_ID++;
    }

    private static final Logger sLog = LoggerFactory.getLogger(DaemonServer.class);

    private final ServerConnector mConnector;
    private final ConnHandlerFactory mFactory;

    /**
     * Volatile because init and stop write it on caller threads while the accept thread reads it.
     */
    private volatile ServerConnection mSrvSocket;
    private final ThreadGroup mGroup;
    private final String mName;

    private volatile boolean mRunning;
    private final List<WeakReference<ServerConnHandler>> mHandlers;

    public DaemonServer(final ServerConnector pConnector, ConnHandlerFactory pFactory){
        if ( pConnector == null ){
            throw new IllegalArgumentException("Null connector not allowed.");
        }
        if ( pFactory == null ){
            throw new IllegalArgumentException("Null connection handler factory not allowed.");
        }

        mName = DAEMON_SERVER_NAME_PREFIX + nextID();
        mGroup = new ThreadGroup(getName());
        mHandlers = new ArrayList<WeakReference<ServerConnHandler>>();
        mConnector = pConnector;
        mFactory = pFactory;
    }

    private String getName(){
        return mName;
    }

    /**
     * Does nothing while running. Otherwise a second call throws, even after stop, because stop
     * closes the server connection but never clears the field.
     */
    public void init() throws IOException
    {
        if ( isRunning() ) return; // do nothing.

        if ( mSrvSocket != null){
            throw new IllegalStateException("Server Connection already created.");
        }
        mSrvSocket = (mConnector == null) ? null : mConnector.createServerConnection();
    }

    public void start()
    {
        if ( isRunning() ) return;

        // Starts only if init produced a server connection, the group is not destroyed and the
        // caller is not interrupted; Thread.interrupted also clears the caller's interrupt flag.
        mRunning = (mSrvSocket != null) && !mGroup.isDestroyed() && !Thread.interrupted();
        if ( sLog.isInfoEnabled() ) {
            sLog.info("Server startup - running: " + mRunning + ", " + mConnector + ", " + mSrvSocket);
        }

        if ( mRunning ){
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    DaemonServer.this.run();
                }
            }, getName());
            // Non-daemon, so the accept thread keeps the JVM alive until its loop ends.
            th.setDaemon(false);
            th.start();
        }
    }

    public void initAndStart() throws IOException
    {
        init();
        start();
    }

    /**
     * Any Throwable from accept, socket configuration or handler startup ends the loop by clearing
     * the running flag. After stop, the accept failure caused by the closed server connection is
     * logged only as a warning, since isRunning is already false.
     */
    public void run()
    {
        Connection sockChannel = null;

        while ( isRunning() && !Thread.interrupted() ){
            try {    
                if ( sLog.isTraceEnabled() )sLog.trace("Waiting for connection...");
                sockChannel = mSrvSocket.accept();

                if ( sLog.isTraceEnabled() )sLog.trace("Accepted connection...");
                configureSocket(sockChannel.socket());
                startConnection(sockChannel);
                // Cleared once handed off, so the catch closes only a connection that was accepted
                // but never given to a handler.
                sockChannel = null;
            }
            catch (Throwable io)
            {
                sLog.warn("Server received error: " + io);                
                if ( sockChannel != null ){
                    try { sockChannel.close(); } catch (Throwable t) {}
                }
                
                if ( isRunning())
                {
                    sLog.error("Server error while connecting: "+io, io);
                }
                mRunning = false;
            }
        }

        sLog.warn("Server exiting.");
    }

    public void stop()
    {
        sLog.info("Stopping Server: "+getName());
        // The flag is cleared before closing, so the accept thread treats the resulting failure as
        // shutdown. Handler threads keep running until tearDownConnections.
        this.mRunning = false;
        try {
            // no socket when init failed or never ran
            if (mSrvSocket != null) mSrvSocket.close();
        } catch (IOException e) {}
        sLog.info("Server socket closed: "+ getName());
    }

    public void tearDownConnections()
    {
        if ( mRunning ){
            sLog.warn("Closing connections - but server is running: "+ getName());
        }

        sLog.info("Closing connections for server: "+ getName());
        synchronized ( mHandlers ){
            for( WeakReference<ServerConnHandler> w : mHandlers ) {
                ServerConnHandler sch = w.get();
                if ( sch != null ){
                    sch.destroy();
                }
            }
        }

        // interrupt the client connection threads.
        mGroup.interrupt();
        if ( sLog.isTraceEnabled() ){
            sLog.trace("Thread group state - destroyed: "+mGroup.isDestroyed()+", count: "+mGroup.activeCount());
        }

        sLog.info("Closed connections: "+getName());
    }

    public boolean isRunning(){
        return mRunning;
    }

    protected Socket configureSocket(Socket pSocket)
    {
        // hook for setting options on accepted sockets.
        return pSocket;
    }

    protected void startConnection(final Connection pSocket) throws IOException {
        if ( sLog.isDebugEnabled() ){
            sLog.debug("Starting connection with: "+pSocket);
        }

        ServerConnHandler srv = createConnectionHandler(pSocket);
        // Joining the server's group lets tearDownConnections interrupt this thread; as a daemon
        // it does not keep the JVM alive.
        Thread th = new Thread(mGroup, srv, CONN_HANDLER_PREFIX + pSocket.socket().getRemoteSocketAddress());
        th.setDaemon(true);
        th.start();

        // collect handlers, to close at the end - if required
        synchronized ( mHandlers )
        {
            // Walks backwards so that removing by index does not shift entries not yet visited,
            // pruning cleared references before the new handler is added.
            for( int i = mHandlers.size()-1; i>=0; i-- ) {
                WeakReference<ServerConnHandler> w = mHandlers.get(i);
                ServerConnHandler sch = w.get();
                if ( sch == null ){
                    mHandlers.remove(i);
                }
            }
            mHandlers.add(new WeakReference<ServerConnHandler>(srv));
        }
    }

    /**
     * An exception here propagates through startConnection to run, which closes the accepted
     * connection and stops the server.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected ServerConnHandler createConnectionHandler(Connection pSocket) throws IOException {
        return mFactory.createConnHandler(pSocket);        
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public int getServerPort(){
        return mSrvSocket.getServerPort();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public InetAddress getInetAddress(){
        return mSrvSocket.getInetAddress();
    }
    
    /**
     * Snapshot of the reachable handlers that report isRunning, newest first because of the
     * backward walk.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    ServerConnHandler[] getActiveHandlers() {
        List<ServerConnHandler> result = new ArrayList<ServerConnHandler>();
    
        synchronized ( mHandlers )
        {
            for( int i = mHandlers.size()-1; i>=0; i-- ) {
                WeakReference<ServerConnHandler> w = mHandlers.get(i);
                ServerConnHandler sch = w.get();
                if (sch != null && sch.isRunning()) {
                    result.add(sch);
                }
            }
        }
        return result.toArray(new ServerConnHandler[result.size()]);
    }
}
