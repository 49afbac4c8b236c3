/*
 * Builds and runs the trap daemon: shared services, a status reporter and a session manager are
 * set up first, then, for the host/port constructors, a TCP daemon server whose connections get
 * reflectively loaded Avro handlers that call back into this object to make upload (DSink),
 * download (DSource) and browse handlers. A process-wide instance is kept behind getTrapDaemon and
 * cleared when destroyInternal finishes. The server constructors also write a port file and a JSON
 * list of storage schemes under the run folder, which destroyInternal removes. Shutdown goes
 * through destroy, a registered shutdown hook, or a GET /stop-daemon request on the optional
 * destroyer socket.
 */
package solrafen.transfer.proxy;

import solrafen.browse.BrowseHandler;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.ipc.BaseSrvConnHandler;
import solrafen.frameworks.net.connect.Connection;
import solrafen.frameworks.net.connect.ServerConnector;
import solrafen.frameworks.net.srv.ConnHandlerFactory;
import solrafen.frameworks.net.srv.DaemonServer;
import solrafen.frameworks.net.srv.ServerConnHandler;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.frameworks.util.log.Syslog;
import solrafen.frameworks.util.process.ProcessHelper;
import solrafen.frameworks.util.product.AppRuntime;
import solrafen.transfer.proxy.handler.AsBrowseHandler;
import solrafen.transfer.proxy.handler.DSinkHandler;
import solrafen.transfer.proxy.handler.DSourceHandler;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsCollector;
import solrafen.transfer.proxy.session.BrowseSessionConfig;
import solrafen.transfer.proxy.session.ProxySessionManager;
import solrafen.transfer.proxy.session.ProxySessionManagerImpl;
import solrafen.transfer.proxy.session.TransferSessionConfig;
import solrafen.transfer.proxy.status.DaemonStatus;
import solrafen.transfer.proxy.status.TrapStatusReporter;

