/*
 * Declares session-keyed remote file operations (info, stat, listing, paged listing, disk usage,
 * mkdir, remove, move, copy, free space, checksum, read and create) plus a cancel, and none of
 * them returns a value. The nested BrowseCallback declares the matching response methods, and each
 * takes the session string first. remoteBrowseResponse carries a BrowseError instead of data.
 * Paged listing alternates remoteLsBatch and remoteLsBatchResponse, feeding each returned marker
 * into the next request.
 */
package solrafen.browse;

import solrafen.meta.TimeStamps;

import java.nio.ByteBuffer;

public interface BrowseHandler {

    void remoteInfo(String pSession, final String pNode);

    void remoteStat(String pSession, final String pPath, final boolean pHandleLink);

    void remoteLs(String pSession, final String pPath, final BrowseFilter pFilter);

    void remoteLsBatch( String pSession, final String pPath, final String pMarker, final boolean pRecursive,
                        final boolean pHandleLink );

    void remoteDu(String pSession, final String pPath, final BrowseFilter pFilter);

    void remoteMkdir(String pSession, final String pPath, final boolean pRecursive, final TimeStamps pTimeStamps);

    void remoteRm(String pSession, final String pPath, final boolean pRecursive);

    /**
     * pSources is an array, so several paths go to one destination in a single call.
     */
    void remoteMv(String pSession, final String[] pSources, final String pDestination);

    void remoteCp(String pSession, final String[] pSources, final String pDestination);

    void remoteDf(String pSession, final String pPath);

    void remoteMd5sum(String pSession, final String pPath);

    /**
     * pOffset is a long and pLength an int, so one read can start anywhere in a large file but
     * asks for at most Integer.MAX_VALUE bytes.
     */
    void remoteRead(String pSession, final String pPath, long pOffset, final int pLength);

    void remoteCreate(String pSession, final String pPath, final ByteBuffer pData, final TimeStamps pTimeStamps);

    void cancelBrowse(String pSession);

    public interface BrowseCallback {

        void remoteInfoResponse(String pSession, final ReplyInfo pResponse);

        void remoteStatResponse(String pSession, final FileStat pStat);

        void remoteLsResponse(String pSession, final FileStat[] pFiles);

        /**
         * The marker is the one to give remoteLsBatch for the next page, null on the last page.
         */
        void remoteLsBatchResponse( String pSession, final String pMarker, final FileStat[] pFiles );

        void remoteDuResponse(String pSession, final ReplySize pSize);

        void remoteDfResponse(String pSession, final String pResponse);

        void remoteMd5sumResponse(String pSession, final String pResponse);

        void remoteReadResponse(String pSession, final ByteBuffer pData);

        void remoteBrowseResponse(String pSession, final BrowseError pError);

    }
}
