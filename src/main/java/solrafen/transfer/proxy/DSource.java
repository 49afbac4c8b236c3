/*
 * Serves a download: startDownloadTransfer opens a session for a file, readData asks for a number
 * of bytes and releaseData passes a length back; the start notice and the data arrive through the
 * DSourceCallback set by setCallback, tagged by session id and offset.
 */
package solrafen.transfer.proxy;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;

public interface DSource extends TrapHandler, TrapProperties
{
    public void startDownloadTransfer( String pSessionId,
                                       String pFileName,
                                       long pMsId );
    
    public void readData(String pSessionId, long pLength);
    
    public void releaseData(String pSessionId, long pLength);
    
    public void setCallback( DSourceCallback pSrcCallback );
    
    
    public interface DSourceCallback extends HandlerCallback
    {
        void downloadTransferStarted(String pSessionId, long pMsId);
        
        void handleData(String pSessionId, long pOffset, DataBuffer pData);
        
        void handleShmData(String pSessionId, long pOffset, NativeDataBuffer.Spec pSpec);
    }
}
