package solrafen.transfer.proxy;

import solrafen.browse.BrowseHandler;

/**
 * interface for handling TRAP commands.
 *
 */
public interface TrapHandler
    extends TrapDefaults, BrowseHandler
{
    /**
     * cancelation.
     * @param transferId id
     * @param err error
     */
    void cancelTransfer(String transferId, TrapError err);

    /**
     * end.
     * @param transferId id
     */
    void finishTransfer(String transferId);

    /**
     * disconnect.
     */
    void disconnect();

    /**
     * Callback from handlers to the controller.
     *
     */
    interface HandlerCallback
        extends BrowseCallback
    {
        /**
         * Transfer was cancelled.
         * @param transferId the transfer id
         */
        void transferCancelled(String transferId);

        /**
         * Transfer finished.
         * @param pTransferId transfer id
         * @param pError error
         */
        void transferFinished(String pTransferId, TrapError pError);

        /**
         * Transfer failed.
         * @param pTransferId transfer id
         * @param pError error
         * @param pErrDesc error description
         */
        void failTransfer(String pTransferId, TrapError pError, String pErrDesc);
    }
}
