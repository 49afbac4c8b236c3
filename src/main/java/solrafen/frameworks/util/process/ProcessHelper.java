/*
 * Starts a process, drains its standard output on a separate thread while the caller waits up to
 * the timeout, and keeps the output as text.
 */
package solrafen.frameworks.util.process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs a process to its end, or kills it after a timeout, and keeps its output.
 */
public class ProcessHelper
{
    private final String mOut;

    private ProcessHelper(String pOut)
    {
        mOut = pOut;
    }

    /**
     * @param pMergeErr true to read the error output with the standard output.
     * @throws IOException when the process can't start or does not end in time.
     */
    public static ProcessHelper execute(ProcessBuilder pBuilder, long pTimeoutMs, boolean pMergeErr)
        throws IOException, InterruptedException
    {
        pBuilder.redirectErrorStream(pMergeErr);
        if (!pMergeErr)
        {
            // Without merging, error output is thrown away, so the process never blocks on an
            // unread error pipe.
            pBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        final Process proc = pBuilder.start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reading in parallel keeps the process from stalling on a full output pipe while waitFor
        // waits.
        Thread reader = new Thread(() -> {
            try (InputStream in = proc.getInputStream())
            {
                in.transferTo(out);
            }
            catch (IOException e)
            {
                // the process was killed
            }
        }, "process-reader");
        reader.start();
        if (!proc.waitFor(pTimeoutMs, TimeUnit.MILLISECONDS))
        {
            // Killing the process closes its output, so the reader's IOException is expected and
            // ignored.
            proc.destroyForcibly();
            throw new IOException("Process " + pBuilder.command() + " did not end within " + pTimeoutMs + " ms");
        }
        // Waits for the reader to copy what the process wrote before it ended; out.toString then
        // decodes it with the default charset.
        reader.join(pTimeoutMs);
        return new ProcessHelper(out.toString());
    }

    public String getOut()
    {
        return mOut;
    }
}
