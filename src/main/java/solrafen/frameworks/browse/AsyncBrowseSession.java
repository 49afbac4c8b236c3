/*
 * Declares storage operations that run asynchronously: each method takes a target URI and a
 * listener typed by the result it delivers. Lists and stats yield a RemoteLs, disk usage a HasDu,
 * checksums and info a String, and reads a DataBuffer. The result reaches the caller only through
 * the listener, never as a return value.
 */
package solrafen.frameworks.browse;

import solrafen.browse.BrowseFilter;
import solrafen.frameworks.browse.job.BrowseActionListener;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;

import java.net.URI;

/**
 * Browse operations on a storage. Each call starts an action and returns; the listener hears when
 * it starts, completes or fails. A BrowseException means the action could not start.
 */
public interface AsyncBrowseSession {
    boolean hasSymlinkSupport();

    void remoteInfo(URI pUri, BrowseActionListener<String> pListener) throws BrowseException;

    void remoteStat(URI pUri, boolean pMeta, BrowseActionListener<RemoteLs> pListener) throws BrowseException;

    void remoteLs(URI pUri, BrowseFilter pFilter, BrowseActionListener<RemoteLs> pListener) throws BrowseException;

    /**
     * Lists one page of entries. Pass the previous page's RemoteLs.getNextMarker() as pMarker to
     * continue the listing; a page whose next marker is null is the last.
     */
    void remoteLsBatch(URI pUri, String pMarker, boolean pRecursive, boolean pMeta,
                       BrowseActionListener<RemoteLs> pListener) throws BrowseException;

    void remoteDu(URI pUri, BrowseFilter pFilter, BrowseActionListener<HasDu> pListener) throws BrowseException;

    void remoteMkdir(URI pUri, boolean pCreateParents, StatTimes pTimes, BrowseActionListener<Boolean> pListener)
        throws BrowseException;

    void remoteRm(URI pUri, boolean pForce, BrowseActionListener<Void> pListener) throws BrowseException;

    void remoteMv(URI[] pSources, URI pDest, BrowseActionListener<Void> pListener) throws BrowseException;

    void remoteCp(URI[] pSources, URI pDest, BrowseActionListener<Void> pListener) throws BrowseException;

    void remoteMd5sum(URI pUri, BrowseActionListener<String> pListener) throws BrowseException;

    /**
     * @param pBuffer buffer to read into, or null to let the session allocate one.
     */
    void remoteRead(URI pUri, DataBuffer pBuffer, long pOffset, int pLen, BrowseActionListener<DataBuffer> pListener)
        throws BrowseException;

    void remoteCreate(URI pUri, DataBuffer pData, StatTimes pTimes, BrowseActionListener<Void> pListener)
        throws BrowseException;
}
