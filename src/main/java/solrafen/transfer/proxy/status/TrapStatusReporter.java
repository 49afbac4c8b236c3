package solrafen.transfer.proxy.status;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.pool.NativePoolStatistics;
import solrafen.frameworks.io.pool.PoolStatsLogger;
import solrafen.frameworks.util.json.JsonProcessor;
import solrafen.transfer.proxy.StatusReporter;
import solrafen.transfer.proxy.TrapProperties;
import solrafen.transfer.proxy.mngmt.statistics.SharedMemoryStatistics;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsCollector;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsLogger;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsReport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.map.SerializationConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrapStatusReporter implements StatusReporter {
	private final static Logger sLog = LoggerFactory.getLogger(TrapStatusReporter.class);
	
	private final static String UPLOAD_SESSION_PREFIX = "u:";
	private final static String DOWNLOAD_SESSION_PREFIX = "d:";

	public final static String TRAP_STATUS_FILE = "asperatrapd-status.json";
	
	private final static StatusError STATUS_COLLECTION_WARNING = new StatusError("Status collection failed.");
	private final static StatusError STATUS_COLLECTION_ERROR = new StatusError("Status collection permanently failed.");
	private final static int MAX_COLLECTION_ERRORS = 0;
	
	private final static String STATUS_EXHAUSTED_POOL_MAX_DURATION_WARNING_PROP = "asperatrapd.status.exhausted-pool.max-duration.warning";
	private final static long STATUS_EXHAUSTED_POOL_MAX_DURATION_WARNING_DEF = 120000L; 
	/**
	 * Read once at class load, in milliseconds; the default 120000 appears as "120 seconds" in the
	 * message below.
	 */
	private final static long STATUS_EXHAUSTED_POOL_MAX_WARNING_DURATION = ConfigProps.getLongProperty(System.getProperties(),
			STATUS_EXHAUSTED_POOL_MAX_DURATION_WARNING_PROP, STATUS_EXHAUSTED_POOL_MAX_DURATION_WARNING_DEF);

	private final static String STATUS_EXHAUSTED_POOL_MAX_DURATION_ERROR_PROP = "asperatrapd.status.exhausted-pool.max-duration.error";
	private final static long STATUS_EXHAUSTED_POOL_MAX_DURATION_ERROR_DEF = 3600000L; 
	private final static long STATUS_EXHAUSTED_POOL_MAX_ERROR_DURATION = ConfigProps.getLongProperty(System.getProperties(),
			STATUS_EXHAUSTED_POOL_MAX_DURATION_ERROR_PROP, STATUS_EXHAUSTED_POOL_MAX_DURATION_ERROR_DEF);

	private final static String STATUS_SESSION_STALLED_MAX_DURATION_PROP = "asperatrapd.status.session-stalled.max-duration";
	private final static long STATUS_SESSION_STALLED_MAX_DURATION_DEF = 120000L; 
	private final static long STATUS_SESSION_STALLED_MAX_DURATION = ConfigProps.getLongProperty(System.getProperties(),
			STATUS_SESSION_STALLED_MAX_DURATION_PROP, STATUS_SESSION_STALLED_MAX_DURATION_DEF);

	/**
	 * Built at class load with integer division, so 1500 ms would read "1 seconds".
	 */
	private final static StatusError[] BUFFER_POOL_EXHAUSTED_WARNING = new StatusError[] {
		new StatusError("Memory buffer pool exhausted for more than " + STATUS_EXHAUSTED_POOL_MAX_WARNING_DURATION/1000 + " seconds.")
	};	
	private final static StatusError[] BUFFER_POOL_EXHAUSTED_ERROR = new StatusError[] {
		new StatusError("Memory buffer pool exhausted for more than " + STATUS_EXHAUSTED_POOL_MAX_ERROR_DURATION/1000 + " seconds.")
	};
	
	private final static String SESSION_STALLED_WARNING = "Sessions holding all their buffers since more than "
			+ STATUS_SESSION_STALLED_MAX_DURATION/1000 + " seconds: "; 
	
	private final static StatusError ANONYMOUS_OOM = new StatusError("OutOfMemoryError detected.");
	  
	// settings
	private final File mDir;

	// fields
	private final StatusReport mStatusReport;
	private final JsonProcessor mProcessor;
	private final TransferStatsLogger mTransferStatsLogger;
	private Timer mTimer;
	private volatile StatusError mFatalError;

	public TrapStatusReporter(File pDir, TransferStatsCollector pTransferStatsCollector) {
		mDir = pDir;
		// The period is in seconds and defaults to 5.
		mStatusReport = new StatusReport(
			ConfigProps.getLongProperty(System.getProperties(), TrapProperties.TRAP_PROCESS_ID_PROP, TrapProperties.TRAP_PROCESS_ID_NOT_FOUND), // 'pid'
			ConfigProps.getLongProperty(System.getProperties(), TrapProperties.TRAP_STATUS_REPORT_PERIOD_PROP, TrapProperties.TRAP_STATUS_REPORT_PERIOD_DEF)
		);
		mProcessor = new JsonProcessor(false, false);
		// indent the JSON output
		mProcessor.getMapper().configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
		// set up logger to collect transfer statuses
		mTransferStatsLogger = new TransferStatsLogger(pTransferStatsCollector);

		// report status once before getting started
		reportStatus();
	}
	
	@Override
	public void setFatalError(final Throwable t) {
		// Only the first fatal error is kept; later ones are neither stored nor logged.
		if (mFatalError == null) {
			// don't risk throwing an additional OutOfMemoryError
			try {
				// When there is no message, String.valueOf falls back to the throwable's toString,
				// which includes its class name.
				mFatalError = new StatusError(t.getMessage() == null ? String.valueOf(t) : t.getMessage());
			} catch (OutOfMemoryError oom) {
				// Use the preallocated error so that recording an OutOfMemoryError needs no
				// further allocation.
				mFatalError = ANONYMOUS_OOM;
			}
			try {
				sLog.warn("Received fatal error: " + t);
			} catch (OutOfMemoryError e) {
				// ignore -will be reported in status report anyway
			}
		}
	}

	private long[] getCurrentBuffersUtilization(final NativePoolStatistics memStats) {
		final NativePoolStatistics.Session[] sessions = memStats.getSessions();
		long upBuffers = 0;
		long downBuffers = 0;
		long trapBuffers = 0;
		// in trap we assume only one pool
		final String mainPool = memStats.getPools()[0].getName();
		for (final NativePoolStatistics.Session s : sessions) {
			int buffers = 0;
			// Only the first owned-buffer entry is counted, and only when it belongs to the main
			// pool; a null array counts as zero buffers.
			if (s.getOwnedBuffers() != null && s.getOwnedBuffers()[0].getPool().equals(mainPool)) {
				buffers = s.getOwnedBuffers()[0].getBuffers().length;
			}
			// Sessions are classified by the "u:" and "d:" prefixes; anything else counts as trap
			// buffers.
			if (s.getSession().startsWith(UPLOAD_SESSION_PREFIX))
				upBuffers += buffers;
			else if (s.getSession().startsWith(DOWNLOAD_SESSION_PREFIX))
				downBuffers += buffers;
			else
				trapBuffers += buffers;
		}
		// The order is upload, download, trap; collectStatus reads only the first two.
		return new long[] {upBuffers, downBuffers, trapBuffers};
	}
	
	/**
	 * Update the current status report only with the latest collected statistics.
	 * @return True if status collected successfully; false otherwise.
	 */
	boolean collectStatus() {
		// get the last transfer statistics report from the logger
		TransferStatsReport report = mTransferStatsLogger.getTransferStatsReport();
		// A fatal error overrides any statistics, including NOT_STARTED, and is never cleared.
		if (mFatalError != null) {
			mStatusReport.setStatus(DaemonStatus.ERROR, mFatalError);
			return false;
		}
		// NOT_STARTED is compared by identity, so only that shared instance counts.
		if (report == TransferStatsReport.NOT_STARTED) {
			// little trick: at the very beginning, -getTransferStatsReport()- returns
			// -NOT_STARTED-; this allows to make the initial status report healthy even
			// if we report status before the first stats could be collected.
			mStatusReport.setStatus(DaemonStatus.HEALTHY);
			return true;
		} else if (report == null) {
			// something wrong -trigger retry
			sLog.warn("Could not retrieve transfer and memory statistics.");
			return false;
		}
		
		SharedMemoryStatistics shmStats = report.getSharedMemoryStatistics();
		if (shmStats == null) {
			// something wrong - trigger retry
			sLog.warn("Could not retrieve shared memory statistics - native pool is probably closed.");
			return false;
		}
		
		final NativePoolStatistics memStats = shmStats.getNativePoolStatistics();
		final long upDownBuffers[] = getCurrentBuffersUtilization(memStats);
		mStatusReport.updateUtilization(memStats.getPools()[0].getCapacity(),
				shmStats.getMainPoolAvgUtilization(), upDownBuffers[0], upDownBuffers[1], report);
		
		// check the longer (error) duration first, otherwise the warning always wins
		if (PoolStatsLogger.isPoolExhaustedSince(memStats, 0, STATUS_EXHAUSTED_POOL_MAX_ERROR_DURATION)) {
			mStatusReport.setStatus(DaemonStatus.ERROR, BUFFER_POOL_EXHAUSTED_ERROR);
			return true;
		}
		
		if (PoolStatsLogger.isPoolExhaustedSince(memStats, 0, STATUS_EXHAUSTED_POOL_MAX_WARNING_DURATION)) {
			mStatusReport.setStatus(DaemonStatus.DEGRADED, BUFFER_POOL_EXHAUSTED_WARNING);
			return true;
		}
		
		final String[] stalledSessions = PoolStatsLogger.getSessionsWithAllBuffersTakenSince(
				memStats, 0, STATUS_SESSION_STALLED_MAX_DURATION);
		// Stalled sessions are only logged, once per period while they last, and never change the
		// status.
		if (stalledSessions.length > 0) {
			sLog.warn(SESSION_STALLED_WARNING + Arrays.toString(stalledSessions));
		}
		
		mStatusReport.setHealthy();
		return true;
	}
	
	/**
	 * Write the current value of asperatrapd-status.json out to the status folder.
	 * NOTE: the overwrite policy is allow for the current file.
	 */
	void reportStatus() {
		// Without a folder, nothing is ever written; the constructor and configuration updates
		// still change the in-memory report.
		if (mDir == null) {
			return;
		}
		if (!mDir.exists() && !mDir.mkdirs())
			sLog.warn("Status folder did not exist and could not be created (" + mDir.getAbsolutePath() + ")");
		final File report = new File(mDir, TRAP_STATUS_FILE);
		FileOutputStream fos = null;
		try {
			// Opening the stream truncates the existing file, so a reader may briefly see an empty
			// or partial report.
			fos = new FileOutputStream(report);
		} catch (FileNotFoundException fe) {
			sLog.error("Can't create status file [" + report.getAbsolutePath() + "] "  + fe);
			return;
		}
		try {
			fos.write(mProcessor.serialize(mStatusReport));
		} catch (Exception e) {
			sLog.error("Could not report status: " + e);
		} finally {  try {
				fos.close();
			} catch (Exception e) {            
			}
		}
	}

	/**
	 * If a configuration issue warrants an update in status report, we allow to
	 * do so before the trap status reporter is started. It is allowed to invoke
	 * this method several time without starting the trap status reporter. 
	 * @param pStatus A status level.
	 * @param pError  An error message.
	 */
	public void addConfigurationStatus(final DaemonStatus pStatus, final String pError) {
		// allow invocation without any status
		if (pStatus == null || pError == null || pError.length() == 0)
			return;
		addConfigurationStatus(pStatus, new StatusError(pError));
	}

	/**
	 * If a configuration issue warrants an update in status report, we allow to
	 * do so before the trap status reporter is started. It is allowed to invoke
	 * this method several time without starting the trap status reporter. 
	 * @param pStatus A status level.
	 * @param pError  An error message.
	 */
	public void addConfigurationStatus(final DaemonStatus pStatus, final StatusError pError) {
		// allow invocation without any status
		if (pStatus == null || pError == null)
			return;
		mStatusReport.addStatus(pStatus, pError);
		reportStatus();
	}

	public void start() {
		if (mDir == null) {
			sLog.warn("Trap status reporter can't start since no status folder was provided.");
			return;
		}
		// serialize access to the report with the timer task
		synchronized(mStatusReport) {
			mStatusReport.setHealthy(); // don't forget to clear any previous state!
			reportStatus();
		}
		// Daemon thread, so the timer never keeps the JVM alive.
		mTimer = new Timer("status-reporter", true /* daemon */);
		final TimerTask task = new TimerTask() {
			private int mCollectErrorCount;
			@Override
			public void run() {
				// Shares the lock with start and stop so that no two writers interleave the report
				// or the file.
				synchronized(mStatusReport) {
					if (mTimer == null) {
						return; // stopped while waiting for the lock: the stopped report stays
					}
					if (!collectStatus()) {
						// something went wrong
						mCollectErrorCount++;
					} else {
						mCollectErrorCount = 0;
					}
					// With MAX_COLLECTION_ERRORS at zero, a single failed collection already
					// exceeds the limit and marks the report ERROR; a higher limit would let that
					// many consecutive failures show as DEGRADED first. The next period tries
					// again, and a successful collection sets the status anew.
					if (mCollectErrorCount > MAX_COLLECTION_ERRORS) {
						// we just ran out of tries for collecting the status;
						// mark the current status report with an error
						if (mStatusReport.getStatus() != DaemonStatus.ERROR) {
							mStatusReport.setStatus(DaemonStatus.ERROR, STATUS_COLLECTION_ERROR);
						} else {
							// Keep the existing ERROR and its errors instead of replacing them
							// with the collection error.
							mStatusReport.updated();
						}
						// Log only on the first failing period, not on every timer tick that keeps
						// failing.
						if (mCollectErrorCount == 1) {
							sLog.error("Status reporter reported [" + mStatusReport.getStatus() + "] with errors " + Arrays.toString(mStatusReport.getErrors()));
						}
					} else if (mCollectErrorCount > 0) {
						mStatusReport.setStatus(DaemonStatus.DEGRADED, STATUS_COLLECTION_WARNING);
					}
					reportStatus();
				}
			}
		};
		// Seconds to milliseconds: the default 5 gives a 5000 ms delay and interval. The first
		// collection comes one period after the report written just above.
		mTimer.schedule(task, mStatusReport.getUpdatePeriod() * 1000, mStatusReport.getUpdatePeriod() * 1000);
	}
	
	public void stop() {
		if (mTimer != null)
			mTimer.cancel();
		// serialize access to the report with a possibly running timer task
		synchronized(mStatusReport) {
			mTimer = null; // a task already waiting for the lock then writes nothing
			mStatusReport.setStopped();
			reportStatus();
		}
	}
}
