/*
 * Keeps the protocol state of one connection: no handler until OpenSession, then exactly one
 * handler for the rest of the link's life. open builds the handler from the message's kind and
 * wires an AvroCallback onto the shared link. dispatch checks the body type and, through as, the
 * handler type before calling the matching handler method. isFinished tells the link framework
 * when to stop reading, and destroy detaches the handler and disconnects it. Requests that do not
 * fit the session throw from dispatch; replies only ever travel through the callback.
 */
package solrafen.transfer.proxy.protocol.avro;

import solrafen.browse.BrowseFilter;
import solrafen.browse.BrowseHandler;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;
import solrafen.frameworks.ipc.link.Dispatcher;
import solrafen.frameworks.net.link.Link;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.meta.TimeStamps;
import solrafen.transfer.proxy.DSink;
import solrafen.transfer.proxy.DSource;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapHandler;
import solrafen.transfer.proxy.TrapHandlerFactory;
import solrafen.transfer.proxy.handler.AbstractDHandler;
import solrafen.transfer.proxy.handler.CloudMetadata;
import solrafen.transfer.proxy.handler.TransferSectionOption;
import solrafen.transfer.proxy.protocol.UploadConfigRequest;
import solrafen.transfer.proxy.session.BrowseSessionConfig;
import solrafen.transfer.proxy.session.TransferSessionConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one connection. The first message must be OpenSession: it creates the session handler
 * through the factory and gives it an AvroCallback on the same link. Each later request is passed
 * to the matching handler method; replies go back through the callback, so dispatch never
 * returns one. Disconnect, or any message before OpenSession, ends the connection, and destroy()
 * (run when the connection closes, however it ends) disconnects the handler once.
 */
class AvroDispatcher implements Dispatcher<TrapMessage> {

    private static final Logger sLog = LoggerFactory.getLogger(AvroDispatcher.class);

    private final TrapHandlerFactory mFactory;
    private final Link<TrapMessage> mLink;
    /**
     * Guarded by this. It is null before a successful open and after destroy; it is set once and
     * never replaced.
     */
    private BrowseHandler mHandler;

    AvroDispatcher(TrapHandlerFactory pFactory, Link<TrapMessage> pLink) {
        mFactory = pFactory;
        mLink = pLink;
    }

    @Override
    public boolean isFinished(TrapMessage pMsg) {
        Object body = pMsg.getBody();
        // For example, Disconnect always ends the connection; a RemoteLs arriving before a session
        // exists also ends it; OpenSession is let through while there is no handler.
        return body instanceof Disconnect || (getHandler() == null && !(body instanceof OpenSession));
    }

    @Override
    public void destroy() {
        BrowseHandler h;
        synchronized (this) {
            h = mHandler;
            mHandler = null;
        }
        if (h instanceof TrapHandler t) {
            t.disconnect();
        }
    }

    private synchronized BrowseHandler getHandler() {
        return mHandler;
    }

    private void open(OpenSession pOpen) {
        // A second OpenSession throws out of dispatch and leaves the existing session untouched.
        if (getHandler() != null) {
            throw new IllegalStateException("Session already open, " + pOpen + " ignored");
        }
        String uuid = pOpen.getSessionUuid();
        BrowseHandler h = null;
        try {
            // Upload and download sessions carry the chunk size to the factory; a browse session
            // gets only the uuid.
            h = switch (pOpen.getKind()) {
                case UPLOAD -> mFactory.createTrapHandler(
                        new TransferSessionConfig(uuid, TransferDirection.UPLOAD, pOpen.getChunkSize()));
                case DOWNLOAD -> mFactory.createTrapHandler(
                        new TransferSessionConfig(uuid, TransferDirection.DOWNLOAD, pOpen.getChunkSize()));
                case BROWSE -> mFactory.createBrowseHandler(new BrowseSessionConfig(uuid));
            };
            if (h == null) {
                throw new IllegalStateException("No handler created");
            }
            // The first matching type wins, so a handler that is both a DSink and a DSource is set
            // through the DSink branch. The same callback object is used either way.
            AvroCallback cb = new AvroCallback(mLink);
            if (h instanceof DSink s) {
                s.setCallback(cb);
            } else if (h instanceof DSource s) {
                s.setCallback(cb);
            } else if (h instanceof AbstractDHandler a) {
                a.setCallback(cb);
            } else {
                throw new IllegalStateException("No callback can be set on " + h);
            }
        } catch (RuntimeException e) {
            // The client learns of the failure by the link closing; the next receive sees it.
            sLog.error("Could not open session " + pOpen + ": " + e, e);
            // mHandler stays null, so the session is not opened, and later requests other than
            // OpenSession end the connection.
            if (h instanceof TrapHandler t) {
                t.disconnect();
            }
            mLink.close();
            return;
        }
        // The handler becomes visible only after its callback is set, so no request can reach it
        // while it has no way to reply.
        synchronized (this) {
            mHandler = h;
        }
    }

    private <H> H as(Class<H> pType, Object pRequest) {
        BrowseHandler h = getHandler();
        // A missing handler also fails here, because isInstance(null) is false.
        if (!pType.isInstance(h)) {
            throw new IllegalStateException(pRequest.getClass().getSimpleName() + " not supported by session " + h);
        }
        return pType.cast(h);
    }

    private static TimeStamps toTimes(Times pTimes) {
        // Absent times map to null rather than to a TimeStamps of zeros.
        return pTimes == null ? null
                : new TimeStamps(pTimes.getLastModifiedTime(), pTimes.getAccessTime(), pTimes.getCreationTime());
    }

