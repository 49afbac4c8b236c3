/*
 * Builds and keeps the health report of a daemon: its process id, its start and last-update times
 * as epoch milliseconds and as ISO-8601 UTC strings, a status level, a list of errors and
 * utilization extensions. A new report starts DEGRADED with an initializing error. setStatus
 * replaces the level and the errors and stamps the update time, whereas addStatus only raises the
 * level and appends one error without stamping. updateUtilization forwards buffer and bandwidth
 * figures to StatusExtensions. The shared date formatter is used only inside blocks synchronized
 * on it, because SimpleDateFormat keeps internal state while formatting.
 */
package solrafen.transfer.proxy.status;

import solrafen.transfer.proxy.mngmt.statistics.TransferStatsReport;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusReport {

	private static final Logger sLog = LoggerFactory.getLogger(StatusReport.class);

	/**
	 * The literal Z is correct only because the static block pins the zone to GMT; epoch 0 formats
	 * as 1970-01-01T00:00:00.000Z.
	 */
	protected static final SimpleDateFormat ISO_8601_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	static {
		ISO_8601_DATE_FORMAT.setTimeZone(new SimpleTimeZone(0, "GMT"));
	}
	private String mDaemon;
	private long mPid;
	private long mStartedTs;
	private String mStartedAt;
	private long mUpdatedTs;
	private String mUpdatedAt;
	private long mUpdatePeriod;
	private DaemonStatus mStatus;
	private StatusError[] mErrors;
	private StatusExtensions mExtensions;

	/**
	 * Package-private default with pid 0 and period 0, which also skips the trace message.
	 */
	StatusReport() {
		this(0L,0L);
	}
	
	public StatusReport(final long pPid, final long pUpdatePeriod) {
		// Logs only when both values are non-zero and trace is on.
		if (pPid != 0L && pUpdatePeriod !=0L && sLog.isTraceEnabled()) {
			sLog.trace("Intitalizing StatusReport with period ["
					+ pUpdatePeriod + "] for pid [" + pPid + "] ");
		}
		// initializing
		setDaemon("asperatrapd");
		setPid(pPid);
		long now = System.currentTimeMillis();
		setStartedTs(now);
		synchronized (ISO_8601_DATE_FORMAT) {
			setStartedAt(ISO_8601_DATE_FORMAT.format(new Date(now)));
		}
		setUpdatePeriod(pUpdatePeriod);
		// Must be set before any updateUtilization call, which dereferences the extensions without
		// a null check.
		mExtensions = new StatusExtensions();
		// Goes through setStatus, which also sets the update time, so both timestamps are filled
		// once construction ends.
		setStatus(DaemonStatus.DEGRADED, new StatusError("Initializing.."));
	}

	public String getDaemon() {
		return mDaemon;
	}

	private void setDaemon(final String pDaemon) {
		mDaemon = pDaemon;
	}

	public long getPid() {
		return mPid;
	}

	private void setPid(final long pPid) {
		mPid = pPid;
	}

	public long getStartedTs() {
		return mStartedTs;
	}

	private void setStartedTs(final long pStartedTs) {
		mStartedTs = pStartedTs;
	}

	public String getStartedAt() {
		return mStartedAt;
	}

	private void setStartedAt(final String pStartedAt) {
		mStartedAt = pStartedAt;
	}

	public long getUpdatedTs() {
		return mUpdatedTs;
	}

	private void setUpdatedTs(final long pUpdatedTs) {
		mUpdatedTs = pUpdatedTs;
	}


	public String getUpdatedAt() {
		return mUpdatedAt;
	}

	public long getUpdatePeriod() {
		return mUpdatePeriod;
	}

	private void setUpdatePeriod(final long pUpdatePeriod) {
		mUpdatePeriod = pUpdatePeriod;
	}

	public DaemonStatus getStatus() {
		return mStatus;
	}

	private void setStatus(final DaemonStatus pStatus) {
		mStatus = pStatus;
	}

	public StatusExtensions getExtensions() {
		return mExtensions;
	}

	private void setExtensions(final StatusExtensions pExtensions) {
		mExtensions = pExtensions;
	}

	/**
	 * With null stats the figures are zeroed and nothing is logged. Otherwise the current chunk
	 * counts passed in, not the polled average part counts, become the utilization values; the
	 * averages appear only in the debug line.
	 */
	void updateUtilization(final int pMaxBuffers, final double pAvgSharedMemBuffers, final long pCurrentUploadChunks,
			final long pCurrentDownloadChunks, TransferStatsReport pPolledStats) {

		if (pPolledStats == null) {
			// no polled stats available: reset utilization information
			mExtensions.resetUtilization();
			return;
		}
		// The guard avoids building the long message and formatting its numbers when debug is off.
		if (sLog.isDebugEnabled()) {
			sLog.debug(
					"max-buffers ["
						+ pMaxBuffers
						+ "], avg-shared-mem ["
						+ String.format(Locale.US,"%1$.2f", pAvgSharedMemBuffers)
						+ "], curr-chunks-up ["
						+ pCurrentUploadChunks
						+ "], avg-parts-up ["
						+ String.format(Locale.US,"%1$.2f", pPolledStats.getUploadAveragePartsCount())
						+ "], agg-bw-up ["
						+ String.format(Locale.US,"%1$.2f", pPolledStats.getUploadAggregatedMbps())
						+ "], curr-chunks-down ["
						+ pCurrentDownloadChunks
						+ "], avg-parts-down ["
						+ String.format(Locale.US,"%1$.2f", pPolledStats.getDownloadAveragePartsCount())
						+ "], agg-bw-down ["
						+ String.format(Locale.US,"%1$.2f", pPolledStats.getDownloadAggregatedMbps()) + "]");
		}
		
		mExtensions.updateUtilization(
				pMaxBuffers,
				pAvgSharedMemBuffers,
				pCurrentUploadChunks, 
				pPolledStats.getUploadAggregatedMbps(),
				pCurrentDownloadChunks, 
				pPolledStats.getDownloadAggregatedMbps());
	}

	private void setUpdatedAt(final String pUpdatedAt) {
		mUpdatedAt = pUpdatedAt;
	}

	/**
	 * Covers every field; Arrays.hashCode hashes the error array by content, matching
	 * Arrays.equals in equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mDaemon == null) ? 0 : mDaemon.hashCode());
		result = prime * result + Arrays.hashCode(mErrors);
		result = prime * result
				+ ((mExtensions == null) ? 0 : mExtensions.hashCode());
		result = prime * result + (int)(mPid ^ (mPid >>> 32));
		result = prime * result
				+ ((mStartedAt == null) ? 0 : mStartedAt.hashCode());
		result = prime * result + (int)(mStartedTs ^ (mStartedTs >>> 32));
		result = prime * result + ((mStatus == null) ? 0 : mStatus.hashCode());
		result = prime * result + (int)(mUpdatePeriod ^ (mUpdatePeriod >>> 32));
		result = prime * result
				+ ((mUpdatedAt == null) ? 0 : mUpdatedAt.hashCode());
		result = prime * result + (int)(mUpdatedTs ^ (mUpdatedTs >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final StatusReport other = (StatusReport)obj;
		if (mDaemon == null) {
			if (other.mDaemon != null) return false;
		} else if (!mDaemon.equals(other.mDaemon)) return false;
		if (!Arrays.equals(mErrors, other.mErrors)) return false;
		if (mExtensions == null) {
			if (other.mExtensions != null) return false;
		} else if (!mExtensions.equals(other.mExtensions)) return false;
		if (mPid != other.mPid) return false;
		if (mStartedAt == null) {
			if (other.mStartedAt != null) return false;
		} else if (!mStartedAt.equals(other.mStartedAt)) return false;
		if (mStartedTs != other.mStartedTs) return false;
		// Enum constants are singletons, so comparing references is enough.
		if (mStatus != other.mStatus) return false;
		if (mUpdatePeriod != other.mUpdatePeriod) return false;
		if (mUpdatedAt == null) {
			if (other.mUpdatedAt != null) return false;
		} else if (!mUpdatedAt.equals(other.mUpdatedAt)) return false;
		if (mUpdatedTs != other.mUpdatedTs) return false;
		return true;
	}

	/**
	 * Succeeds only if StatusError.NO_ERROR holds no entries, since setStatus rejects a HEALTHY
	 * level that comes with errors.
	 */
	void setHealthy() {
		// remove all statuses messages and add only healthy one
		setStatus(DaemonStatus.HEALTHY, StatusError.NO_ERROR);
	}

	void setStopped() {
		setStatus(DaemonStatus.ERROR, StatusError.STOPPED_ERROR);
	}

	/**
	 * Replaces rather than appends the errors and refreshes both update timestamps. A call with no
	 * errors passes an empty array, and an explicit null array is stored as StatusError.NO_ERROR.
	 * A HEALTHY level with one or more errors throws IllegalArgumentException.
	 */
	public void setStatus(final DaemonStatus pStatus,
			final StatusError... pErrors) {
		setStatus(pStatus);
		if (mStatus == DaemonStatus.HEALTHY && pErrors != null
				&& pErrors.length > 0) {
			throw new IllegalArgumentException(
					"Healthy deamon should not report errors like: "
							+ Arrays.toString(pErrors));
		}
		setErrors(pErrors);
		updated();
	}

	/**
	 * Formats the same millisecond value just stored, so the numeric and text update times agree.
	 */
	void updated() {
		setUpdatedTs(System.currentTimeMillis());
		synchronized (ISO_8601_DATE_FORMAT) {
			setUpdatedAt(ISO_8601_DATE_FORMAT.format(new Date(mUpdatedTs)));
		}
	}

	/**
	 * Copies into an array one slot longer, so [a, b] plus c gives [a, b, c]; a null or empty
	 * array is replaced by a one-element array.
	 */
	private void addError(final StatusError pError) {
		if(mErrors == null || mErrors.length == 0) {
			setErrors(pError);
		} else {
			StatusError[] tmp = new StatusError[mErrors.length+1];
			System.arraycopy(mErrors, 0, tmp, 0, mErrors.length);
			tmp[mErrors.length]= pError;
			setErrors(tmp);
		}
	}

	/**
	 * Severity only rises: ERROR is always taken, DEGRADED is taken unless the report is already
	 * ERROR, and HEALTHY leaves the level unchanged while still appending its error. Unlike
	 * setStatus, it does not refresh the update time. For example, a report at ERROR given
	 * addStatus(DEGRADED, e) stays at ERROR and gains e.
	 */
	void addStatus(final DaemonStatus pStatus, final StatusError pError) {
		switch (pStatus) {
		case ERROR:
			mStatus = DaemonStatus.ERROR;
			break;
		case DEGRADED:
			if (mStatus != DaemonStatus.ERROR) {
				mStatus = DaemonStatus.DEGRADED;
			}
			break;
		default:
			break;
		}
		addError(pError);
	}

	/**
	 * Returns the stored array itself, so a caller that changes its elements changes the report.
	 */
	public StatusError[] getErrors() {
		return mErrors;
	}

	/**
	 * Null is turned into StatusError.NO_ERROR, so this path never stores a null argument.
	 */
	private void setErrors(final StatusError... pErrors) {
		if (pErrors == null) {
			mErrors = StatusError.NO_ERROR;
			return;
		}
		mErrors = pErrors;
	}


}
