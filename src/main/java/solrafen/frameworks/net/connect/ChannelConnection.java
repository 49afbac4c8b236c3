/*
 * Presents an NIO SocketChannel as a Connection by delegating each operation to the channel;
 * setupConnection has nothing to prepare because reads and writes go straight to the channel.
 */
package solrafen.frameworks.net.connect;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ChannelConnection implements Connection
{
    private final SocketChannel mSocketChannel;


    public ChannelConnection(SocketChannel pSocketChannel)
    {
        // Rejecting null here turns a failed accept, such as a non-blocking
        // ServerSocketChannel.accept with no pending client, into IllegalArgumentException.
        if (pSocketChannel == null) throw new IllegalArgumentException("Null socket channel not allowed");
        mSocketChannel = pSocketChannel;
    }


    public SocketChannel getChannel()
    {
        return mSocketChannel;
    }

	@Override
	public void setupConnection() throws IOException {
	}

	@Override
	public boolean isConnected() {
		return mSocketChannel.isConnected();
	}

	@Override
	public boolean isOpen() {
		return mSocketChannel.isOpen();
	}

	@Override
	public Socket socket() {
		return mSocketChannel.socket();
	}

	@Override
	public void close() throws IOException {
		mSocketChannel.close();
	}

	@Override
	public int write(ByteBuffer pSrc) throws IOException {
		// A non-blocking channel may write fewer bytes than remain, so callers must check the
		// count; read likewise may return 0, and returns -1 at end of stream.
		return mSocketChannel.write(pSrc);
	}

	@Override
	public int read(ByteBuffer pDst) throws IOException {
		return mSocketChannel.read(pDst);
	}

    
}
