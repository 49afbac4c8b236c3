/*
 * Maps one uri scheme to proxy sessions. getSessionKey decides which uris may share a session, and
 * createSession opens an ObjectStore through the factory, tests its login on the uri's host as the
 * container, and wraps it in an ObjectSession. Every string meant for logs comes from
 * getLoggableKey, so it never carries the secret.
 */
package solrafen.transfer.proxy.storage;

import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.session.ProxySession;
import solrafen.transfer.proxy.session.ProxySessionManager;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * An object storage named by one uri scheme: one session per account (the uri's user info), over
 * the ObjectStore that the factory opens for it.
 */
public class ObjectStorage implements ProxySessionManager.StorageDescriptor
{
    private final String mScheme;
    private final ObjectStore.Factory mFactory;
    private final TrapServices mServices;

    public ObjectStorage(String pScheme, ObjectStore.Factory pFactory, TrapServices pServices)
    {
        mScheme = pScheme;
        mFactory = pFactory;
        mServices = pServices;
    }

    @Override
    public String[] getSchemes()
    {
        return new String[] {mScheme};
    }

    /**
     * @return the scheme, the account and a digest of the whole user info: a session opened with
     *         one secret is never shared with another secret.
     */
    @Override
    public String getSessionKey(URI pUri)
    {
        // The raw form is hashed, so two percent-encodings of one secret give two different keys.
        String info = pUri.getRawUserInfo();
        try
        {
            return getLoggableKey(pUri) + "#" + (info == null ? ""
                : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(info.getBytes(StandardCharsets.UTF_8))));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return scheme://ACCOUNT@, without the secret.
     */
    private String getLoggableKey(URI pUri)
    {
        String info = pUri.getRawUserInfo();
        return mScheme + "://" + (info == null ? "" : info.substring(0, info.indexOf(':') < 0 ? info.length()
            : info.indexOf(':')) + "@");
    }

    /**
     * Opens the account and checks its credentials on the uri's container.
     *
     * @throws InvalidRequestException INVALID_LOGIN_PASSWORD when the credentials are refused.
     */
    @Override
    public ProxySession createSession(URI pUri, SessionConfig pConfig) throws InvalidRequestException
    {
        ObjectStore store = null;
        try
        {
            store = mFactory.open(pUri);
            store.checkAccess(pUri.getHost());
        }
        catch (ObjectStore.Failure e)
        {
            // Only a refused login ends here; a NOT_FOUND failure falls through and the session is
            // still created over the store.
            if (e.getKind() == ObjectStore.Failure.Kind.AUTHENTICATION)
            {
                ObjectSession.closeQuietly(store);
                throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD, e.getMessage(), e);
            }
            // a missing container: its requests tell
        }
        catch (IOException | RuntimeException e)
        {
            // The store may still be null here when open itself failed.
            ObjectSession.closeQuietly(store);
            throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, "Cannot open " + getLoggableKey(pUri)
                + ": " + e.getMessage(), e);
        }
        return new ObjectSession(getLoggableKey(pUri), mScheme, store, mServices);
    }
}
