/*
 * Common contract for a connected byte channel, implemented over both a blocking Socket and an NIO
 * SocketChannel, plus process-wide buffer defaults. Defaults reads three system properties the
 * first time getDefaults is called and keeps the values, so properties changed afterwards have no
 * effect.
 */
package solrafen.frameworks.net.connect;

import solrafen.frameworks.config.ConfigProps;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public interface Connection
{
    public static final int KB = 1024;
    public static final int MB = 1024 * KB;
    /**
     * 64 KB, passed as the default for both buffer sizes when their properties are read.
     */
    public static final int DEFAULT_RCV_BUFFER_SIZE = 64 * KB;
    public static final int DEFAULT_SND_BUFFER_SIZE = 64 * KB;
    /**
     * Names of the system properties read by Defaults.
     */
    public static final String DISABLE_RCV_BUFFER_SETTING_PROP = "solrafen.server.disable-rcv-buffer-setting";
    public static final String DEFAULT_RCV_BUFFER_SIZE_PROP = "solrafen.connect.default.rcv-buffer";
    public static final String DEFAULT_SND_BUFFER_SIZE_PROP = "solrafen.connect.default.snd-buffer";



    /**
     * Lazily built singleton; every accessor returns a value fixed at construction.
     */
    public static final class Defaults
    {
        private static Defaults sDefaults = null;
        private final int mReceiveBufferSize;
    	private final int mSendBufferSize;
    	private final boolean mServerDisableRcvBufferSetting;

        private Defaults()
        {
            // Each value comes from System properties, with the constants above passed as
            // defaults.
            mReceiveBufferSize = ConfigProps.getIntProperty(System.getProperties(), DEFAULT_RCV_BUFFER_SIZE_PROP, DEFAULT_RCV_BUFFER_SIZE);
            mSendBufferSize = ConfigProps.getIntProperty(System.getProperties(), DEFAULT_SND_BUFFER_SIZE_PROP, DEFAULT_SND_BUFFER_SIZE);
            mServerDisableRcvBufferSetting = ConfigProps.getBoolProperty(System.getProperties(), DISABLE_RCV_BUFFER_SETTING_PROP, false);
        }


        public boolean getServerDisableRcvBufferSetting()
        {
            return mServerDisableRcvBufferSetting;
        }

    	public int getReceiveBufferSize()
        {
            return mReceiveBufferSize;
        }

		public int getSendBufferSize() {
			return mSendBufferSize;
		}


        /**
         * Synchronized so concurrent first calls construct only one instance.
         */
        public static synchronized Defaults getDefaults()
        {
            if (sDefaults == null) sDefaults = new Defaults();
            return sDefaults;
        }
    }






	/**
	 * Prepares the connection for read and write; for SocketConnection the streams exist only
	 * after this call.
	 */
	void setupConnection() throws IOException;

    boolean isConnected();

    /**
     * Unlike isConnected, meant to report false once the connection is closed.
     */
    boolean isOpen();

    Socket socket();

    void close() throws IOException;

    int write(ByteBuffer pSrc) throws IOException;

    int read(ByteBuffer pDst) throws IOException;

}
