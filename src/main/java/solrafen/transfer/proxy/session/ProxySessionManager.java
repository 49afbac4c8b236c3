package solrafen.transfer.proxy.session;

import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TxListener;

import java.net.URI;

/**
 * Hands out the proxy sessions of the storages, one per storage account.
 */
public interface ProxySessionManager
{
    TrapServices getTrapServices();

    /**
     * @return the session for the uri's account, or null when no storage serves its scheme.
     */
    ProxySession getOrCreate(URI pUri, SessionConfig pConfig) throws InvalidRequestException;

    /**
     * The listener no longer uses the session; the last one to leave ends it.
     */
    void finishedWith(ProxySession pSession, TxListener pListener);

    boolean isDestroyed();

    void destroy();

    /**
     * Logs the sessions.
     *
     * @return the number of sessions.
     */
    int reportSessionsStatus();

    StorageDescriptor[] getAvailableStorages();

    /**
     * A storage, named by its uri schemes, that opens sessions on its accounts.
     */
    interface StorageDescriptor
    {
        String[] getSchemes();

        /**
         * @return the key of the account that the uri names: equal keys share one session.
         */
        String getSessionKey(URI pUri);

        ProxySession createSession(URI pUri, SessionConfig pConfig) throws InvalidRequestException;
    }
}
