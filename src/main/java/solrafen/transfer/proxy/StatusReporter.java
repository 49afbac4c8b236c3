/*
 * Callback through which a component hands over a fatal error for status reporting.
 */
package solrafen.transfer.proxy;

/**
 * Receives the daemon's fatal errors for its status report.
 */
public interface StatusReporter
{
    void setFatalError(Throwable pError);
}
