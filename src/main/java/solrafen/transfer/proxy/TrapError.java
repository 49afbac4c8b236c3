package solrafen.transfer.proxy;

/**
 * list of possible errors.
 *
 */
public enum TrapError {
    /** Transfer being terminated. */
    TRANSFER_TERMINATED,
    /** Transfer Id is invalid. */
    INVALID_TRANSFER_ID,
    /** Invalid url syntax. */
    INVALID_URI_SYNTAX,
    /** Unknown protocol or failure during session creation. */
    UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE,
    /** Session initialization failure. */
    SESSION_INIT_FAILURE,
    /** Session in use with incompatible uri. */
    SESSION_IN_USE_WITH_INCOMPATIBLE_URI,
    /** Invalid login/password. */
    INVALID_LOGIN_PASSWORD,
    /** ACK failure. */
    ACK_FAILURE,
    /** Transfer already exists. */
    TRANSFER_ALREADY_EXIST,
    /** Transfer does not exist. */
    TRANSFER_NOT_EXIST,
    /** Transfer already removed. */
    TRANSFER_ALREADY_REMOVED,
    /** Transfer with same URI exists. */
    TRANSFER_WITH_SAME_URI_EXISTS,
    /** Terminate called for on Going transfer. */
    TERMINATE_CALLED_FOR_ON_GOING_TRANSFER,
    /** writeTransferPart already started. */
    WRITE_TRANSFER_PART_ALREADY_STARTED,
    /** writeTransferPart already finished. */
    WRITE_TRANSFER_PART_ALREADY_FINISHED,
    /** read transfer part already started. */
    READ_TRANSFER_PART_ALREADY_STARTED,
    /** mismatch transfer type. */
    MISMATCH_TRANSFER_TYPE,
    /** Get File Info Failed. */
    GET_FILE_INFO_FAILED,

    // General Failure
    /** data buffer allocation failure. */
    DATA_BUFFER_ALLOCATION_FAILURE,
    /** Data Buffer Release Failure. */
    DATA_BUFFER_RELEASE_FAILURE,
    /** Rejected execution. */
    REJECTED_EXECUTION,
    /** Transfer init error. */
    TRANSFER_INIT_ERROR,
    /** Finalize Exception. */
    FINALIZE_EXCEPTION,
    /** there was an error during the transfer. */
    TRANSFER_ERROR,
    /** Destination FilePath already Exists. */
    PATH_ALREADY_EXISTS,
}
