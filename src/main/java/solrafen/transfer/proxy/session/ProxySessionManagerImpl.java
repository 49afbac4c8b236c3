package solrafen.transfer.proxy.session;

import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.storage.AzureObjectStore;
import solrafen.transfer.proxy.storage.ObjectStorage;
import solrafen.transfer.proxy.storage.S3ObjectStore;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TxListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one proxy session per storage account, shared by the handlers that use it, and ends it
 * when the last one hands it back.
 */
public class ProxySessionManagerImpl implements ProxySessionManager
{
    private static final Logger sLog = LoggerFactory.getLogger(ProxySessionManagerImpl.class);

    private final TrapServices mTrapServices;
    private final List<StorageDescriptor> mStorages = new ArrayList<StorageDescriptor>();
    private final Map<String, ProxySession> mSessions = new HashMap<String, ProxySession>();
    private final Map<ProxySession, Set<TxListener>> mUsers = new HashMap<ProxySession, Set<TxListener>>();
    private volatile boolean mDestroyed;

    public ProxySessionManagerImpl(TrapServices pTrapServices)
    {
        mTrapServices = pTrapServices;
    }

    /**
     * Registers the storages.
     */
    public void initializeServices()
    {
        mStorages.add(new ObjectStorage("s3", S3ObjectStore::new, mTrapServices));
        mStorages.add(new ObjectStorage("azu", AzureObjectStore::new, mTrapServices));
        sLog.info("Storages: " + mStorages.size());
    }

    @Override
    public TrapServices getTrapServices()
    {
        return mTrapServices;
    }

    private StorageDescriptor findStorage(String pScheme)
    {
        for (StorageDescriptor storage : mStorages)
        {
            for (String scheme : storage.getSchemes())
            {
                if (scheme.equalsIgnoreCase(pScheme))
                {
                    return storage;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized ProxySession getOrCreate(URI pUri, SessionConfig pConfig) throws InvalidRequestException
    {
        if (mDestroyed || pUri.getScheme() == null)
        {
            return null;
        }
        StorageDescriptor storage = findStorage(pUri.getScheme());
        if (storage == null)
        {
            return null;
        }
        String key = storage.getSessionKey(pUri);
        ProxySession session = mSessions.get(key);
        if (session == null)
        {
            session = storage.createSession(pUri, pConfig);
            mSessions.put(key, session);
            mUsers.put(session, new HashSet<TxListener>());
            sLog.info("New session [" + session.getSessionKey() + "]");
        }
        if (pConfig.getTxListener() != null)
        {
            mUsers.get(session).add(pConfig.getTxListener());
        }
        session.addUser(pConfig);
        return session;
    }

    @Override
    public void finishedWith(ProxySession pSession, TxListener pListener)
    {
        synchronized (this)
        {
            Set<TxListener> users = mUsers.get(pSession);
            if (users == null)
            {
                return;
            }
            users.remove(pListener);
            pSession.removeUser(pListener);
            if (!users.isEmpty())
            {
                return;
            }
            mUsers.remove(pSession);
            mSessions.values().remove(pSession);
        }
        sLog.info("Closing session [" + pSession.getSessionKey() + "]");
        pSession.close();
    }

    @Override
    public boolean isDestroyed()
    {
        return mDestroyed;
    }

    @Override
    public void destroy()
    {
        List<ProxySession> sessions;
        synchronized (this)
        {
            mDestroyed = true;
            sessions = new ArrayList<ProxySession>(mSessions.values());
            mSessions.clear();
            mUsers.clear();
        }
        for (ProxySession session : sessions)
        {
            session.close();
        }
    }

    @Override
    public synchronized int reportSessionsStatus()
    {
        for (Map.Entry<ProxySession, Set<TxListener>> e : mUsers.entrySet())
        {
            sLog.info("Session [" + e.getKey().getSessionKey() + "] handlers: " + e.getValue().size()
                + ", active transfers: " + e.getKey().getActiveTransfers());
        }
        return mSessions.size();
    }

    @Override
    public StorageDescriptor[] getAvailableStorages()
    {
        return mStorages.toArray(new StorageDescriptor[mStorages.size()]);
    }
}
