/*
 * Turns each callback from an upload, download or browse handler into one TrapMessage and sends it
 * at once on the link given at construction. Null strings and enums become empty strings, and null
 * byte buffers become empty buffers. File stats are copied field by field into the wire Stat type.
 * The dispatcher creates one instance per session and gives it to the handler, which then calls it
 * from whatever thread produces the event.
 */
package solrafen.transfer.proxy.protocol.avro;

import solrafen.browse.BrowseError;
import solrafen.browse.FileStat;
import solrafen.browse.ReplyInfo;
import solrafen.browse.ReplySize;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;
import solrafen.frameworks.net.link.Link;
import solrafen.transfer.proxy.DSink;
import solrafen.transfer.proxy.DSource;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.protocol.UploadConfigResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends every handler callback to the client as one TrapMessage on the session's link. It serves
 * upload, download and browse handlers alike. A failed send is thrown as UncheckedIOException,
 * whose cause (e.g. LinkClosedException) the handlers inspect.
 */
class AvroCallback implements DSink.DSinkCallback, DSource.DSourceCallback {

    /**
     * The same link the dispatcher reads requests from, so replies go out on the client's
     * connection.
     */
    private final Link<TrapMessage> mLink;

    AvroCallback(Link<TrapMessage> pLink) {
        mLink = pLink;
    }

    /**
     * Sends synchronously and only once per call; there is no retry. An IOException becomes
     * unchecked because the callback interfaces declare no checked exceptions.
     */
    private void send(Object pBody) {
        try {
            mLink.send(new TrapMessage(pBody));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Mapping null to "" means a string field of the message is never null when it comes through
     * this helper.
     */
    private static String str(Object pValue) {
        return pValue == null ? "" : pValue.toString();
    }

    /**
     * Sends the enum constant's name, for example an error constant, or "" when there is none.
     */
    private static String name(Enum<?> pValue) {
        return pValue == null ? "" : pValue.name();
    }

    private static ByteBuffer bytes(ByteBuffer pData) {
        // A view, so the sender's position is left untouched.
        return pData == null ? ByteBuffer.allocate(0) : pData.duplicate();
    }

    /**
     * pStat must not be null; null string fields inside it become "".
     */
    private static Stat toStat(FileStat pStat) {
        return new Stat(str(pStat.getName()), name(pStat.getType()), pStat.getPerms(), str(pStat.getUid()),
                        str(pStat.getGid()), str(pStat.getSymlinkName()), pStat.getSize(), pStat.getCreationTime(),
                        pStat.getLastModificationTime(), pStat.getLastAccessTime());
    }

    /**
     * A null array gives an empty list, and null entries are dropped: an array [a, null, b] gives
     * two Stats.
     */
    private static List<Stat> toStats(FileStat[] pFiles) {
        List<Stat> result = new ArrayList<>();
        if (pFiles != null) {
            for (FileStat f : pFiles) {
                if (f != null) {
                    result.add(toStat(f));
                }
            }
        }
        return result;
    }

    @Override
    public void transferCancelled(String pTransferId) {
        send(new TransferCancelled(pTransferId));
    }

    @Override
    public void transferFinished(String pTransferId, TrapError pError) {
        // With no error, the error field is sent as "".
        send(new TransferFinished(pTransferId, name(pError)));
    }

    @Override
    public void failTransfer(String pTransferId, TrapError pError, String pErrDesc) {
        send(new FailTransfer(pTransferId, name(pError), str(pErrDesc)));
    }

    @Override
    public void uploadTransferStarted(String pSessionId, long pMsId) {
        send(new UploadTransferStarted(pSessionId, pMsId));
    }

    @Override
    public void dataWritten(String pSessionId, long pOffset, long pLength) {
        send(new DataWritten(pSessionId, pOffset, pLength));
    }

    @Override
    public void handleUploadConfigResponse(String pSessionId, UploadConfigResponse pResp) {
        // pResp itself must not be null; only its error and message are mapped to "".
        send(new UploadConfigReply(pSessionId, pResp.getPartSize(), name(pResp.getError()), str(pResp.getErrMsg())));
    }

    @Override
    public void downloadTransferStarted(String pSessionId, long pMsId) {
        send(new DownloadTransferStarted(pSessionId, pMsId));
    }

    @Override
    public void handleData(String pSessionId, long pOffset, DataBuffer pData) {
        // duplicate shares the buffer's content, so the data is not copied before it is handed to
        // the link.
        send(new Data(pSessionId, pOffset, bytes(pData.asByteBuffer())));
    }

    @Override
    public void handleShmData(String pSessionId, long pOffset, NativeDataBuffer.Spec pSpec) {
        // Only the location of the shared-memory region is sent (path, offset, length); the client
        // reads the bytes there itself.
        send(new ShmData(pSessionId, pOffset, new ShmSpec(pSpec.getPath(), pSpec.getOffset(), pSpec.getLength())));
    }

    @Override
    public void remoteInfoResponse(String pSession, ReplyInfo pResponse) {
        List<String> drives = new ArrayList<>();
        if (pResponse.getDrives() != null) {
            // Null drive entries become "" and are kept, so the list has the same length and order
            // as the reply.
            pResponse.getDrives().forEach(d -> drives.add(str(d)));
        }
        send(new InfoResponse(pSession, new Info(str(pResponse.getPlatform()), str(pResponse.getVersion()),
                                                 str(pResponse.getLang()), str(pResponse.getTerritory()),
                                                 str(pResponse.getCodeset()), drives,
                                                 str(pResponse.getBrowseCaps()))));
    }

    @Override
    public void remoteStatResponse(String pSession, FileStat pStat) {
        // Unlike other fields, a null stat stays null in the message.
        send(new StatResponse(pSession, pStat == null ? null : toStat(pStat)));
    }

    @Override
    public void remoteLsResponse(String pSession, FileStat[] pFiles) {
        send(new LsResponse(pSession, toStats(pFiles)));
    }

    @Override
    public void remoteLsBatchResponse(String pSession, String pMarker, FileStat[] pFiles) {
        // The marker is passed through unchanged, including null.
        send(new LsBatchResponse(pSession, pMarker, toStats(pFiles)));
    }

    @Override
    public void remoteDuResponse(String pSession, ReplySize pSize) {
        send(new DuResponse(pSession, new Size(pSize.getSize(), pSize.getFileCount(), pSize.getDirCount(),
                                               pSize.getExcludedCount(), pSize.getFailedCount(),
                                               pSize.getSpecialCount())));
    }

    @Override
    public void remoteDfResponse(String pSession, String pResponse) {
        send(new DfResponse(pSession, str(pResponse)));
    }

    @Override
    public void remoteMd5sumResponse(String pSession, String pResponse) {
        send(new Md5sumResponse(pSession, str(pResponse)));
    }

    @Override
    public void remoteReadResponse(String pSession, ByteBuffer pData) {
        send(new ReadResponse(pSession, bytes(pData)));
    }

    @Override
    public void remoteBrowseResponse(String pSession, BrowseError pError) {
        // pError must not be null; its code and message may be.
        send(new BrowseReply(pSession, name(pError.getErrCode()), str(pError.getMessage())));
    }
}
