/*
 * Defines the callbacks through which a proxy session reports transfer progress to its handler.
 * For each transfer it reports the start, with an error when the transfer could not start, and the
 * finalization with an end time or a finalization error keyed by transfer id. Reading listeners
 * also hear about each block read from storage, along with its buffer and attempt count, and they
 * decide the buffer's owner and release behaviour. Writing listeners hear about each block
 * written, along with its length. Both sides report the number of active workers and part
 * completions.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.io.buffer.DataBuffer;

/**
 * Hears the progress of the transfers that a proxy session runs for a handler.
 */
public interface TxListener
{
    /**
     * @param pError null when the transfer started, else why it could not.
     */
    void transferStarted(TrapTransfer pTransfer, Throwable pError);

    void transferFinalized(TrapTransfer pTransfer, long pEndTime);

    /**
     * Identifies the transfer by id only, unlike the other two transfer-level callbacks.
     */
    void transferFinalizationError(String pTransferId, long pStartTime, Throwable pError);

    /**
     * Download side: blocks read from the storage.
     */
    interface Reading extends TxListener
    {
        void blockTransferStarted(String pTransferId, long pSrcBlock, long pStartTime, int pActives);

        /**
         * @return the session uuid that owns the buffers read for this listener.
         */
        String getBufferDestinationOwnerUuid();

        /**
         * @return true when a buffer is released once sent, without waiting for the client.
         */
        boolean isAutoReleaseBuffer();

        /**
         * The block that was read arrives as a DataBuffer; isAutoReleaseBuffer tells whether it is
         * released once sent.
         */
        void blockTransferFinished(String pTransferId, long pSrcBlock, DataBuffer pBuffer, long pStartTime,
                                   long pEndTime, int pActives, int pAttemptCount);

        void blockTransferError(String pTransferId, long pSrcBlock, long pStartTime, Throwable pError, int pActives,
                                int pAttemptCount);

        void partTransferFinished(String pTransferId, long pDestBlock, long pLen, long pStartTime, long pEndTime,
                                  int pActives, int pAttemptCount);
    }

    /**
     * Upload side: blocks written to the storage.
     */
    interface Writing extends TxListener
    {
        /**
         * Unlike Reading.blockTransferStarted, this callback carries the length of the block being
         * written.
         */
        void blockTransferStarted(String pTransferId, long pDestBlock, long pLen, long pStartTime, int pActives);

        void blockTransferFinished(String pTransferId, long pDestBlock, long pLen, long pStartTime, long pEndTime,
                                   int pActives);

        void partTransferFinished(String pTransferId, long pDestBlock, long pLen, long pStartTime, long pEndTime,
                                  int pActives, int pAttemptCount);

        void blockTransferError(String pTransferId, long pDestBlock, long pLen, long pStartTime, Throwable pError,
                                int pActives, int pAttemptCount);
    }
}
