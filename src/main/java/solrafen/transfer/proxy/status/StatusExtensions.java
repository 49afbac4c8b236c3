/*
 * Holds the utilization figures attached to a status report: memory buffer counts and utilization,
 * plus upload and download bandwidth in Mbps. StatusReport calls updateUtilization with fresh
 * figures, or resetUtilization when no polled statistics exist. Both calls pass through
 * PerformanceIndicators, which splits the numbers between MemoryBuffers and StorageBandwidth. The
 * objects are changed in place, so a holder of the reference from getPerformanceIndicators sees
 * later updates. Bandwidth is kept as a double but read out as a formatted string, with a string
 * setter that parses it back, and equality and hashing descend through every nested value.
 */
package solrafen.transfer.proxy.status;

import java.util.Locale;

public class StatusExtensions {

	/**
	 * Created eagerly so the first update or reset does not meet a null; the setter may still put
	 * null here, which equals and hashCode tolerate.
	 */
	private PerformanceIndicators mPerformanceIndicators = new PerformanceIndicators();

	/**
	 * Called by StatusReport when no polled statistics are available.
	 */
	void resetUtilization() {
		mPerformanceIndicators.reset();
	}

	/**
	 * Chunk counts arrive as doubles, so the long counts from StatusReport are widened; the order
	 * is buffers, average, upload pair, download pair, and swapping two doubles would still
	 * compile.
	 */
	void updateUtilization(final int pMaxBuffers,final double pAvgSharedMemBuffers, final double pUploadCurrentChunksCount,
			final double pUploadAggregatedMbps, final double pDownloadCurrentChunksCount, final double pDownloadAggregatedMbps) {
		mPerformanceIndicators.update(pMaxBuffers,
				pAvgSharedMemBuffers, pUploadCurrentChunksCount, pUploadAggregatedMbps,
				pDownloadCurrentChunksCount, pDownloadAggregatedMbps);
	}

	public PerformanceIndicators getPerformanceIndicators() {
		return mPerformanceIndicators;
	}

	/**
	 * Replaces the whole indicators object; setting null makes the next updateUtilization or
	 * resetUtilization throw NullPointerException.
	 */
	void setPerformanceIndicators(final PerformanceIndicators pPerformanceIndicators) {
		mPerformanceIndicators = pPerformanceIndicators;
	}

	/**
	 * Result is 31 plus the indicators' hash, or just 31 when they are null, which keeps it
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((mPerformanceIndicators == null) ? 0 : mPerformanceIndicators
						.hashCode());
		return result;
	}

	/**
	 * Equal when both indicators are null or they compare equal; getClass is compared, so a
	 * subclass instance never equals a base instance.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final StatusExtensions other = (StatusExtensions)obj;
		if (mPerformanceIndicators == null) {
			if (other.mPerformanceIndicators != null) return false;
		} else if (!mPerformanceIndicators.equals(other.mPerformanceIndicators)) return false;
		return true;
	}

	/**
	 * Groups buffer and bandwidth figures: update routes the buffer total, the average and both
	 * chunk counts to MemoryBuffers, and the two Mbps values to StorageBandwidth.
	 */
	static class PerformanceIndicators {
		private MemoryBuffers mMemoryBuffers = new MemoryBuffers();
		private StorageBandwidth mStorageBandwidth = new StorageBandwidth();
		
		void reset() {
			mMemoryBuffers.reset();
			mStorageBandwidth.reset();
		}

		void update(final int pTotalBuffers,final double pAvgSharedMemBuffers,
				final double pUploadCurrentChunksCount,	final double pUploadAggregatedMbps, final double pDownloadCurrentChunksCount,
				final double pDownloadAggregatedMbps) {
			mMemoryBuffers.update(pTotalBuffers,pAvgSharedMemBuffers, pUploadCurrentChunksCount,
					pDownloadCurrentChunksCount);
			mStorageBandwidth.updateMbps(pUploadAggregatedMbps, pDownloadAggregatedMbps);
		}

