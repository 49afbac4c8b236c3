/*
 * Launches TrapDaemonMain in three ways and checks its whole lifecycle. For usage output and for a
 * stand-alone run that is stopped over its stop port, it starts a child JVM built by java(). It
 * also calls the commons-daemon init, start, stop and destroy methods in process, and runs the
 * static Windows service entry points on threads of their own. The helpers poll with waitFor,
 * probe ports with listens and send raw HTTP/1.0 requests with get. The in-process tests set the
 * home system property, and clearHome removes it after each test so it does not reach later tests.
 */
package solrafen.transfer.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Daemon lifecycle jobs: usage, stand-alone start and HTTP stop, jsvc, Windows service. */
class TrapDaemonLifecycleTest
{
    /**
     * Names the home directory property; the stand-alone test passes the same property with -D and
     * then finds the daemon's files under var/run/solrafen in that home.
     */
    private static final String HOME = "solrafen.home";

    @TempDir
    Path mHome;

    @AfterEach
    void clearHome()
    {
        System.clearProperty(HOME);
    }

    @Test
    void helpPrintsUsage() throws Exception
    {
        // All three help spellings must exit with code 0 and print the usage text, including the
        // -stop option in the form shown.
        for (String opt : new String[] {"-h", "--help", "/?"})
        {
            Process p = java(opt).redirectErrorStream(true).start();
            // The output is read to its end before waitFor is called, with stderr merged into it,
            // so the child never blocks on a full pipe while the test waits.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(p.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue(), out);
            assertTrue(out.contains("Usage: solrafen.transfer.proxy.TrapDaemonMain"), out);
            assertTrue(out.contains("-stop=1235"), out);
        }
    }

    @Test
    void standaloneStatusAndHttpStop() throws Exception
    {
        // port is the data port and stop is the HTTP stop port; both are picked by freePort and
        // are free again when the child binds them.
        int port = freePort(), stop = freePort();
        // A one-second report period makes the status file get rewritten, so the updatedTs wait
        // below ends well inside waitFor's 15 s limit.
        Process p = java("-Dsolrafen.home=" + mHome, "-Dsolrafen.trap.status-report.period=1",
            "-port=" + port, "-stop=" + stop).directory(mHome.toFile())
            .redirectOutput(mHome.resolve("out.txt").toFile()).redirectErrorStream(true).start();
        try
        {
            Path run = mHome.resolve("var/run/solrafen");
            Path portFile = run.resolve("trapd/port"), json = run.resolve("trapd/asperatrapd.json");
            Path status = run.resolve("status/asperatrapd-status.json");
            // Startup is done only when the stop port accepts connections and the json file
            // exists; the port file and the status file are read after that point.
            waitFor(() -> listens(stop) && Files.exists(json));
            assertEquals(String.valueOf(port), Files.readString(portFile));
            assertTrue(Files.readString(json).contains("\"storages\""));
            assertTrue(Files.readString(status).contains("\"HEALTHY\""));
            // The timestamp must grow between reads, which shows the reporter keeps rewriting the
            // file on its period and stays HEALTHY.
            long ts = updatedTs(status);
            waitFor(() -> updatedTs(status) > ts);
            assertTrue(Files.readString(status).contains("\"HEALTHY\""));

            assertTrue(get(stop, "/sessions/report-status").contains("0 sessions"));
            // The connection closes with a reset before any request is sent; the following get
            // shows that the stop server survives it.
            try (Socket reset = new Socket("localhost", stop))
            {
                reset.setSoLinger(true, 0); // closes with a reset
            }
            assertTrue(get(stop, "/sessions/report-status").contains("0 sessions")); // still served
            // An idle client on the data port gets no byte for 300 ms, so its connection is open.
            // After stop-daemon the same read returns -1 within 10 s, which shows the daemon
            // closes open connections when it stops.
            try (Socket client = new Socket("localhost", port))
            {
                client.setSoTimeout(300);
                assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
                assertTrue(get(stop, "/stop-daemon").contains("Stopping"));
                client.setSoTimeout(10000);
                assertEquals(-1, client.getInputStream().read()); // closed by the daemon
            }
            // After stopping, the JVM must exit, the port and json files must be gone, and the
            // status file's last write must be ERROR with "Stopped.".
            assertTrue(p.waitFor(20, TimeUnit.SECONDS), "the JVM did not exit");
            assertFalse(Files.exists(portFile));
            assertFalse(Files.exists(json));
            String last = Files.readString(status);
            assertTrue(last.contains("\"ERROR\"") && last.contains("Stopped."), last);
        }
        finally
        {
            p.destroyForcibly();
        }
    }

