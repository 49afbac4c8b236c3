package solrafen.transfer.proxy.status;

/**
 * One error of the status report.
 */
public class StatusError {
	/** No error at all: must stay empty. */
	public static final StatusError[] NO_ERROR = new StatusError[0];

	public static final StatusError STOPPED_ERROR = new StatusError("Stopped.");

	private final String mMessage;

	public StatusError(final String pMessage) {
		mMessage = pMessage;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public int hashCode() {
		return mMessage == null ? 0 : mMessage.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		final StatusError other = (StatusError)obj;
		return mMessage == null ? other.mMessage == null : mMessage.equals(other.mMessage);
	}

	@Override
	public String toString() {
		return mMessage;
	}
}