		public MemoryBuffers getMemoryBuffers() {
			return mMemoryBuffers;
		}

		void setMemoryBuffers(final MemoryBuffers pMemoryBuffers) {
			mMemoryBuffers = pMemoryBuffers;
		}

		public StorageBandwidth getStorageBandwidth() {
			return mStorageBandwidth;
		}

		void setStorageBandwidth(final StorageBandwidth pStorageBandwidth) {
			mStorageBandwidth = pStorageBandwidth;
		}

		/**
		 * Folds buffers first, then bandwidth, with 0 used for a null part.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((mMemoryBuffers == null) ? 0 : mMemoryBuffers.hashCode());
			result = prime
					* result
					+ ((mStorageBandwidth == null) ? 0 : mStorageBandwidth
							.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			final PerformanceIndicators other = (PerformanceIndicators)obj;
			if (mMemoryBuffers == null) {
				if (other.mMemoryBuffers != null) return false;
			} else if (!mMemoryBuffers.equals(other.mMemoryBuffers)) return false;
			if (mStorageBandwidth == null) {
				if (other.mStorageBandwidth != null) return false;
			} else if (!mStorageBandwidth.equals(other.mStorageBandwidth)) return false;
			return true;
		}
	}

	/**
	 * Each field is volatile, so a reader on another thread sees every latest write. The four
	 * fields are written one after another, though, so a reader can see a mix of old and new
	 * values during an update.
	 */
	static class MemoryBuffers {
		// total memory buffers
		private volatile int mTotal;
		// average shared memory buffer utilization
		private volatile double mAvgUtilization;
		// current utilization for upload
		private volatile double mCurrUtilizationUp;
		// current utilization for download
		private volatile double mCurrUtilizationDown;
		
		
		/**
		 * Zeroes the total and both current utilizations but leaves mAvgUtilization as it was, so
		 * getAvgUtilization still returns the last reported average after a reset.
		 */
		void reset() {
			setTotal(0);
			setCurrUtilizationUp(0.0);
			setCurrUtilizationDown(0.0);
		}

		/**
		 * Writes in the order total, average, up, down; see the class note on partial updates.
		 */
		void update(final int pTotal, final double pAvgSharedMemBuffers, final double pCurrUtilizationUp, final double pCurrUtilizationDown) {
			setTotal(pTotal);
			setAvgUtilization(pAvgSharedMemBuffers);
			setCurrUtilizationUp(pCurrUtilizationUp);
			setCurrUtilizationDown(pCurrUtilizationDown);
		}
		
		public int getTotal() {
			return mTotal;
		}
		
		void setTotal(final int pTotal) {
			mTotal = pTotal;
		}

		public double getAvgUtilization() {
			return mAvgUtilization;
		}

		void setAvgUtilization(final double pAvgSharedMemBuffers) {
			mAvgUtilization = pAvgSharedMemBuffers;
		}

		public double getCurrUtilizationUp() {
			return mCurrUtilizationUp;
		}

		void setCurrUtilizationUp(final double pCurrUtilizationUp) {
			mCurrUtilizationUp = pCurrUtilizationUp;
		}

		public double getCurrUtilizationDown() {
			return mCurrUtilizationDown;
		}

		void setCurrUtilizationDown(final double pCurrUtilizationDown) {
			mCurrUtilizationDown = pCurrUtilizationDown;
		}

