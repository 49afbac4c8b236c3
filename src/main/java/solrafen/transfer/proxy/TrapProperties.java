package solrafen.transfer.proxy;

/** TrapProperties constant class.
 *
 */
public interface TrapProperties {

    /**
     * Property to enable or disable the automatic release of the DSource buffer.
     */
    String DSOURCE_BUFFER_AUTO_RELEASE_PROP = "solrafen.trap.dsource.auto-release";

    /**
     * Default setting for the automatic release of the DSource buffer.
     */
    boolean DSOURCE_BUFFER_AUTO_RELEASE_DEFAULT = false;

    /** Property to set the TRAP status report period. */
    String TRAP_STATUS_REPORT_PERIOD_PROP = "solrafen.trap.status-report.period";

    /** Default value for the status report period. */
    long TRAP_STATUS_REPORT_PERIOD_DEF = 5L;

    /** Property containing the process id. */
    String TRAP_PROCESS_ID_PROP = "commons.daemon.process.id";

    /** Value used when the process id is not found. */
    long TRAP_PROCESS_ID_NOT_FOUND = 1234567890L;
}
