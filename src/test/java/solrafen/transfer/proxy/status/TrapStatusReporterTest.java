/*
 * Drives TrapStatusReporter directly and reads the JSON status file it writes into a temp dir with
 * Jackson, checking the status and the first error message. Each test sets the report period
 * property before it constructs a reporter. The exhausted-pool thresholds are set once in a static
 * block and cleared after all tests. Some tests call collectStatus and reportStatus by hand;
 * others let the reporter's own timer run and poll the file with awaitStatus.
 */
package solrafen.transfer.proxy.status;

import static org.junit.jupiter.api.Assertions.*;

import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsCollector;

import java.io.File;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrapStatusReporterTest
{
    private static final String PERIOD = "solrafen.trap.status-report.period";
    private static final String WARNING = "asperatrapd.status.exhausted-pool.max-duration.warning";
    private static final String ERROR = "asperatrapd.status.exhausted-pool.max-duration.error";

    static
    {
        // read when TrapStatusReporter loads
        System.setProperty(WARNING, "100");
        // Warning after 100 ms and error after 300 ms of pool exhaustion; exhaustedPool sleeps 150
        // ms and then 200 ms more to cross each limit.
        System.setProperty(ERROR, "300");
    }

    @TempDir
    File mDir;

    @AfterAll
    static void clearProperties()
    {
        System.clearProperty(PERIOD);
        System.clearProperty(WARNING);
        System.clearProperty(ERROR);
    }

    @Test
    void lifecycle() throws Exception
    {
        System.setProperty(PERIOD, "1");
        TrapStatusReporter reporter = new TrapStatusReporter(mDir, new TransferStatsCollector());
        // Construction alone already writes the file, as DEGRADED with an "Initializing.." error.
        assertStatus("DEGRADED", "Initializing..");
        reporter.start();
        assertStatus("HEALTHY", null);
        // collectStatus returns true while nothing has failed.
        assertTrue(reporter.collectStatus()); // first period not elapsed
        reporter.setFatalError(new IllegalStateException("boom"));
        // After a fatal error collectStatus returns false, but the file only changes when
        // reportStatus writes it.
        assertFalse(reporter.collectStatus());
        reporter.reportStatus();
        assertStatus("ERROR", "boom");
        reporter.stop();
        // stop writes a final ERROR with "Stopped.", the same state the stand-alone daemon test
        // reads after exit.
        assertStatus("ERROR", "Stopped.");
    }

    @Test
    void failedCollectionIsRetried() throws Exception
    {
        System.setProperty(PERIOD, "1");
        TransferStatsCollector collector = new TransferStatsCollector(); // no pool: no statistics
        BufferPoolWNative pool = new BufferPoolWNative("main", new File(mDir, "pool"), 16, 2, 2);
        TrapStatusReporter reporter = new TrapStatusReporter(mDir, collector);
        try
        {
            reporter.start();
            // Once a period has passed, the timer's collection fails because the collector has no
            // pool and writes ERROR. After the pool is set, a later period writes HEALTHY, so a
            // failed collection does not stick.
            awaitStatus("ERROR", "Status collection");
            collector.setSystemBufferPool(pool);
            awaitStatus("HEALTHY", null);
            // A fatal error overrides the healthy state on the next timed report.
            reporter.setFatalError(new IllegalStateException("boom"));
            awaitStatus("ERROR", "boom");
        }
        finally
        {
            reporter.stop();
            pool.close();
        }
    }

    @Test
    void exhaustedPool() throws Exception
    {
        System.setProperty(PERIOD, "0"); // statistics at once
        TransferStatsCollector collector = new TransferStatsCollector();
        BufferPoolWNative pool = new BufferPoolWNative("main", new File(mDir, "pool"), 16, 2, 2);
        collector.setSystemBufferPool(pool);
        try
        {
            TrapStatusReporter reporter = new TrapStatusReporter(mDir, collector);
            // Two 16-byte buffers borrowed under two owners leave the pool fully used: total 2,
            // average use 100 and upload-side use 1.0.
            pool.borrowBuffer("u:s", 16);
            pool.borrowBuffer("d:s", 16);
            assertTrue(reporter.collectStatus());
            reporter.reportStatus();
            JsonNode buffers = assertStatus("HEALTHY", null).path("extensions").path("performanceIndicators")
                    .path("memoryBuffers");
            assertEquals(2, buffers.path("total").getIntValue());
            assertEquals(100.0, buffers.path("avgUtilization").getDoubleValue());
            assertEquals(1.0, buffers.path("currUtilizationUp").getDoubleValue());
            // 150 ms of exhaustion passes the 100 ms warning limit, giving DEGRADED; 200 ms more
            // makes 350 ms, past the 300 ms limit, giving ERROR.
            Thread.sleep(150);
            assertTrue(reporter.collectStatus());
            reporter.reportStatus();
            assertStatus("DEGRADED", "exhausted");
            Thread.sleep(200);
            assertTrue(reporter.collectStatus());
            reporter.reportStatus();
            assertStatus("ERROR", "exhausted");
        }
        finally
        {
            pool.close();
        }
    }

    /** The file is rewritten every period: read it until it shows that status. */
    private void awaitStatus(String pStatus, String pError) throws Exception
    {
        // Retries every 100 ms for up to 10 s. An assertion failure or a read error, such as a
        // half-written file, is retried until the deadline and then rethrown.
        for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100))
        {
            try
            {
                assertStatus(pStatus, pError);
                return;
            }
            catch (Exception | AssertionError e)
            {
                if (System.currentTimeMillis() > end)
                {
                    throw e;
                }
            }
        }
    }

    private JsonNode assertStatus(String pStatus, String pError) throws Exception
    {
        JsonNode report = new ObjectMapper().readTree(new File(mDir, TrapStatusReporter.TRAP_STATUS_FILE));
        assertEquals(pStatus, report.path("status").getTextValue());
        if (pError == null)
        {
            // A null error means the errors array must be empty; a missing array has size 0 too.
            assertEquals(0, report.path("errors").size());
        }
        else
        {
            // Only the first error's message is checked, and only for containing the text.
            assertTrue(report.path("errors").path(0).path("message").getTextValue().contains(pError), report.toString());
        }
        return report;
    }
}
