/*
 * Immutable reply to an upload config request that carries either a part size or an error code
 * with its message.
 */
package solrafen.transfer.proxy.protocol;

import solrafen.transfer.proxy.TrapError;

public class UploadConfigResponse {

	private static final long NO_PART_SIZE = -1L;
	private static final String NO_ERROR = "";
	private final TrapError mError;
	private final String mErrMsg;
	private final long mPartSize;
	
	/**
	 * Part-size reply whose message is the empty NO_ERROR string.
	 */
	public UploadConfigResponse(long pPartSize) {
		this(pPartSize, TrapError.TRANSFER_TERMINATED, NO_ERROR);
	}
	
	/**
	 * Error reply whose part size is NO_PART_SIZE, which is -1 and so cannot be taken for a real
	 * size.
	 */
	public UploadConfigResponse(TrapError pError, String pErr) {
		this(NO_PART_SIZE, pError, pErr);
	}
	
	
	private UploadConfigResponse(long pPartSize, TrapError pError, String pErr) {
		super();
		mPartSize = pPartSize;
		mError = pError;
		mErrMsg = pErr;
	}


	public TrapError getError() {
		return mError;
	}

	public String getErrMsg() {
		return mErrMsg;
	}

	public long getPartSize() {
		return mPartSize;
	}

	
}