		/**
		 * Each double goes through doubleToLongBits with its high and low 32 bits folded together,
		 * so objects that are equal under equals always get the same hash.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			long temp;
			temp = Double.doubleToLongBits(mAvgUtilization);
			result = prime * result + (int)(temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(mCurrUtilizationDown);
			result = prime * result + (int)(temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(mCurrUtilizationUp);
			result = prime * result + (int)(temp ^ (temp >>> 32));
			result = prime * result + mTotal;
			return result;
		}

		/**
		 * Doubles are compared by bit pattern: two NaN values count as equal, while 0.0 and -0.0
		 * do not.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			final MemoryBuffers other = (MemoryBuffers)obj;
			if (Double.doubleToLongBits(mAvgUtilization) != Double.doubleToLongBits(other.mAvgUtilization)) return false;
			if (Double.doubleToLongBits(mCurrUtilizationDown) != Double
					.doubleToLongBits(other.mCurrUtilizationDown)) return false;
			if (Double.doubleToLongBits(mCurrUtilizationUp) != Double
					.doubleToLongBits(other.mCurrUtilizationUp)) return false;
			if (mTotal != other.mTotal) return false;
			return true;
		}
	}

	/**
	 * Rates are held as raw doubles but published as one-decimal strings with an " Mbps" suffix.
	 */
	static class StorageBandwidth {
		// Mbps aggregated rate for upload
		private double mAggregateUp;
		// Mbps aggregated rate for download		
		private double mAggregateDown;

		void reset() {
			updateAggregateMbpsUp(0.0);
			updateAggregateMbpsDown(0.0);
		}
		
		void updateMbps(final double pAggregateUp, final double pAggregateDown) {
			updateAggregateMbpsUp(pAggregateUp);
			updateAggregateMbpsDown(pAggregateDown);			
		}

		/**
		 * Locale.US keeps the decimal separator a dot: for example 12.345 becomes "12.3 Mbps" and
		 * 0.0 becomes "0.0 Mbps".
		 */
		public String getAggregateUp() {
			return String.format(Locale.US,"%1$.1f", mAggregateUp) + " Mbps";
		}

		void updateAggregateMbpsUp(final double pAggregateUp) {
			mAggregateUp = pAggregateUp;
		}

		/**
		 * Inverse of getAggregateUp: it cuts at the first " Mbps" and parses what remains, so
		 * "12.3 Mbps" gives 12.3 and "7" gives 7.0. Text that is not a number throws
		 * NumberFormatException, and null throws NullPointerException. A round trip keeps only one
		 * decimal: 12.345 read out and set back becomes 12.3, which then fails equals against the
		 * original.
		 */
		void setAggregateUp(String pAggregateUp) {
			int pos = pAggregateUp.indexOf(" Mbps");
			if (pos >= 0) {
				pAggregateUp = pAggregateUp.substring(0,pos);
			}
			updateAggregateMbpsUp(Double.parseDouble(pAggregateUp));
		}

		/**
		 * Same one-decimal US-locale format as the upload getter.
		 */
		public String getAggregateDown() {
			return String.format(Locale.US,"%1$.1f", mAggregateDown) +	" Mbps";
		}

		void updateAggregateMbpsDown(final double pAggregateDown) {
			mAggregateDown = pAggregateDown;
		}

		/**
		 * Mirror of setAggregateUp for the download rate, with the same parsing and the same loss
		 * of precision.
		 */
		void setAggregateDown(String pAggregateDown) {
			int pos = pAggregateDown.indexOf(" Mbps");
			if (pos >= 0) {
				pAggregateDown = pAggregateDown.substring(0,pos);
			}
			updateAggregateMbpsDown(Double.parseDouble(pAggregateDown));
		}

		/**
		 * Hashes download before upload; the order changes only the hash value, not equality.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			long temp;
			temp = Double.doubleToLongBits(mAggregateDown);
			result = prime * result + (int)(temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(mAggregateUp);
			result = prime * result + (int)(temp ^ (temp >>> 32));
			return result;
		}

		/**
		 * Compares the stored doubles, not the rounded strings, so 12.34 and 12.31 differ even
		 * though both display as "12.3 Mbps".
		 */
		@Override
		public boolean equals(final Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			final StorageBandwidth other = (StorageBandwidth)obj;
			if (Double.doubleToLongBits(mAggregateDown) != Double
					.doubleToLongBits(other.mAggregateDown)) return false;
			if (Double.doubleToLongBits(mAggregateUp) != Double
					.doubleToLongBits(other.mAggregateUp)) return false;
			return true;
		}

	}
}