import com.castify.common.util.ShutdownHook;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrapDaemon implements TrapProperties
{
    public static final String NAME = "Solrafen 'TRAPD'";

    public static final int DEFAULT_TRAP_SERVER_PORT = 33322;

    public static final String DEFAULT_TRAP_SERVER_NIC = "localhost";
    
    public static final String TRAP_PORT_FILE = "port";
    private static final String TRAP_JSON_FILE = "asperatrapd.json";

    /**
     * Read once at class initialisation from the system property, falling back to 10000; the
     * forward references to the two constants below work because both are compile-time constants
     * and are inlined.
     */
    public static final long SHUTDOWN_MAX_WAIT = ConfigProps.
        getLongProperty(System.getProperties(), TrapDaemon.SHUTDOWN_MAX_WAIT_PROP, TrapDaemon.SHUTDOWN_MAX_WAIT_DEFAULT);
    public static final long SHUTDOWN_MAX_WAIT_DEFAULT = 10000;
    public static final String SHUTDOWN_MAX_WAIT_PROP = "asperatrapd.shutdown.max-wait";

    /**
     * Both paths are relative; getAppFolder tries them against the working directory first and
     * otherwise asks AppRuntime.findAppFolder to resolve them.
     */
    public static final String VAR_RUN_SOLRAFEN_TRAPD = "var/run/solrafen/trapd";
    public static final String VAR_RUN_SOLRAFEN_STATUS = "var/run/solrafen/status";
    
    private static final Object c_Lock = new Object();
    
    private static TrapDaemon c_TrapDaemon;

    /**
     * Lazily builds the shared instance with the no-argument constructor, so it has no daemon
     * server and start() on it only logs a warning; after destroyInternal calls gone(), the next
     * call builds a fresh one.
     */
    public static TrapDaemon getTrapDaemon()
    {
        synchronized( c_Lock )
        {
            if( c_TrapDaemon == null )
            {
                c_TrapDaemon = new TrapDaemon();
            }
            return c_TrapDaemon;
        }
    }
    
    private static void gone()
    {
        synchronized( c_Lock )
        {
            c_TrapDaemon = null;
        }
    }
    
    
    
    
    private static final Logger sLog = LoggerFactory.getLogger( TrapDaemon.class );
    
    private final TrapServices mTrapService;

    /**
     * Not final because initTrapDaemon fills it in when no manager was passed to the constructor.
     */
    private ProxySessionManager mSessionManager;
    private final DaemonServer mDaemonServer;

    private ShutdownHook  mShutdownHook;

    private TrapHandlerFactory mHandlerFactory;

    /**
     * Created first in initTrapDaemon because configure and createDaemonServer record
     * configuration status on it.
     */
    private TrapStatusReporter mStatusReporter;


    /**
     * No server and no folder creation; mTrapService is still unassigned while initTrapDaemon
     * runs, so it always builds its own services through configure. Any IOException becomes an
     * unchecked IllegalStateException.
     */
    public TrapDaemon()
    {
		TrapServices trap = null;
		try {
			trap = initTrapDaemon(false);
		} catch (IOException e) {
			sLog.warn("Error during creation of daemon: " + e, e);
			throw new IllegalStateException("Error during creation of daemon: " + e, e);
		}
		mTrapService = trap;
		mDaemonServer = null;
	}

    public TrapDaemon(TrapServices pServices)
    {
        this(pServices, null);
    }
    
    /**
     * The given services and manager are stored before initTrapDaemon so it reuses them; a null
     * pServices or pManager makes it create that piece itself.
     */
    public TrapDaemon(TrapServices pServices, ProxySessionManager pManager)
    {
        this.mTrapService = pServices;
        this.mSessionManager = pManager;

		try {
			initTrapDaemon( false );
		} catch (IOException e) {
			sLog.warn("Error during creation of daemon: " + e, e);
			throw new IllegalStateException("Error during creation of daemon: " + e, e);
		}                                           
		mDaemonServer = null;
	}

	/**
	 * Server constructors pass true so the status and port folders are created if missing, then
	 * build and initialise a daemon server; start() must still be called to begin serving.
	 */
	public TrapDaemon(String pHost, int pPort) throws IOException {
		this.mTrapService = initTrapDaemon( true );
        this.mDaemonServer = createDaemonServer( pHost, pPort );
    }

    public TrapDaemon(TrapServices pServices, String pHost, int pPort) throws IOException {
        this.mTrapService = pServices;
        initTrapDaemon( true );
        this.mDaemonServer = createDaemonServer( pHost, pPort );
    }
    
    /**
     * Registers a hook whose shutdown calls destroyInternal, bounded by SHUTDOWN_MAX_WAIT; once
     * registered, destroy() runs teardown through this hook rather than directly.
     */
    public void initShutdownHook()
    {
        mShutdownHook = new ShutdownHook(SHUTDOWN_MAX_WAIT)
        {
            @Override
            protected void shutdown()
            {
                destroyInternal();
            }
        };
        mShutdownHook.register();
        
    }
    
    /**
     * The server starts before the status reporter.
     */
    public void start()
    {
        if (mDaemonServer == null)
        {
            sLog.warn("Start called but no daemmon server defined.");
            return;
        }
        mDaemonServer.start();
        mStatusReporter.start();
    }
    
	/**
	 * Returns the services to use instead of assigning mTrapService, since that final field may
	 * only be set by constructors; constructors that already set it ignore the return value.
	 */
	private TrapServices initTrapDaemon( boolean pIsServer ) throws IOException {

		// One collector is shared by the status reporter and any services built here.
		TransferStatsCollector statsCollector = new TransferStatsCollector();
		File statusDir = getAppFolder(VAR_RUN_SOLRAFEN_STATUS, "status file ", pIsServer);
		mStatusReporter = new TrapStatusReporter( statusDir, statsCollector );

		TrapServices trap = mTrapService == null ?
			configure( statsCollector, pIsServer ) :
			mTrapService;
		trap.setStatusReporter( mStatusReporter );
      
        if( mSessionManager == null )
            mSessionManager = createSessionManager( trap );
        
        // Built last; DefaultTrapHandlerFactory reads mTrapService when called, not now, so it
        // still sees the field in the no-argument constructor, where it is assigned after this
        // returns.
        mHandlerFactory = createHandlerFactory();
		return trap;
	}

	private TrapServices configure( TransferStatsCollector pStatsCollector, boolean pIsServer ) throws IOException 
	{
		try
		{
			TrapServices trap = new TrapServices( pStatsCollector, pIsServer );

			// A configuration issue leaves the daemon running but marked DEGRADED.
			if( trap.getConfigurationIssue() != null )
			{
				mStatusReporter.addConfigurationStatus( DaemonStatus.DEGRADED, trap.getConfigurationIssue() );
			}

			return trap;
		}
		catch ( Throwable t )
		{
			// Any failure, checked or not, is reported as ERROR and rethrown as an IOException; a
			// non-IO failure keeps its message, or its toString when the message is null, and is
			// attached as the cause.
			IOException io = null;
			if( t instanceof IOException )
			{
				io = (IOException) t;
			}
			else
			{
				io = new IOException( t.getMessage() == null ? 
						String.valueOf( t ) : t.getMessage() );
				io.initCause( t );
			}
			mStatusReporter.addConfigurationStatus( DaemonStatus.ERROR, "Error configuring Trap daemon: " + t );
            throw io;
		}
	}


    
    protected TrapHandlerFactory createHandlerFactory()
    {
        return new DefaultTrapHandlerFactory();
    }
    
    /**
     * The session manager has initializeServices called before it is handed back.
     */
    protected ProxySessionManager createSessionManager( TrapServices pTrapSrvc )
    {
        ProxySessionManagerImpl result = new ProxySessionManagerImpl( pTrapSrvc );
        result.initializeServices();
        return result;
    }
    
    /**
     * The config is passed through ensureDefaults with UPLOAD before the sink is built on the
     * shared session manager; createDSource does the same with DOWNLOAD.
     */
    public DSink createDSink( TransferSessionConfig pSessionConfig )
    {
        pSessionConfig    = TransferSessionConfig.ensureDefaults( TransferDirection.UPLOAD, pSessionConfig );
        return new DSinkHandler( mSessionManager, pSessionConfig );
    }
    
    public DSource createDSource( TransferSessionConfig pSessionConfig )
    {
        pSessionConfig    = TransferSessionConfig.ensureDefaults( TransferDirection.DOWNLOAD, pSessionConfig );
        return new DSourceHandler( mSessionManager, pSessionConfig );
    }
    
    public BrowseHandler createBrowse( BrowseSessionConfig pSessionConfig )
    {
        pSessionConfig = BrowseSessionConfig.ensureDefaults( pSessionConfig );
        return new AsBrowseHandler( mSessionManager, pSessionConfig ); 
    }
    
    /**
     * A path existing relative to the working directory wins; otherwise AppRuntime.findAppFolder
     * supplies one, created only when pMkdir is true. With pMkdir false an absent folder is still
     * returned, so callers check exists() before use. If mkdirs fails the relative, non-existent
     * path is kept. Null or empty input gives null.
     */
    private static File getAppFolder(String pAppFolder, String pMessage, boolean pMkdir) {
        if( pAppFolder == null || pAppFolder.length() == 0 )
            return null;
        
        pMessage = ( pMessage == null ? "" : pMessage ); 
        File result = new File(pAppFolder);
        if( ! result.exists() ) {
            File tmp = AppRuntime.findAppFolder(pAppFolder);
            if (tmp == null || tmp.exists() || !pMkdir || tmp.mkdirs()) {
                result = tmp;
            } else {
                sLog.error("Could not create " + pMessage + "directory: " + tmp.getAbsolutePath());
            }
        }
        
        // A canonicalisation failure only logs, and the uncanonicalised path is returned.
        if( result != null ){ try{ result = result.getCanonicalFile();}catch(IOException e){sLog.warn("Trying to resolve: " + result.getAbsolutePath() + ", got: " + e);}}
        
        sLog.debug( pMessage + "directory: " + (result == null ? "not found" : result.getAbsolutePath()) );
        
        return result;
    }

    
    private static File getPortFileDir(boolean pMkdir) {
        return getAppFolder(VAR_RUN_SOLRAFEN_TRAPD, "port file ", pMkdir);
    }
    
    /**
     * A missing file is skipped quietly; a failed delete only logs a warning.
     */
    private static void deleteFile( String pName, File pFile )
    {
        if( sLog.isDebugEnabled() ) {
            sLog.debug("Deleting " + pName + " [" + pFile.getAbsolutePath() + "]");
        }
        if( pFile.exists() && ! pFile.delete() ) {
            sLog.warn("Could not delete " + pName +  " [" + pFile.getAbsolutePath() + "]");
        }
    }

    private static boolean isLinux() {
        if (System.getProperty("os.name").endsWith("inux"))
            return true;
        return false;
    }

    /**
     * Overwrites pFile with pValue; open, write and close failures are logged or swallowed and
     * never thrown, so a missing port file does not stop the daemon.
     */
    private static void writeToFile( String pName, String pValue, File pFile )
    {
        FileWriter fw = null;
        try
        {
            fw = new FileWriter( pFile );
            fw.write( pValue );
        }
        catch( Throwable t )
        {
            sLog.error( "Couldn't write to " + pName + " [" + pFile.getAbsolutePath() + "]", t );
        }
        finally
        {
            if( fw != null )
            {
                try
                {
                    fw.close();
                }
                catch( Exception e )
                {}
            }
        }
    }
    
    /**
     * The server stops accepting and drops connections before sessions are destroyed, and the
     * status reporter stops before the services it reports on. The port folder is looked up with
     * pMkdir false so shutdown never creates it, and gone() runs last so the singleton is cleared
     * only after teardown.
     */
    private void destroyInternal()
    {
        if( mDaemonServer != null )
        {
            mDaemonServer.stop();
			mDaemonServer.tearDownConnections();
        }
        
        mSessionManager.destroy();
        
        mStatusReporter.stop();
        mTrapService.destroy();
        
        File dir = getPortFileDir(false);
        if (dir == null ) {
            sLog.info("Port file not found: can't delete.");
        } else {
            deleteFile("port file", new File(dir, TRAP_PORT_FILE) );
            deleteFile("trapd.json", new File(dir, TRAP_JSON_FILE) );
        }
        
        gone();
        sLog.warn(Syslog.getSyslogMarker(), "TrapDaemon stopped.");
   }
   
    /**
     * With a registered hook, teardown runs via the hook's start while this thread waits in join;
     * an interrupt ends the wait, not the hook.
     */
    public void destroy() {
        if( mShutdownHook != null)
        {
            mShutdownHook.start();
            try
            {
                mShutdownHook.join();
            }
            catch(InterruptedException ex)
            {
                sLog.warn("Shutdown hook was interrupted!", ex );
            }
        }
        else
        {
            destroyInternal(); // no shutdown hook registered
        }
    }

    /**
     * Package-private; the destroyer's report-status request calls it.
     */
    int status()
    {
        return mSessionManager.reportSessionsStatus();
    }
    
    /**
     * Opens a second listening socket served on a thread named TrapDaemon-destroyer. GET
     * /stop-daemon replies, then calls destroy() and pRun and ends the loop; GET
     * /sessions/report-status replies with the session count; any other request is closed without
     * a reply.
     */
    public void setupHttpDestroyer(String pHost, int pPort, Runnable pRun) throws IOException{
        ServerConnector conn = createServerConnector(pHost, pPort);
        sLog.info("Destroyer setup for daemon server: " + conn );
        final ServerSocket ss = conn.createServer();
        Runnable r = new Runnable() {
            public void run() {
                boolean destroyed = false;
                int rd = 0;
                // Each request gets one read of up to 100 bytes, and the match is a prefix at
                // position 0, so the request line must arrive in that first read.
                byte[] input = new byte[100];
                try {
                    while (!destroyed) {
                        Socket s = ss.accept();
                        // one client's failure or silence ends its request, not the destroyer
                        try {
                            s.setSoTimeout(10 * 1000);
                            rd = s.getInputStream().read(input);
                            // a client may close without sending anything
                            String index = rd > 0 ? new String(input, 0, rd) : "";
                            if( index.indexOf("GET /stop-daemon") == 0 ) {
                                destroyed = true;
                                s.getOutputStream().write("<html><head/><body>Stopping</body></html>".getBytes());
                                s.getOutputStream().flush();
                            } else if( index.indexOf("GET /sessions/report-status") == 0 ) {
                                // Errors from status() or the write only log, so the destroyer
                                // keeps serving.
                                try {
                                    sLog.info("Getting sessions status .. ");
                                    int nbSessions = status();
                                    String txt = "<html><head/><body>" + nbSessions + " sessions. <br/>" + "</body></html>";
                                    s.getOutputStream().write(txt.getBytes());
                                    s.getOutputStream().flush();
                                    sLog.info("Reported status for " + nbSessions + " sessions.");
                                } catch (Throwable t) {
                                    sLog.error("Error getting sessions status: " + t.getMessage(), t);
                                }
                            }
                        } catch (IOException e) {
                            sLog.warn("TrapDaemon-destroyer request failed: " + e);
                        } finally {
                            s.close();
                        }
                        // destroy runs after the client socket is closed, so the Stopping reply
                        // has already gone out before teardown.
                        if (destroyed) {
                            destroy();
                            if( pRun != null ) {
                                pRun.run();
                            }
                        }
                    }
                } catch (IOException e) {
                    // An accept failure ends the loop; the server socket is closed in the finally
                    // either way.
                    sLog.error("TrapDaemon-destroyer broken: " + e, e);
                } finally {
                    try { ss.close(); } catch (IOException e) { }
                }
            }
        };
        Thread destroyer = new Thread(r, "TrapDaemon-destroyer");
        destroyer.start();
    }
    
    /**
     * An init failure is recorded as ERROR and rethrown. The port and JSON files are written only
     * when the port folder resolves and exists; on Linux the umask is read first, only to log a
     * warning.
     */
    protected DaemonServer createDaemonServer( String pHost, int pPort ) throws IOException
    {
        DaemonServer result = new DaemonServer( createServerConnector( pHost, pPort ), createConnHandlerFactory() );
		try {
			result.init();
		} catch (IOException e) {
			String msg = "Could not initialize daemon server: " + e;
			sLog.error( msg, e );
			mStatusReporter.addConfigurationStatus( DaemonStatus.ERROR, msg );
			throw e;
		}
		File varRun = getPortFileDir(true);
		if( varRun != null && varRun.exists() ) {
			if( isLinux() ) {
				Integer mask = null;
				String sumask = "";
				String octal = "";
				try {
					sLog.warn("Executing 'umask -S'");
					ProcessHelper proc = ProcessHelper.execute( 
						new ProcessBuilder( "/bin/bash", "-c", "umask -S" ), 
						1000, 
						true );
					sumask = proc.getOut();
					sLog.warn( sumask.trim() );
					proc = ProcessHelper.execute( 
						new ProcessBuilder( "/bin/bash", "-c", "umask" ), 
						1000, 
						true );

					octal = proc.getOut().trim(); 
					// umask prints octal, e.g. "0022", which parses in base 8 to 18.
					mask = Integer.parseInt( octal, 8 );
					sLog.warn("umask=" + octal);
				} catch( Exception e) {
					sLog.warn("Error finding 'umask': " + e );
				}


				// Tests the read bit (value 4) of the lowest octal digit: 0022 gives 18 & 4 = 0,
				// no warning; 0027 gives 23 & 4 = 4, warning.
				if( mask != null && (mask.intValue() & 4) == 4 ) {
					sLog.warn("Created files won't be user readable - symbolic [" + sumask + "] " +
						"umask [" + octal + "]");
				}
			}
			// The port file holds pPort as given, in decimal text.
			writeToFile("port file", String.valueOf(pPort), new File(varRun, TRAP_PORT_FILE));

			// Needs the session manager set up by initTrapDaemon, since its constructor lists
			// storages from it.
			TrapdDescriptor descr = new TrapdDescriptor();
			if( sLog.isDebugEnabled() ) {
				sLog.debug( "asperatrapd.json: " + descr.toJson() );
			}
			writeToFile( "trapd.json", descr.toJson(), new File(varRun, TRAP_JSON_FILE) );
		}
        return result;
    }
    
    protected ServerConnector createServerConnector( String pHost, int pPort )
    {
        return new ServerConnector.TcpServerConnector( pHost, pPort );
    }
    
    /**
     * The handler class is loaded by name through the services' Avro class loader, falling back to
     * this class's loader, and its (Connection, TrapHandlerFactory) constructor is looked up once;
     * every accepted connection then gets a new instance bound to mHandlerFactory. Failures become
     * IOExceptions with the cause attached.
     */
    protected ConnHandlerFactory createConnHandlerFactory() throws IOException
    {
		Constructor<? extends BaseSrvConnHandler> c = null;
        ClassLoader clLoader = mTrapService.getAvroClassLoader();
        if( clLoader == null )
		{
			sLog.warn( "No class loader found for Avro." );
			clLoader = TrapDaemon.class.getClassLoader();
		}
		try
		{
			Class<? extends BaseSrvConnHandler> clzz = (Class<? extends BaseSrvConnHandler>) Class.forName(
					"solrafen.transfer.proxy.protocol.avro.AvroSrvConnHandler", true, clLoader );
			c = clzz.getConstructor( Connection.class, TrapHandlerFactory.class );
		}
		catch( Exception e )
		{
			if( e instanceof IOException )
			{
				throw (IOException) e;
			}
			else
			{
				throw new IOException( "Error defining AvroSrvConnHandler with classloader [" + 
					mTrapService.getAvroClassLoader() + "], error: " + e, e );
			}
		}
		final Constructor<? extends BaseSrvConnHandler> ctor = c;
        return new ConnHandlerFactory()
        {           
            @Override
            public ServerConnHandler createConnHandler( Connection pConnection ) throws IOException
            {
				try
				{
					return ctor.newInstance( pConnection, mHandlerFactory );
				}
				catch( Exception e )
				{
					if( e instanceof IOException )
					{
						throw (IOException) e;
					}
					else
					{
						throw new IOException( "Error constructing AvroSrvConnHandler: " + e, e );
					}
				}
            }
        };
        
    }

    /**
     * Lists the session manager's storages for asperatrapd.json, dropping any storage that has a
     * scheme unable to form a URI.
     */
    class TrapdDescriptor {
        private final ProxySessionManager.StorageDescriptor[] mStorages;
        TrapdDescriptor() {
            List<ProxySessionManager.StorageDescriptor> strgs = new ArrayList<ProxySessionManager.StorageDescriptor>();
            for( ProxySessionManager.StorageDescriptor st : mSessionManager.getAvailableStorages() ) {
                if( isValidStorage( st ) ) {
                    strgs.add( st );
                }
            }
            mStorages = strgs.toArray( new ProxySessionManager.StorageDescriptor[strgs.size()] );
        }
        // every scheme must be usable in a URI
        private boolean isValidStorage( ProxySessionManager.StorageDescriptor pDescr ) {
            // A storage with no schemes passes, since the loop never runs.
            for( String scheme : pDescr.getSchemes() ) {
                try {
                    new URI( scheme + "://host/path" );
                } catch( Throwable t ) {
                    return false;
                }
            }
            return true;
        }
        /**
         * One object per scheme, flattened across storages, with a comma after every entry but the
         * last scheme of the last storage; storages [x, y] and [z] give {"storages": [
         * {"scheme":"x"}, {"scheme":"y"}, {"scheme":"z"} ]}, one entry per line.
         */
        String toJson() {
            StringBuilder sb = new StringBuilder("{\"storages\": [\n  ");
            for( int i=0; i<mStorages.length; i++ ) {
                String[] schemes = mStorages[i].getSchemes();
                for(int j=0; j<schemes.length; j++ ) {
                    String scheme = schemes[j];
                    sb.append("{\"scheme\":\"" + scheme + "\"}");
                    if( i < mStorages.length - 1 ||
                        j < schemes.length - 1 ) {
                        sb.append(",\n  ");
                    }
                }
            }
            sb.append("\n]}");
            return sb.toString();
        }
        public String toString() {
            return toJson();
        }
    }

    /**
     * Handed to every connection handler; it routes handler creation back to this daemon's create
     * methods.
     */
    class DefaultTrapHandlerFactory implements TrapHandlerFactory
    {

        @Override
        public TrapServices getTrapServices()
        {
            return mTrapService;
        }
        @Override
        public BrowseHandler createBrowseHandler(BrowseSessionConfig pSessionConfig)
        {
            return createBrowse(pSessionConfig);
        }
        @Override
        public TrapHandler createTrapHandler(TransferSessionConfig pSessionConfig)
        {
            // UPLOAD gives a DSink, DOWNLOAD a DSource, and UNDEFINED null, which callers must
            // handle.
            switch (pSessionConfig.getTransferDirection())
            {
                
                case UPLOAD:
                    return createDSink(pSessionConfig);
                case DOWNLOAD:
                    return createDSource(pSessionConfig);
                default:
                    return null;
            }
        }
        
    }
}
