package solrafen.frameworks.net.link.stream;

import solrafen.frameworks.net.connect.SocketConnection;
import solrafen.frameworks.net.link.BaseLink;
import solrafen.frameworks.net.link.LinkClosedException;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Base class for data links utilizing streams for sending/receiving data messages.
 * Provides default implementations of {@link #send} and {@link #receive(Integer)} methods.
 * These methods utilize {@link MsgEncoder} and {@link MsgDecoder} for encoding/decoding of data messages.
 */
public class StreamBasedLink<T>  extends BaseLink<T>
{
    private final MsgEncoder<T> mEncoder;
    private final MsgDecoder<T> mDecoder;

    /**
     * The link starts unconnected; a subclass must call setupConnection before send or receive.
     */
    protected StreamBasedLink(MsgEncoder<T> pEncoder, MsgDecoder<T> pDecoder) {
        super();
        this.mEncoder = pEncoder;
        this.mDecoder = pDecoder;
    }

    public StreamBasedLink(SocketConnection pSocket, MsgEncoder<T> pEncoder, MsgDecoder<T> pDecoder) throws IOException {
        super(pSocket);
        this.mEncoder = pEncoder;
        this.mDecoder = pDecoder;
    }

    /**
     * Send method for {@link StreamBasedLink} interface. Utilizes {@link MsgEncoder}.
     */
    @Override
    public void send(T pMsg) throws IOException
    {
        // A null message is dropped without writing anything.
        if ( pMsg == null ){ 
            return; 
        }
        if ( !isConnected() ){
            throw new LinkClosedException("Stream Link was already closed."); 
        }
        // The public constructor takes only a SocketConnection; the protected one relies on the
        // subclass.
        SocketConnection sc = (SocketConnection)mSocketChannel;
        if ( sc == null ){
            // cleared by a close() that ran since the check above
            throw new LinkClosedException("Stream Link was already closed.");
        }

        try {
            // Holding the write lock keeps one message's bytes and its flush from mixing with
            // other senders.
            synchronized ( sc.getOsWriteLock() ){           
                mEncoder.encode(sc.getOutputStream(), pMsg);

                sc.getOutputStream().flush();

                if (isDebugEnabled()){
                    debug("["+mId+"] Sent: "+pMsg);
                }
            }

        } catch ( IOException e ){
            IOException io = e;

            // close() clears the flag before closing the socket, so a failure caused by a close
            // racing this send is reported as LinkClosedException.
            if ( !isConnected() ) {
                String msg = "Caught Exception while sending, but link already closed: " + io.getMessage();
                io = new LinkClosedException(msg, io);
            }
            
            throw io;
        }
    }

    /**
     * <code>receive</code> method for {@link StreamBasedLink} interface. Utilizes {@link MsgDecoder}.
     */
    @Override
    public T receive(final Integer pTimeout) throws IOException
    {
        SocketConnection sc = (SocketConnection)mSocketChannel;
        if ( sc == null ){
            return null; // closed link
        }
        // Only one decode reads from the stream at a time.
        synchronized ( sc.getIsReadLock() ){
            // Saved under the lock, so a per-call timeout applies to this decode only and is never
            // taken for the socket's own by a concurrent receive.
            int currentSoTimeout = sc.socket().getSoTimeout();
            T result = null;

            try {   
                if ( pTimeout != null ){
                    sc.socket().setSoTimeout(pTimeout);
                }
                result = mDecoder.decode(sc.getInputStream());

                if (isDebugEnabled()){
                    debug("["+mId+"] Received: "+result);
                }
                // The hook runs on the reading thread while the read lock is still held.
                onMessageReceived(result);
            }
            catch ( SocketTimeoutException io ){
                // With an explicit timeout, expiry gives null; without one it is rethrown.
                if ( pTimeout == null ){
                    throw io;
                }
            }
            catch ( EOFException e ){
            }
            catch ( IOException io ){
                // Once close() has run, the I/O error is swallowed and null is returned.
                if ( mSocketChannel != null && mSocketChannel.isOpen() ){
                    throw io;
                }
            }
            catch( Throwable t ) {
                // Non-I/O failures from the decoder or the hook are wrapped as IOException.
                throw new IOException( t );
            }
            finally {
                // A concurrent close may already have cleared the channel.
                if ( mSocketChannel != null ){
                    if ( pTimeout != null ){
                        mSocketChannel.socket().setSoTimeout(currentSoTimeout);
                    }
                }
            }

            // Null means end of stream, an expired explicit timeout, or a closed link.
            return result;
        }
    }

    protected void onMessageReceived(T pMsg) {
        // to override
    }

    protected void closeImpl() {
        super.closeImpl();
        // to override
    }

    @Override
    public String toString()
    {
        return super.toString()+":"+mSocketChannel;
    }

}
