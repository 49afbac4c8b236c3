/*
 * Replaces System.out and System.err with print streams that gather bytes into lines and log each
 * line at info or error level.
 */
package solrafen.frameworks.util.log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends System.out and System.err into the logs, a line an entry.
 */
public final class StdStreams
{
    private StdStreams()
    {
    }

    public static void redirectStandardIoStreams()
    {
        System.setOut(new PrintStream(new LogStream(LoggerFactory.getLogger("stdout"), false), true));
        System.setErr(new PrintStream(new LogStream(LoggerFactory.getLogger("stderr"), true), true));
    }

    private static final class LogStream extends OutputStream
    {
        private final Logger mLog;
        private final boolean mError;
        private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();

        LogStream(Logger pLog, boolean pError)
        {
            mLog = pLog;
            mError = pError;
        }

        @Override
        public synchronized void write(int pByte)
        {
            if (pByte == '\n')
            {
                flushLine();
            }
            else if (pByte != '\r')
            {
                mLine.write(pByte);
            }
        }

        private void flushLine()
        {
            // Decoding the whole line at once keeps multibyte characters intact, although their
            // bytes arrive one at a time.
            String line = new String(mLine.toByteArray(), Charset.defaultCharset());
            mLine.reset();
            if (mError)
            {
                mLog.error(line);
            }
            else
            {
                mLog.info(line);
            }
        }
    }
}
