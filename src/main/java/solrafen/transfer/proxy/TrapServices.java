/*
 * Builds the daemon's shared services once: it reads system properties into a TrapConfig, creates
 * the native buffer pool in a temp file and hands that pool to the statistics collector. If the
 * pool can't be created, the error text becomes the configuration issue and the pool getters
 * return null, so callers must expect null. The status reporter is set after construction,
 * possibly from another thread. destroy closes the pool at shutdown.
 */
package solrafen.transfer.proxy;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.io.pool.SystemBufferPool;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsCollector;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The services that the daemon's sessions share: the configuration, the shared memory buffer
 * pool, the statistics and the status reporter.
 */
public class TrapServices
{
    private static final Logger sLog = LoggerFactory.getLogger(TrapServices.class);

    public static final String POOL_DIR_PROP = "solrafen.trap.pool.dir";
    public static final String POOL_BUFFER_SIZE_PROP = "solrafen.trap.pool.buffer-size";
    public static final String POOL_BUFFER_COUNT_PROP = "solrafen.trap.pool.buffer-count";
    public static final String POOL_SESSION_MAX_BUFFERS_PROP = "solrafen.trap.pool.session-max-buffers";

    private final TransferStatsCollector mTransferStatsCollector;
    private final TrapConfig mTrapConfig;
    private final SystemBufferPool mSystemBufferPool;
    private final String mConfigurationIssue;
    /**
     * Volatile so that a reporter set by one thread is seen by sessions that read it on other
     * threads.
     */
    private volatile StatusReporter mStatusReporter;

    /**
     * @param pIsServer true for a daemon that serves client processes.
     */
    public TrapServices(TransferStatsCollector pStatsCollector, boolean pIsServer)
    {
        mTransferStatsCollector = pStatsCollector;
        mTrapConfig = new TrapConfig(System.getProperties());
        SystemBufferPool pool = null;
        String issue = null;
        Properties props = System.getProperties();
        // 64 buffers by default; the same count is also the default per-session cap, so by default
        // one session may take every buffer.
        int count = ConfigProps.getIntProperty(props, POOL_BUFFER_COUNT_PROP, 64);
        // Defaults to /dev/shm when that folder exists, so that the pool file sits in
        // memory-backed storage on Linux; otherwise the JVM temp folder is used.
        String dir = props.getProperty(POOL_DIR_PROP, new File("/dev/shm").isDirectory() ? "/dev/shm"
            : System.getProperty("java.io.tmpdir"));
        try
        {
            // one file per pool, even for several daemons in one process
            pool = new BufferPoolWNative("trap", File.createTempFile("trapd-pool-" + ProcessHandle.current().pid()
                + (pIsServer ? "-" : "-embedded-"), ".shm", new File(dir)), ConfigProps.getIntProperty(props, POOL_BUFFER_SIZE_PROP,
                    (int)TrapDefaults.CHUNK_SIZE_DEFAULT), count,
                ConfigProps.getIntProperty(props, POOL_SESSION_MAX_BUFFERS_PROP, count));
            // Registered only after the pool is built; on failure nothing is handed to the
            // collector here.
            pStatsCollector.setSystemBufferPool(pool);
        }
        catch (Exception e)
        {
            issue = "Shared memory buffer pool not available in [" + dir + "]: " + e;
            sLog.error(issue, e);
        }
        // The locals let each final field be assigned exactly once, whether creation failed or
        // not.
        mSystemBufferPool = pool;
        mConfigurationIssue = issue;
    }

    /**
     * @return what keeps the daemon from running at its best, or null.
     */
    public String getConfigurationIssue()
    {
        return mConfigurationIssue;
    }

    public void setStatusReporter(StatusReporter pStatusReporter)
    {
        mStatusReporter = pStatusReporter;
    }

    public StatusReporter getStatusReporter()
    {
        return mStatusReporter;
    }

    public void destroy()
    {
        // Null when pool creation failed.
        if (mSystemBufferPool != null)
        {
            mSystemBufferPool.close();
        }
    }

    /**
     * @return the loader of the client protocol classes.
     */
    public ClassLoader getAvroClassLoader()
    {
        return TrapServices.class.getClassLoader();
    }

    public TransferStatsCollector getTransferStatsCollector()
    {
        return mTransferStatsCollector;
    }

    public SystemBufferPool getSystemBufferPool()
    {
        return mSystemBufferPool;
    }

    /**
     * @return the pool of the buffers read for the clients.
     */
    public BufferPool getDownloadSystemPool()
    {
        // Same object as getSystemBufferPool, typed as a plain BufferPool.
        return mSystemBufferPool;
    }

    public TrapConfig getTrapConfig()
    {
        return mTrapConfig;
    }

    /**
     * Settings read once at start.
     */
    public static class TrapConfig
    {
        public static final String READ_CONTENT_MAX_LENGTH_PROP = "solrafen.browse.read-content.max-length";

        private final int mReadContentMaxLength;

        TrapConfig(Properties pProps)
        {
            // Read once, so later changes to the system property are not seen; defaults to 1048576
            // bytes.
            mReadContentMaxLength = ConfigProps.getIntProperty(pProps, READ_CONTENT_MAX_LENGTH_PROP, 1024 * 1024);
        }

        /**
         * @return the longest content a browse read may ask for.
         */
        public int getReadContentMaxLength()
        {
            return mReadContentMaxLength;
        }
    }
}
