package solrafen.transfer.proxy;

import solrafen.frameworks.util.jmx.JmxThreadMonitor;
import solrafen.frameworks.util.log.NamedLoggers;
import solrafen.frameworks.util.log.StdStreams;
import solrafen.frameworks.util.log.Syslog;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.commons.daemon.DaemonUserSignal;
import org.slf4j.LoggerFactory;

/**
 * Main class for the Trap daemon.
 */
public class TrapDaemonMain
    implements Daemon, DaemonUserSignal
{

    /** local debugger flag. Set to true to enable significant printouts. */
    private static boolean sLocalLog = false;

    /**
     * local log.
     * Prints only when the local log flag is set (default= disabled).
     * @param msg msg to print.
     */
    private static void println(final Object msg) {
        // Console output is off by default; main() and the failure path in launchDaemon switch it
        // on for short spans.
        if (!sLocalLog) {
            return;
        }
        System.out.println(msg);
    }

    /**
     * Falls back to the console only when debug logging is off, so a message goes to one place and
     * not both.
     */
    private static void debug(final Object msg) {
        if (NamedLoggers.START_LOG.isDebugEnabled()) {
            NamedLoggers.START_LOG.debug(Syslog.getSyslogMarker(), "" + msg);
        } else {
            println(msg);
        }
    }

    private static void info(final Object msg) {
        if (NamedLoggers.START_LOG.isInfoEnabled()) {
            NamedLoggers.START_LOG.info(Syslog.getSyslogMarker(), "" + msg);
        } else {
            println(msg);
        }
    }

    private static void warn(final Object msg) {
        if (NamedLoggers.START_LOG.isWarnEnabled()) {
            NamedLoggers.START_LOG.warn(Syslog.getSyslogMarker(), "" + msg);
        } else {
            println(msg);
        }
    }

    /**
     * With debug on, one syslog-marked entry carries the stack trace. Otherwise the marked entry
     * carries only the text and a second, unmarked entry carries the trace.
     */
    private static void error(final Object msg, final Throwable t) {
        if (sLocalLog) {
            System.out.println(msg);
            if (t != null) {
                t.printStackTrace();
            }
        }
        if (NamedLoggers.START_LOG.isDebugEnabled()) {
            NamedLoggers.START_LOG.error(Syslog.getSyslogMarker(), "" + msg, t);
        } else {
            NamedLoggers.START_LOG.error(Syslog.getSyslogMarker(), "" + msg);
            NamedLoggers.START_LOG.error("" + msg, t);
        }
    }

    /**
     * Logs the Solrafen-Version and svn-version manifest attributes of the jar holding this class,
     * then the Java runtime and OS.
     */
    private static void printVersion() {
        final URL url = TrapDaemonMain.class.getResource("TrapDaemonMain.class");
        String fname = url.getFile();
        // A class loaded from a jar has a URL file part such as
        // "file:/opt/t.jar!/solrafen/transfer/proxy/TrapDaemonMain.class". With no '!' it was loaded
        // from a directory and there is no manifest to read.
        final int pos = fname.indexOf('!');
        if (pos < 0) {
            info("TrapDaemon startup - Solrafen-Version unavailable, started from: " + url);
            return;
        }
        Throwable err = null;
        String version = "unknown";
        fname = fname.substring(0, pos);
        // Any failure here is caught: a bad URI, an unreadable jar, or a jar without a manifest.
        // Startup still goes on with "unknown" as the version. A missing attribute shows up as
        // "null" in the text.
        try (JarFile jar = new JarFile(new File(new URI(fname)))) {
            final Manifest mnf = jar.getManifest();
            final Attributes atts = mnf.getMainAttributes();
            version = "Solrafen-Version: " + atts.getValue("Solrafen-Version");
            version += ", svn-version: " + atts.getValue("svn-version");
        } catch (Throwable t) {
            err = t;
        } finally {
            // Logged at warn level so the version line still appears when info is disabled.
            if (err == null) {
                warn("TrapDaemon startup: " + version);
            } else {
                warn("TrapDaemon startup: " + version + " (" + err + ").");
                error("Opening jar file: " + fname, err);
            }
        }
        final String java = "Java " + System.getProperty("java.runtime.version") + " "
            + System.getProperty("java.vendor");
        final String os =
            System.getProperty("os.name") + ", " + System.getProperty("os.version") + ", "
                + System.getProperty("os.arch");
        info(java + " / " + os);
    }

    /**
     * Print system env + system props.
     */
    private static void printInfos() {
        NamedLoggers.START_LOG.info("System environment: " + System.getenv());
        if (NamedLoggers.START_LOG.isTraceEnabled()) {
            NamedLoggers.START_LOG.trace("System properties: " + System.getProperties());
        }
        // SOLRAFEN_TRAP_ENV* variables hold "key=value" pairs copied into the system properties
        final Set<Map.Entry<String, String>> env = System.getenv().entrySet();
        final Properties sysProps = System.getProperties();
        for (Map.Entry<String, String> entry : env) {
            if (entry.getKey().startsWith("SOLRAFEN_TRAP_ENV")) {
                final String[] kv = entry.getValue().split("=", 2);
                if (kv.length == 2) {
                    sysProps.setProperty(kv[0], kv[1]);
                } else {
                    info("Could not parse environment variable [" + entry.getKey() + '='
                            + entry.getValue() + ']');
                }
            }
        }
        // Logged after the copy, so this listing includes the properties taken from the
        // environment.
        NamedLoggers.START_LOG.info("System properties: " + System.getProperties());
    }

    /**
     * print usage.
     * @param noDaemon true when not started as daemon (no exit after printing)
     */
    static void usage(final boolean noDaemon) {
        final String main =
            (noDaemon ? "asperatrapd --no-daemon" : TrapDaemonMain.class.getName());
        println("Usage: " + main + " [-h | --help | /?] [-port=xxx] [-nic=my-address] ");
        println("       Starts a Trap Daemon for testing purposes.");
        println("Options:");
        println("  -h or --help or /? shows this help.");
        println("  -port=1234 to listen on port 1234. Default is: '33322'");
        println("        Unless specified otherwise with the -stop option ");
        // The stop-port lines are printed only in daemon mode, and only daemon mode exits after
        // printing.
        if (!noDaemon) {
            println("        The port immediately after is used to listen for STOP with a GET, as follow: ");
            println("        wget http://localhost:1235/stop-daemon");
            println("  -stop=1235 to listen on port 1235 for STOP. Default is port+1. Specify -1 to not " +
                "listen for STOP.");
        }
        println("  -nic=10.1.0.4 to bind on this address. Default is: 'localhost'");
        println("");
        println("Protocols:");
        println("  Default accepted protocols are 's3:', 'azu:', 'ftp:'.");
        println("  FTP is not yet implemented");
        println("  ");
        if (!noDaemon) {
            System.exit(0);
        }
    }

    /**
     * parse args.
     *
     * @param pArgs the command line parameters
     * @return parsed startup params.
     *
     * @throws StartupException on error
     */
    private static StartupParams parseArgs(final String[] pArgs)
        throws StartupException
    {
        String nic = TrapDaemon.DEFAULT_TRAP_SERVER_NIC;
        int port = TrapDaemon.DEFAULT_TRAP_SERVER_PORT;
        Integer stopPort = null;
        boolean noRedirect = false;
        boolean showUsage = false;
        boolean noDaemon = false;
        // Options match by prefix, so "-help" or "-hx" also shows usage. Unknown arguments are
        // ignored, and a repeated option keeps its last value.
        try {
            for (int i = 0; i < pArgs.length; i++) {
                if (pArgs[i].startsWith("-h") || pArgs[i].startsWith("--help")
                        || pArgs[i].startsWith("/?"))
                {
                    showUsage = true;
                } else if (pArgs[i].startsWith("--no-daemon=")) {
                    noDaemon = true;
                } else if (pArgs[i].startsWith("-port=")) {
                    port = Integer.parseInt(pArgs[i].substring("-port=".length()));
                } else if (pArgs[i].startsWith("-nic=")) {
                    nic = pArgs[i].substring("-nic=".length());
                } else if (pArgs[i].startsWith("-stop=")) {
                    stopPort = Integer.parseInt(pArgs[i].substring("-stop=".length()));
                } else if (pArgs[i].startsWith("-no-redirect")) {
                    noRedirect = true;
                }
            }
            // In daemon mode usage() exits the JVM; with --no-daemon= parsing goes on and returns
            // the params.
            if (showUsage) {
                usage(noDaemon);
            }
            // A null stop port means no -stop was given; StartupParams turns it into port+1.
            return new StartupParams(nic, port, stopPort, noRedirect);
        } catch (Exception e) {
            throw new StartupException("Error parsing command line: " + e, e);
        }
    }

    /**
     * entry point for testing.
     * @param pArgs the command line params
     */
    public static void main(final String[] pArgs) {
        // The console is on only for the startup line and the command line. It is turned off again
        // so later messages go through the loggers.
        sLocalLog = true;
        if (Boolean.getBoolean("logs.debug")) {
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
            // Prints logback's own status messages; run with -Dlogs.debug=true to see how logging
            // was configured.
            StatusPrinter.print(lc);
        }
        println("Starting TrapDaemon..");
        StartupParams prms = null;
        try {
            // parsed with the console on, so that -h prints the usage
            prms = parseArgs(pArgs);
        } catch (StartupException e) {
            error("Error parsing command line: " + e, e);
            System.exit(1);
        }
        sLocalLog = false;
        launchDaemon(prms);
    }

    /**
     * actually launch the daemon for testing.
     * @param pParams param for startup
     */
    static void launchDaemon(final StartupParams pParams) {
        if (pParams == null) {
            error("No parameter - exisitng ", null);
            System.exit(1);
        }
        try {
            printVersion();
            if (!pParams.isNoRedirect()) {
                StdStreams.redirectStandardIoStreams();
            }
            final TrapDaemon daemon = new TrapDaemon(pParams.getNic(), pParams.getPort());
            if (daemon != null) {
                daemon.start();
                info("TrapDaemon started on " + pParams.getNic() + ":" + pParams.getPort());
            }
            // A stop port of -1, or any negative value, skips the HTTP stop listener.
            if (pParams.getStopPort() >= 0) {
                try {
                    daemon.setupHttpDestroyer(pParams.getNic(), pParams.getStopPort(), null);
                    debug("TrapDaemon listening for destroy on " + pParams.getNic() + ":"
                            + pParams.getStopPort());
                    debug("To STOP, use: wget http://" + pParams.getNic() + ":"
                            + pParams.getStopPort() + "/stop-daemon");
                } catch (Exception e) {
                    info("TrapDaemon-destroyer broken: " + e);
                    e.printStackTrace();
                }
            }
        } catch (Throwable t) {
            // Turns the console on so this failure is also printed to standard out, not only
            // logged.
            sLocalLog = true;
            error("TrapDaemon could not start: " + t, t);
        }
    }

    //
    // actual commons-daemon lifecycle (init + start + stop + destroy)
    //

    /** the actual single daemon. */
    private TrapDaemon mDaemon;

    /**
     * init the daemon (for commons-daemon).
     * @param p_Context from commons-daemon
     * @throws Exception on error
     */
    public void init(final DaemonContext p_Context) throws Exception {
        // Called by commons-daemon before start(); a throw here means start() finds no daemon and
        // does nothing.
        initService(p_Context.getArguments());
    }

    /**
     * Internal init service - called by both jsvc framework and wrapper.
     * @param p_Args enriched args
     * @throws Exception on error
     */
    void initService(final String[] p_Args) throws Exception {
        printVersion();
        StartupParams prms = null;
        try {
            // A parse error is logged and rethrown as DaemonInitException, which commons-daemon
            // reports as an init failure.
            prms = parseArgs(p_Args);
        } catch (StartupException e) {
            error(e, e);
            throw new DaemonInitException(e.getMessage(), e);
        }
        if (!prms.isNoRedirect()) {
            StdStreams.redirectStandardIoStreams();
        }

        // Runs before the TrapDaemon is built, so properties copied from SOLRAFEN_TRAP_ENV* are
        // already set when it is constructed.
        printInfos();
        NamedLoggers.START_LOG.info("Startup params: " + Arrays.toString(p_Args));
        NamedLoggers.START_LOG.info("Starting TrapDaemon on [" + prms.getNic() + ":"
                + prms.getPort() + ']');
        try {
            mDaemon = new TrapDaemon(prms.getNic(), prms.getPort());
            mDaemon.initShutdownHook();
        } catch (Exception e) {
            // Logged here and rethrown so the caller still sees the failure.
            NamedLoggers.START_LOG.error("Failed to start TrapDaemon: " + e);
            throw e;
        }
    }

    /**
     * start.
     */
    public void start() {
        // mDaemon is null when init failed or after destroy().
        if (mDaemon == null) {
            NamedLoggers.START_LOG.error("Start called but daemon not initialized.");
            return;
        }
        mDaemon.start();
        NamedLoggers.START_LOG.info("TrapDaemon started.");
    }

    /**
     * stop.
     */
    public void stop() {
        NamedLoggers.START_LOG.info("Stopping TrapDaemon..");
        if (mDaemon == null) {
            NamedLoggers.START_LOG.error("Stop called but daemon not initialized.");
            return;
        }
        // Thread info is dumped only at debug level, after the daemon is destroyed, so any threads
        // still alive show in the dump.
        mDaemon.destroy();
        if (NamedLoggers.START_LOG.isDebugEnabled()) {
            JmxThreadMonitor.dumpThreadInfo();
        }
        NamedLoggers.START_LOG.warn("Exiting JVM..");
    }

    /**
     * destroy.
     */
    public void destroy() {
        // Only drops the reference; the daemon was already destroyed in stop(). Later start, stop
        // and signal calls just log an error.
        mDaemon = null;
    }

    /**
     * status.
     */
    public void signal() {
        // A user signal only asks the daemon for its status; it does not stop or restart anything.
        if (mDaemon == null) {
            NamedLoggers.START_LOG.error("Signal called but daemon not initialized.");
            return;
        }
        mDaemon.status();
    }

    /**
     * Encapsulate exceptions during parsing command line.
     */
    static final class StartupException
        extends Exception
    {
        /**
         * new exception.
         * @param pMsg message
         * @param pThrowable wrapped exception
         */
        StartupException(final String pMsg, final Throwable pThrowable) {
            super(pMsg, pThrowable);
        }
    }

    /**
     * class to contain the parsed params.
     */
    static final class StartupParams {
        /** NIC address to bind on. */
        private final String mNic;
        /** port for proxy. */
        private final int mPort;
        /**  port for destroy. */
        private final int mStopPort;
        /** no redirect when true. */
        private final boolean mNoRedirect;

        /**
         * new startup params.
         * @param pNic avail. address
         * @param pPort tcp port
         * @param pStopPort daemon destroy port
         * @param pNoRedirect avoid redirecting System.out System.err
         */
        StartupParams(final String pNic, final int pPort, final Integer pStopPort,
                final boolean pNoRedirect)
        {
            mNic = pNic;
            mPort = pPort;
            // Default stop port is the next port, e.g. -port=33322 gives 33323. An explicit
            // -stop=-1 turns the stop listener off.
            Integer stopPort = pStopPort;
            if (stopPort == null) {
                stopPort = pPort + 1;
            }
            mStopPort = stopPort;
            mNoRedirect = pNoRedirect;
        }

        /**
         * NIC address.
         * @return address
         */
        String getNic() {
            return mNic;
        }

        /**
         * port.
         * @return tcp port
         */
        int getPort() {
            return mPort;
        }

        /**
         * port for HTTP stop.
         * @return tcp port
         */
        int getStopPort() {
            return mStopPort;
        }

        /**
         * System.out System.err redirection disabled.
         * @return no redirect param
         */
        boolean isNoRedirect() {
            return mNoRedirect;
        }

        @Override
        public String toString() {
            // The stop port and redirect flag are left out of this text.
            return "nic: " + mNic + ':' + mPort;
        }
    }
}