    @Test
    void jsvcLifecycle() throws Exception
    {
        System.setProperty(HOME, mHome.toString());
        int port = freePort();
        TrapDaemonMain main = new TrapDaemonMain();
        // jsvc hands over its arguments through DaemonContext; the controller is never needed
        // here, so null is returned.
        main.init(new DaemonContext()
        {
            public DaemonController getController()
            {
                return null;
            }

            public String[] getArguments()
            {
                return new String[] {"-port=" + port, "-no-redirect"};
            }
        });
        main.start();
        try
        {
            assertTrue(listens(port));
            // signal is called while the daemon runs; the test only requires that it returns
            // without throwing.
            main.signal();
        }
        finally
        {
            // stop and destroy run in finally, so the port is released even when an assertion
            // fails. Afterwards the port must refuse connections and the port file must be gone.
            main.stop();
            main.destroy();
        }
        assertFalse(listens(port));
        assertFalse(Files.exists(mHome.resolve("var/run/solrafen/trapd/port")));
    }

    @Test
    void windowsService() throws Exception
    {
        System.setProperty(HOME, mHome.toString());
        int port = freePort();
        String[] args = {"-port=" + port, "-no-redirect"};
        // windowsServiceStart blocks until the service is stopped, so it runs on a thread of its
        // own; isAlive after the port listens confirms that it blocks.
        Thread start = new Thread(() -> TrapDaemonService.windowsServiceStart(args), "service-start");
        start.start();
        try
        {
            waitFor(() -> listens(port));
            assertTrue(start.isAlive(), "start must block until stop");
        }
        finally
        {
            // Stop runs on another thread with a 10 s join, so a hang fails the test instead of
            // blocking it.
            Thread stop = new Thread(() -> TrapDaemonService.windowsServiceStop(args), "service-stop");
            stop.start();
            stop.join(10000);
            assertFalse(stop.isAlive(), "stop did not return");
        }
        // The check runs right after stop returns, so stop must wait until the daemon no longer
        // listens; the start thread must then end within 5 s.
        assertFalse(listens(port), "stop returned before the daemon stopped");
        start.join(5000);
        assertFalse(start.isAlive());
    }

    // --- helpers

    private static ProcessBuilder java(String... args)
    {
        // Uses the same java executable and class path as the running test JVM.
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        List<String> rest = new ArrayList<>(List.of(args));
        // removeIf has a side effect here: each -D argument is added to cmd (add returns true, so
        // it also leaves rest) and lands before -cp as a JVM option. The other arguments go after
        // the class name. For example ("-Dx=1", "-port=5") gives java -Dx=1 -cp … TrapDaemonMain
        // -port=5.
        rest.removeIf(a -> a.startsWith("-D") && cmd.add(a));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(TrapDaemonMain.class.getName());
        cmd.addAll(rest);
        return new ProcessBuilder(cmd);
    }

    private static int freePort() throws IOException
    {
        // Port 0 lets the OS pick a free port; the socket closes on return, which leaves the port
        // unbound for the daemon.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private static boolean listens(int pPort)
    {
        // A successful TCP connect counts as listening; any IOException, refusal included, counts
        // as not listening.
        try (Socket s = new Socket("localhost", pPort))
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** The stop port answers without a status line: plain socket. */
    private static String get(int pPort, String pPath) throws IOException
    {
        try (Socket s = new Socket("localhost", pPort))
        {
            s.setSoTimeout(10000);
            // The request is a minimal HTTP/1.0 request with no headers; readAllBytes ends when
            // the server closes the connection.
            s.getOutputStream().write(("GET " + pPath + " HTTP/1.0\r\n\r\n").getBytes());
            InputStream in = s.getInputStream();
            // Returns everything the server sent; callers only check that it contains a phrase.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static long updatedTs(Path pStatus) throws IOException
    {
        // The pattern needs exactly one space on each side of the colon, as in the written file; a
        // missing match gives -1, so the "> ts" wait keeps polling.
        Matcher m = Pattern.compile("\"updatedTs\" : (\\d+)").matcher(Files.readString(pStatus));
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    /**
     * Lets lambdas that throw checked exceptions, such as Files.readString, serve as wait
     * conditions.
     */
    interface Check
    {
        boolean ok() throws Exception;
    }

    private static void waitFor(Check pCheck) throws Exception
    {
        // Polls every 100 ms for up to 15 s; an exception from the check ends the wait at once
        // instead of being retried.
        for (long end = System.currentTimeMillis() + 15000; !pCheck.ok(); Thread.sleep(100))
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
