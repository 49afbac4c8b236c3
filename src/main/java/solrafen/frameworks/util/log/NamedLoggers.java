/*
 * Holds loggers fetched by fixed names, so that the logging configuration can route them apart
 * from class loggers.
 */
package solrafen.frameworks.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers known by name in the logging configuration.
 */
public final class NamedLoggers
{
    /** Daemon start and stop. */
    public static final Logger START_LOG = LoggerFactory.getLogger("solrafen.start");

    private NamedLoggers()
    {
    }
}
