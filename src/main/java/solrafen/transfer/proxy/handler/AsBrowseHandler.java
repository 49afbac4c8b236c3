/*
 * Ties browse sessions to their proxy sessions. Each session passed to createAndCheck is kept in a
 * set, and its browse session is returned wrapped with the URI. On disconnect the base disconnect
 * runs first. Then every kept session is handed back to the session manager with finishedWith, and
 * the set is emptied. Transfer start notifications are ignored.
 */
package solrafen.transfer.proxy.handler;

import solrafen.browse.BrowseHandler;
import solrafen.transfer.proxy.session.BrowseSessionConfig;
import solrafen.transfer.proxy.session.ProxySession;
import solrafen.transfer.proxy.session.ProxySessionManager;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

public class AsBrowseHandler extends AbstractDHandler implements BrowseHandler
{
    private final Set<ProxySession> mPSessions = new HashSet<>();

    public AsBrowseHandler(ProxySessionManager pSessionManager, BrowseSessionConfig pConfig)
    {
        super(pSessionManager, pConfig);
    }

    @Override
    protected void notifyTransferStarted(TrapTransfer pTransfer) { }


    public void setCallback(BrowseCallback pCallback)
    {
        mCallback = pCallback;
    }

    @Override
    protected BrowseSessionInfo createAndCheck(String pId, URI pUri, ProxySession pProxySession)
    {
        // The HashSet holds each session once, so a session reached from several ids is released
        // only once in disconnect.
        mPSessions.add(pProxySession);
        return new BrowseSessionInfo(pUri, pProxySession.getBrowseSession());
    }

    @Override
    public void disconnect()
    {
        super.disconnect();

        for (ProxySession s : mPSessions)
        {
            mSessionManager.finishedWith(s, this);
        }

        mPSessions.clear();
    }
}