    private static BrowseFilter toFilter(Filter pFilter) {
        return pFilter == null ? null
                : new BrowseFilter(toArray(pFilter.getIncluded()), toArray(pFilter.getExcluded()),
                                   pFilter.getPartialSuffix(), pFilter.getResumeSuffix(), pFilter.getSourceBase());
    }

    private static String[] toArray(List<String> pList) {
        return pList == null ? null : pList.toArray(new String[0]);
    }

    private static void startUpload(DSink pSink, StartUpload pReq) {
        Section s = pReq.getSection();
        CloudMetadata[] meta = null;
        if (pReq.getMetadata() != null) {
            // A null metadata list gives a null array; an empty list gives an empty array.
            meta = pReq.getMetadata().stream().map(m -> new CloudMetadata(m.getKey(), m.getValue()))
                    .toArray(CloudMetadata[]::new);
        }
        // A missing section means no TransferSectionOption.
        pSink.startUploadTransfer(pReq.getTransferId(), pReq.getUri(), pReq.getSize(), pReq.getOverwrite(),
                                  toTimes(pReq.getTimes()),
                                  s == null ? null : new TransferSectionOption(s.getTransferUniqueId(),
                                                                               s.getStartOffset(), s.getLength()),
                                  meta);
    }

    /**
     * Always returns null: any reply is sent through the session's AvroCallback instead.
     */
    @Override
    public TrapMessage dispatch(TrapMessage pMsg) {
        Object b = pMsg.getBody();
        if (b instanceof OpenSession m) {
            open(m);
        } else if (b instanceof CancelTransfer m) {
            // Enum.valueOf throws IllegalArgumentException for an error name it does not know.
            as(TrapHandler.class, m).cancelTransfer(m.getTransferId(), TrapError.valueOf(m.getError()));
        } else if (b instanceof FinishTransfer m) {
            as(TrapHandler.class, m).finishTransfer(m.getTransferId());
        } else if (b instanceof StartUpload m) {
            startUpload(as(DSink.class, m), m);
        } else if (b instanceof Data m) {
            // The message's ByteBuffer is wrapped rather than copied.
            as(DSink.class, m).handleData(m.getTransferId(), m.getOffset(), new ByteBufferDataBuffer(m.getData()));
        } else if (b instanceof ShmData m) {
            ShmSpec s = m.getSpec();
            as(DSink.class, m).handleShmData(m.getTransferId(), m.getOffset(),
                                             new NativeDataBuffer.Spec(s.getPath(), s.getOffset(), s.getLength()));
        } else if (b instanceof GetUploadConfig m) {
            as(DSink.class, m).getUploadConfig(m.getRequestId(), new UploadConfigRequest(m.getUri(), m.getSize()));
        } else if (b instanceof StartDownload m) {
            as(DSource.class, m).startDownloadTransfer(m.getTransferId(), m.getUri(), m.getSize());
        } else if (b instanceof ReadData m) {
            as(DSource.class, m).readData(m.getTransferId(), m.getBlock());
        } else if (b instanceof ReleaseData m) {
            as(DSource.class, m).releaseData(m.getTransferId(), m.getBlock());
        } else if (b instanceof RemoteInfo m) {
            as(BrowseHandler.class, m).remoteInfo(m.getSession(), m.getNode());
        } else if (b instanceof RemoteStat m) {
            as(BrowseHandler.class, m).remoteStat(m.getSession(), m.getPath(), m.getHandleLink());
        } else if (b instanceof RemoteLs m) {
            as(BrowseHandler.class, m).remoteLs(m.getSession(), m.getPath(), toFilter(m.getFilter()));
        } else if (b instanceof RemoteLsBatch m) {
            as(BrowseHandler.class, m).remoteLsBatch(m.getSession(), m.getPath(), m.getMarker(), m.getRecursive(),
                                                     m.getHandleLink());
        } else if (b instanceof RemoteDu m) {
            as(BrowseHandler.class, m).remoteDu(m.getSession(), m.getPath(), toFilter(m.getFilter()));
        } else if (b instanceof RemoteMkdir m) {
            as(BrowseHandler.class, m).remoteMkdir(m.getSession(), m.getPath(), m.getRecursive(),
                                                   toTimes(m.getTimes()));
        } else if (b instanceof RemoteRm m) {
            as(BrowseHandler.class, m).remoteRm(m.getSession(), m.getPath(), m.getRecursive());
        } else if (b instanceof RemoteMv m) {
            as(BrowseHandler.class, m).remoteMv(m.getSession(), toArray(m.getSources()), m.getDestination());
        } else if (b instanceof RemoteCp m) {
            as(BrowseHandler.class, m).remoteCp(m.getSession(), toArray(m.getSources()), m.getDestination());
        } else if (b instanceof RemoteDf m) {
            as(BrowseHandler.class, m).remoteDf(m.getSession(), m.getPath());
        } else if (b instanceof RemoteMd5sum m) {
            as(BrowseHandler.class, m).remoteMd5sum(m.getSession(), m.getPath());
        } else if (b instanceof RemoteRead m) {
            as(BrowseHandler.class, m).remoteRead(m.getSession(), m.getPath(), m.getOffset(), m.getLength());
        } else if (b instanceof RemoteCreate m) {
            as(BrowseHandler.class, m).remoteCreate(m.getSession(), m.getPath(), m.getData(), toTimes(m.getTimes()));
        } else if (b instanceof CancelBrowse m) {
            as(BrowseHandler.class, m).cancelBrowse(m.getSession());
        } else {
            // A body that is not a request type, such as a reply or Disconnect, throws.
            throw new IllegalArgumentException("Not a request: " + b);
        }
        return null;
    }
}
