/*
 * Shares one slf4j marker named SYSLOG, which the logging configuration can match to also send
 * marked entries to the system log.
 */
package solrafen.frameworks.util.log;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * The marker of log entries that also go to the system log.
 */
public final class Syslog
{
    private static final Marker SYSLOG = MarkerFactory.getMarker("SYSLOG");

    private Syslog()
    {
    }

    public static Marker getSyslogMarker()
    {
        return SYSLOG;
    }
}
