/*
 * Pairs a BrowseErrCode with an optional message as an immutable error value; getMessage and
 * toString render the message followed by the code name in parentheses.
 */
package solrafen.browse;

import solrafen.frameworks.browse.BrowseErrCode;

public class BrowseError {
    private static final String EMPTY_STRING = "";
    /**
     * Shared success value with an empty message and BROWSE_OK, so its getMessage returns "
     * (BROWSE_OK)".
     */
    public static final BrowseError OK = new BrowseError();

    private final String mMessage;
    private final BrowseErrCode mErrCode;

    public BrowseError() {
        this(BrowseErrCode.BROWSE_OK, EMPTY_STRING);
    }

    public BrowseError(final BrowseErrCode pErrCode) {
        this(pErrCode, null);
    }

    public BrowseError(final BrowseErrCode pErrCode, final String pMsg) {
        mMessage = pMsg;
        mErrCode = pErrCode;
    }

    public String getMessage() {
        String errCode = EMPTY_STRING;

        // With a null code, only the message is returned.
        if (mErrCode != null) {
            errCode = " (" + mErrCode.name() + ")";
        }
        return mMessage + errCode;
    }

    public BrowseErrCode getErrCode() {
        return mErrCode;
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
