/*
 * Receives an upload for the proxy: startUploadTransfer opens a session for a named file of a
 * given size, file bytes then arrive by offset either in a DataBuffer or as a
 * NativeDataBuffer.Spec, and getUploadConfig asks for upload settings. Every method returns void,
 * so outcomes come back through the DSinkCallback installed by setCallback, each callback naming
 * the session id it concerns. TrapDaemon.createDSink builds these as DSinkHandler objects on the
 * shared session manager.
 */
package solrafen.transfer.proxy;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;
import solrafen.meta.TimeStamps;
import solrafen.transfer.proxy.handler.CloudMetadata;
import solrafen.transfer.proxy.handler.TransferSectionOption;
import solrafen.transfer.proxy.protocol.UploadConfigRequest;
import solrafen.transfer.proxy.protocol.UploadConfigResponse;

public interface DSink extends TrapHandler
{
    public void startUploadTransfer( String pSessionId, 
                                     String pFileName, 
                                     long pFileSize, 
                                     boolean pOverwrite,
                                     TimeStamps pTs,
                                     TransferSectionOption pSectOp,
                                     CloudMetadata[] pMetadata );
    
    public void handleData( String pSessionId, long pOffset, DataBuffer pData );
    
    public void handleShmData( String pSessionId, long pOffset, NativeDataBuffer.Spec pSpec);
    
    public void getUploadConfig(String pSessionId, UploadConfigRequest pReq);
    
    public void setCallback( DSinkCallback pSinkCallback );
    
    
    /**
     * dataWritten carries both offset and length, so progress can be matched by session id to the
     * offsets given in earlier handleData or handleShmData calls.
     */
    public interface DSinkCallback extends HandlerCallback
    {
        void uploadTransferStarted(String pSessionId, long pMsId);
        
        void dataWritten( String pSessionId, long pOffset, long pLength );
        
        void handleUploadConfigResponse( String pSessionId, UploadConfigResponse pResp );
    }
}
