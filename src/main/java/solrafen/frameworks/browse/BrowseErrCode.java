/*
 * Codes a BrowseException carries: BROWSE_OK stands for success and each other value names one
 * class of failure.
 */
package solrafen.frameworks.browse;

/**
 * Outcome of a browse operation, as the client sees it.
 */
public enum BrowseErrCode {
    BROWSE_OK,
    NO_SUCH_FILE_OR_DIRECTORY,
    NO_PARENT_DIRECTORY,
    SESSION_INITIATION_ERROR,
    SESSION_AUTHENTICATION_FAILURE,
    IO_ERROR,
    OUT_OF_MEMORY;
}
