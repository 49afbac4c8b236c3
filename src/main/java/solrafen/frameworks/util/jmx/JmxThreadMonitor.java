/*
 * Writes a dump of all live threads to the log as a single info entry.
 */
package solrafen.frameworks.util.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread dumps through JMX, written to the log.
 */
public final class JmxThreadMonitor
{
    private static final Logger sLog = LoggerFactory.getLogger(JmxThreadMonitor.class);

    private JmxThreadMonitor()
    {
    }

    public static void dumpThreadInfo()
    {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        StringBuilder sb = new StringBuilder("Thread dump:\n");
        // Monitor and synchronizer details are requested only when the JVM supports them, since
        // asking for unsupported ones makes dumpAllThreads throw.
        for (ThreadInfo info : mx.dumpAllThreads(mx.isObjectMonitorUsageSupported(), mx.isSynchronizerUsageSupported()))
        {
            sb.append(info);
        }
        sLog.info(sb.toString());
    }
}
