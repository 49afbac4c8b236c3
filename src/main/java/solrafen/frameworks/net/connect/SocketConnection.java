/*
 * Connection over a blocking Socket that reads and writes ByteBuffers through buffered streams,
 * which setupConnection must create first. Reads and writes each serialize on their own lock,
 * exposed together with the raw stream so other code can use the stream directly without
 * interleaving. Heap buffers are copied straight from or into their backing arrays; other buffers
 * pass through a reusable scratch array in chunks of at most 64 KB.
 */
package solrafen.frameworks.net.connect;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class SocketConnection implements Connection
{
    /**
     * Upper bound on each chunk in _write and _read, and on each read call in read.
     */
    private static final int WRITE_BUF_SIZE = 64 * KB;
    private static final int READ_BUF_SIZE = 64 * KB;

    private final Socket mSocket;


    private InputStream mIs;
    private final Object mReadLock = new Object();
    /**
     * Scratch arrays start empty, grow to the largest chunk needed and are then reused under their
     * lock.
     */
    private byte[] mReadBuf = new byte[0];


    private OutputStream mOs;
    private final Object mWriteLock = new Object();
    private byte[] mWriteBuf = new byte[0];

    public SocketConnection(Socket pSocket)
    {
        if (pSocket == null) throw new IllegalArgumentException("Null socket not allowed");
        mSocket = pSocket;
    }

    @Override
	public void setupConnection() throws IOException
	{
        // Stream setup runs under a 10-second socket timeout; the previous timeout is restored in
        // the finally block whether setup worked or not.
        final int oldSoTimeout = mSocket.getSoTimeout();
        mSocket.setSoTimeout(10 * 1000);

		// Disables Nagle's algorithm so small messages are sent without delay.
		mSocket.setTcpNoDelay(true);
        try
        {
            InputStream is = mSocket.getInputStream();
            OutputStream os = mSocket.getOutputStream();

            if (os instanceof BufferedOutputStream) mOs = os;
            else mOs = new BufferedOutputStream(os);
            mOs.flush();
            if (is instanceof BufferedInputStream) mIs = is;
            else mIs = new BufferedInputStream(is);
        }
        catch (IOException ex)
        {
            // On failure the socket and any stream already created are closed, and the cause is
            // rethrown wrapped.
            close();
            throw new IOException("", ex);
        }
        finally
        {
            try { mSocket.setSoTimeout(oldSoTimeout); } catch (Exception ex) { }
        }
	}


	@Override
	public boolean isConnected()
	{
		return mSocket.isConnected();
	}

	@Override
	public boolean isOpen()
	{
		// Socket.isConnected stays true after close, so the closed check is what makes this turn
		// false.
		return mSocket.isConnected() && !mSocket.isClosed();
	}

	@Override
	public Socket socket()
	{
		return mSocket;
	}

	@Override
	public void close() throws IOException
	{
        try
        {
            mSocket.close();
        }
        finally
        {
            // Streams are closed after the socket even when the socket close throws; before
            // setupConnection they are null, and the resulting exception is swallowed.
            try { mOs.close(); } catch (Exception ex) { }
            try { mIs.close(); } catch (Exception ex) { }
        }
	}




    /**
     * Code writing to getOutputStream itself should hold this lock so its bytes do not interleave
     * with write.
     */
    public Object getOsWriteLock()
    {
        return mWriteLock;
    }

    public OutputStream getOutputStream()
    {
        return mOs;
    }

    /**
     * Copies the buffer's remaining bytes through the scratch array, flushing after every chunk;
     * for 150000 remaining bytes it writes 65536, 65536 and 18928 and returns 150000.
     */
    public int _write(ByteBuffer pSrc) throws IOException
    {
        final int len = pSrc.remaining();
        int totalWritten = 0;
        synchronized (mWriteLock)
        {
        	while (totalWritten < len)
        	{
            	int bytesToWrite = Math.min((len - totalWritten), WRITE_BUF_SIZE);
                if (mWriteBuf.length < bytesToWrite) mWriteBuf = new byte[bytesToWrite];
                try
                {
                    // Buffer exceptions are rethrown as IOException so callers see one exception
                    // type.
                    pSrc.get(mWriteBuf, 0, bytesToWrite);
                }
                catch (RuntimeException e1)
                {
                    throw new IOException(e1);
                }
                try
                {
                    mOs.write(mWriteBuf, 0, bytesToWrite);
                }
                finally
                {
                    mOs.flush();
                }
                totalWritten += bytesToWrite;
        	}
            return totalWritten;
        }
    }

    @Override
    public int write(ByteBuffer pSrc) throws IOException
    {
        // Direct and read-only buffers expose no array and take the copying path.
        if (!pSrc.hasArray())
        {
            return _write(pSrc);
        }

        final int len = pSrc.remaining();
        // The buffer's position is relative to its array offset, so both are added to find the
        // first byte.
        final int offset = pSrc.arrayOffset() + pSrc.position();
    	final byte[] toWrite = pSrc.array();

        synchronized (mWriteLock)
        {
            try
            {
                // The whole range goes out in one call, with no chunking or copying.
                mOs.write(toWrite, offset, len);
                // the bytes went out of the array directly: consume them from the buffer too
                pSrc.position(pSrc.position() + len);
            }
            finally
            {
                mOs.flush();
            }
            return len;		// always returns len because it throws an exception if it can't write all of it
        }
    }








	/**
	 * Read counterpart of getOsWriteLock, for code reading from getInputStream.
	 */
	public Object getIsReadLock()
	{
		return mReadLock;
	}

	public InputStream getInputStream()
	{
		return mIs;
	}


    /**
     * Blocks only for the first read; after that it keeps reading while available reports bytes,
     * then returns what it has. With 100 bytes remaining and 40 arriving, it returns 40 without
     * waiting for the rest; zero remaining returns 0.
     */
    public int _read(ByteBuffer pDst) throws IOException
    {
        final int len = pDst.remaining();
        int totalRead = 0;
        int bytesRead = 0;
        synchronized (mReadLock)
        {
            while (totalRead < len)
            {
                int bytesToRead = Math.min((len - totalRead), READ_BUF_SIZE);
                if (mReadBuf.length < bytesToRead) mReadBuf = new byte[bytesToRead];
                // Once some data is in, stop rather than block for more.
                if (totalRead > 0 && mIs.available() <= 0) break;
                bytesRead = mIs.read(mReadBuf, 0, bytesToRead);
                if (bytesRead < 0) break;
                totalRead += bytesRead;
                pDst.put(mReadBuf, 0, bytesRead);
            }
            // Returns -1 only when the stream ended before any byte was read; bytes already read
            // are returned first.
            if (bytesRead < 0 && totalRead == 0) return -1; // eof
            else return totalRead;
        }
    }



    /**
     * Same rules as _read, but data lands directly in the backing array at the buffer's position,
     * and the position advances after every read.
     */
    @Override
    public int read(ByteBuffer pDst) throws IOException
	{

	    if (!pDst.hasArray())
	    {
	        return _read(pDst);
	    }

        final int len = pDst.remaining();
        int totalRead = 0;
        int bytesRead = 0;
        byte bytes[] = pDst.array();
    	int offset = pDst.arrayOffset() + pDst.position();

        synchronized (mReadLock)
        {
            while (totalRead < len)
        	{
            	int bytesToRead = Math.min((len - totalRead), READ_BUF_SIZE);
                if (totalRead > 0 && mIs.available() <= 0) break;
                bytesRead = mIs.read(bytes, offset, bytesToRead);
                if (bytesRead < 0) break;
                totalRead += bytesRead;
                offset += bytesRead;
                pDst.position(pDst.position() + bytesRead);
        	}
            if (bytesRead < 0 && totalRead == 0) return -1; // eof
            else return totalRead;
        }
	}
}
