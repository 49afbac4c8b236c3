/*
 * Carries a BrowseErrCode beside the usual message and cause, so callers can branch on the code
 * instead of reading the message text.
 */
package solrafen.frameworks.browse;

/**
 * A browse operation that failed with a client visible code.
 */
public class BrowseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final BrowseErrCode mBrowseErrCode;

    public BrowseException(final BrowseErrCode pErrCode, final String pMessage) {
        // Delegates with a null cause.
        this(pErrCode, pMessage, null);
    }

    public BrowseException(final BrowseErrCode pErrCode, final String pMessage, final Throwable pCause) {
        super(pMessage, pCause);
        mBrowseErrCode = pErrCode;
    }

    public BrowseErrCode getBrowseErrCode() {
        return mBrowseErrCode;
    }
}
