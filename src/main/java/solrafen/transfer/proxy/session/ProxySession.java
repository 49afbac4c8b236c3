/*
 * Defines a storage session shared by several handlers: each registers through addUser and leaves
 * through removeUser, and close ends the session. Outcomes reach callers asynchronously through
 * the TxListener given at startTransfer or getUploadConfig. An upload uses getUploadConfig and
 * startTransfer, then write for each block, then finishTransfer. A download alternates read and
 * releaseData for each block. transferFinished drops a transfer that has been finalized.
 */
package solrafen.transfer.proxy.session;

import solrafen.frameworks.browse.AsyncBrowseSession;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TxListener;

/**
 * A session on one storage account, shared by the handlers that use it. It runs their transfers
 * and browse actions and reports through their listeners.
 */
public interface ProxySession
{
    /**
     * @return the key of the session, safe to log.
     */
    String getSessionKey();

    /**
     * The default user hooks do nothing, so implementations that do not share sessions can ignore
     * them.
     */
    boolean hasTransfers();

    int getActiveTransfers();

    /**
     * Starts a transfer; the listener hears transferStarted once it started or failed.
     */
    void startTransfer(TrapTransfer pTransfer, TxListener pListener) throws InvalidRequestException;

    /**
     * @return true when the transfer was cancelled.
     */
    boolean cancelTransfer(String pTransferId) throws InvalidRequestException;

    /**
     * Completes the transfer once its data is stored.
     *
     * @return the finished transfer, or null when its listener hears of it later.
     */
    TrapTransfer finishTransfer(String pTransferId) throws InvalidRequestException;

    /**
     * Forgets a finalized transfer.
     */
    void transferFinished(String pTransferId);

    /**
     * Takes a transfer id like the other per-transfer methods, but declares no
     * InvalidRequestException.
     */
    boolean isTransferCanceled(String pTransferId);

    /**
     * Download: reads one block into a buffer for the transfer's listener.
     */
    void read(String pTransferId, long pBlock) throws InvalidRequestException;

    /**
     * Download: the client is done with the block's buffer.
     */
    void releaseData(String pTransferId, long pBlock) throws InvalidRequestException;

    /**
     * Upload: stores one block.
     */
    void write(String pTransferId, long pBlock, DataBuffer pBuffer) throws InvalidRequestException;

    /**
     * Upload: binds the transfer to the session and sets its part size.
     */
    void getUploadConfig(TrapTransfer pTransfer, TxListener.Writing pListener) throws InvalidRequestException;

    /**
     * Browse requests use this session object instead of going through the transfer methods.
     */
    AsyncBrowseSession getBrowseSession();

    /**
     * A handler with that config uses the session: the manager tells it on each getOrCreate, so
     * that a shared session knows each user's settings (chunk size).
     */
    default void addUser(SessionConfig pConfig)
    {
    }

    /**
     * The listener's handler no longer uses the session: its transfers are dropped.
     */
    default void removeUser(TxListener pListener)
    {
    }

    /**
     * Ends the session once no handler uses it.
     */
    void close();
}
