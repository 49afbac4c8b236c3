/*
 * Maps browse operations onto an object store as a file tree: the URI host names the container,
 * and the path without its slashes names the object key. Every public operation wraps its work in
 * run, which submits a browse action to the shared executor and turns store failures into browse
 * error codes. find and get resolve a key to a file object, to a "key/" marker object, or to a
 * directory implied only by keys below it. Listings page through the store with a marker,
 * PAGE_SIZE keys at a time. Recursive work (du, rm, cp, mv) first collects every key with listAll
 * and checks for interruption between store calls.
 */
package solrafen.transfer.proxy.storage;

import solrafen.browse.BrowseFilter;
import solrafen.frameworks.browse.AsyncBrowseSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.HasDu;
import solrafen.frameworks.browse.RemoteDu;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.browse.job.BrowseActionListener;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.DataBuffer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Browsing of an object session's storage. Directories are key prefixes; mkdir marks one with an
 * empty "dir/" object. Each operation runs as a browse action on the session's pool.
 */
class ObjectBrowseSession implements AsyncBrowseSession
{
    /**
     * Keys asked of the store per listing request; listAll and remoteLs keep requesting pages
     * until the returned next marker is null.
     */
    private static final int PAGE_SIZE = 1000;

    /**
     * Only used in the text that remoteInfo returns.
     */
    private final String mScheme;
    private final ObjectStore mStore;
    /**
     * Shared with the owning session's transfer jobs; when it rejects an action, the listener is
     * told that the session is closed.
     */
    private final Executor mExecutor;

    ObjectBrowseSession(String pScheme, ObjectStore pStore, Executor pExecutor)
    {
        mScheme = pScheme;
        mStore = pStore;
        mExecutor = pExecutor;
    }

    /**
     * Runs the work as a browse action; storage failures become browse errors.
     */
    private <V> void run(BrowseActionListener<V> pListener, Callable<V> pWork)
    {
        // The action's task rethrows store failures as BrowseException: a NOT_FOUND failure
        // becomes NO_SUCH_FILE_OR_DIRECTORY, and any other failure kind becomes
        // SESSION_AUTHENTICATION_FAILURE.
        BrowseAction<V> action = new BrowseAction<V>(() -> {
            try
            {
                return pWork.call();
            }
            catch (ObjectStore.Failure e)
            {
                throw new BrowseException(e.getKind() == ObjectStore.Failure.Kind.NOT_FOUND
                    ? BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY : BrowseErrCode.SESSION_AUTHENTICATION_FAILURE,
                    e.getMessage(), e);
            }
            catch (InterruptedIOException e)
            {
                // Interruption passes through unchanged, so a canceled action is not reported as
                // an I/O error; this catch must stay ahead of the IOException one because
                // InterruptedIOException extends IOException.
                throw e;
            }
            catch (IOException e)
            {
                throw new BrowseException(BrowseErrCode.IO_ERROR, e.getMessage(), e);
            }
        }, pListener);
        try
        {
            mExecutor.execute(action);
        }
        catch (RejectedExecutionException e)
        {
            // A shut-down executor rejects the action, and the listener then hears the failure
            // directly on the caller's thread instead of from the pool.
            pListener.actionFailed(action, "Session closed", new BrowseException(BrowseErrCode.SESSION_INITIATION_ERROR,
                "Session closed", e));
        }
    }

    /**
     * Polled inside loops over keys and buffers, so an action whose pool thread is interrupted
     * stops between store calls instead of running to the end.
     */
    private static void checkCanceled() throws InterruptedIOException
    {
        if (Thread.currentThread().isInterrupted())
        {
            throw new InterruptedIOException("Cancelled");
        }
    }

    private static String key(URI pUri)
    {
        // getKey drops the leading slashes and trailing ones are stripped here, so that "a/b" and
        // "a/b/" address the same key and the container root gives the empty key.
        return RemoteFile.stripTrailingSlashes(ObjectSession.getKey(pUri));
    }

    private static RemoteFile toRemoteFile(ObjectStore.StoredObject pObject)
    {
        // The leading slash turns keys into absolute paths, and a marker object such as "a/" loses
        // its trailing slash so it shows as the directory path "/a".
        return new RemoteFile(RemoteFile.stripTrailingSlashes("/" + pObject.getKey()), ObjectSession.toFileInfo(pObject));
    }

    private static RemoteFile directory(String pKey)
    {
        // A directory implied by a prefix has no object behind it, so it gets length 0, no time
        // stamps and mode 0755.
        return new RemoteFile("/" + pKey, new RemoteFile.FileInfo(true, 0, 0, null, 0755));
    }

    private static BrowseException notFound(String pContainer, String pKey)
    {
        return new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "No such file or directory: " + pContainer
            + "/" + pKey);
    }

    /**
     * @return the file, the directory (marked or implied by keys under it), or null.
     */
    private RemoteFile find(String pContainer, String pKey, boolean pFileToo) throws IOException
    {
        // Without a host there is no container, so nothing can be found.
        if (pContainer == null)
        {
            return null;
        }
        // The empty key is the container root, which is reported as a directory once checkAccess
        // on the container returns.
        if (pKey.isEmpty())
        {
            mStore.checkAccess(pContainer);
            return directory("");
        }
        // A URI path ending in "/" (pFileToo false) skips the plain object lookup, so only
        // directories match; otherwise a file object wins over a directory of the same name.
        ObjectStore.StoredObject object = pFileToo ? mStore.stat(pContainer, pKey) : null;
        if (object == null)
        {
            // Next comes the "key/" marker object that remoteMkdir writes.
            object = mStore.stat(pContainer, pKey + "/");
        }
        if (object != null)
        {
            return toRemoteFile(object);
        }
        // Last, a directory exists implicitly when any key starts with "key/"; a listing of a
        // single key is enough to tell.
        return mStore.list(pContainer, pKey + "/", false, null, 1).getObjects().isEmpty() ? null : directory(pKey);
    }

    private RemoteFile get(URI pUri) throws IOException, BrowseException
    {
        RemoteFile file = find(pUri.getHost(), key(pUri), !pUri.getPath().endsWith("/"));
        if (file == null)
        {
            throw notFound(pUri.getHost(), key(pUri));
        }
        return file;
    }

    /**
     * @return one page of the directory's entries, with their time stamps when asked.
     */
    private List<RemoteFile> list(String pContainer, String pKey, boolean pRecursive, String pMarker, boolean pMeta,
                                  String[] pNextMarker) throws IOException
    {
        // The root lists from the empty prefix; any other directory lists from "key/", so "ab" is
        // never listed under "a".
        String prefix = pKey.isEmpty() ? "" : pKey + "/";
        ObjectStore.Page page = mStore.list(pContainer, prefix, pRecursive, pMarker, PAGE_SIZE);
        List<RemoteFile> result = new ArrayList<RemoteFile>();
        for (ObjectStore.StoredObject object : page.getObjects())
        {
            checkCanceled();
            // The directory's own marker object is skipped, so a directory never lists itself.
            if (object.getKey().equals(prefix))
            {
                continue;
            }
            ObjectStore.StoredObject stat = object;
            // When time stamps are asked for and the listing carried no metadata, each entry is
            // stat'ed; a null stat falls back to the listed entry.
            if (pMeta && (object.getMetadata() == null || object.getMetadata().isEmpty()))
            {
                stat = mStore.stat(pContainer, object.getKey());
            }
            result.add(toRemoteFile(stat == null ? object : stat));
        }
        // The next marker leaves through the one-element array because the return value already
        // holds the entries; null means this was the last page.
        pNextMarker[0] = page.getNextMarker();
        return result;
    }

    /**
     * @return every key under the prefix, in order.
     */
    private List<ObjectStore.StoredObject> listAll(String pContainer, String pPrefix) throws IOException
    {
        List<ObjectStore.StoredObject> result = new ArrayList<ObjectStore.StoredObject>();
        // A null marker starts at the first key, and each page's next marker is fed into the
        // following request until the store returns null.
        String marker = null;
        do
        {
            checkCanceled();
            ObjectStore.Page page = mStore.list(pContainer, pPrefix, true, marker, PAGE_SIZE);
            result.addAll(page.getObjects());
            marker = page.getNextMarker();
        }
        while (marker != null);
        return result;
    }

    @Override
    public boolean hasSymlinkSupport()
    {
        return false;
    }

    @Override
    public void remoteInfo(URI pUri, BrowseActionListener<String> pListener)
    {
        run(pListener, () -> {
            // Without a host only the store itself is described; with one, the container's access
            // is checked first so that an unusable container fails the action.
            if (pUri.getHost() != null)
            {
                mStore.checkAccess(pUri.getHost());
            }
            return mScheme + " object storage " + mStore + (pUri.getHost() == null ? "" : ", container: "
                + pUri.getHost());
        });
    }

    @Override
    public void remoteStat(URI pUri, boolean pMeta, BrowseActionListener<RemoteLs> pListener)
    {
        run(pListener, () -> {
            RemoteFile file = get(pUri);
            return new RemoteLs(pUri, file, new RemoteFile[] {file}, null);
        });
    }

    @Override
    public void remoteLs(URI pUri, BrowseFilter pFilter, BrowseActionListener<RemoteLs> pListener)
    {
        run(pListener, () -> {
            // A file target is listed as itself.
            RemoteFile target = get(pUri);
            if (!target.getFileInfo().isDirectory())
            {
                return new RemoteLs(pUri, target, new RemoteFile[] {target}, null);
            }
            List<RemoteFile> entries = new ArrayList<RemoteFile>();
            String[] marker = new String[1];
            // Pages are fetched until the marker is null, so the whole directory is gathered
            // before the listener hears anything; the filter sees each entry's path and directory
            // flag.
            do
            {
                for (RemoteFile f : list(pUri.getHost(), key(pUri), false, marker[0], true, marker))
                {
                    if (pFilter == null || pFilter.isSelected(f.getPath(false), f.getFileInfo().isDirectory()))
                    {
                        entries.add(f);
                    }
                }
            }
            while (marker[0] != null);
            return new RemoteLs(pUri, target, entries.toArray(new RemoteFile[entries.size()]), null);
        });
    }

    @Override
    public void remoteLsBatch(URI pUri, String pMarker, boolean pRecursive, boolean pMeta,
                              BrowseActionListener<RemoteLs> pListener)
    {
        run(pListener, () -> {
            // A follow-up batch (pMarker given) skips the existence lookup and treats the uri as a
            // directory, since the first batch already resolved it.
            RemoteFile target = pMarker == null ? get(pUri) : directory(key(pUri));
            if (!target.getFileInfo().isDirectory())
            {
                return new RemoteLs(pUri, target, new RemoteFile[] {target}, null);
            }
            String[] next = new String[1];
            List<RemoteFile> entries = list(pUri.getHost(), key(pUri), pRecursive, pMarker, pMeta, next);
            // The caller passes the returned next marker as pMarker for the following batch; null
            // ends the listing.
            return new RemoteLs(pUri, target, entries.toArray(new RemoteFile[entries.size()]), next[0]);
        });
    }

    /**
     * Counts the files and directories under the uri; a filter leaves out files and whole
     * directories.
     */
    @Override
    public void remoteDu(URI pUri, BrowseFilter pFilter, BrowseActionListener<HasDu> pListener)
    {
        run(pListener, () -> {
            RemoteFile target = get(pUri);
            RemoteDu du = new RemoteDu();
            if (!target.getFileInfo().isDirectory())
            {
                du.addFile(target.getFileInfo().getLength());
                return du;
            }
            // Same prefix rule as in list: empty for the root, else "key/".
            String prefix = key(pUri).isEmpty() ? "" : key(pUri) + "/";
            Set<String> dirs = new HashSet<String>();
            for (ObjectStore.StoredObject object : listAll(pUri.getHost(), prefix))
            {
                String key = object.getKey();
                boolean excluded = false;
                // Each "/" after the prefix ends one intermediate directory: for prefix "d/" and
                // key "d/a/b/f" the loop tests "d/a", then "d/a/b". A rejected directory excludes
                // the key and stops the walk, and the set counts each kept directory once however
                // many keys lie below it.
                for (int i = key.indexOf('/', prefix.length()); i >= 0 && !excluded; i = key.indexOf('/', i + 1))
                {
                    excluded = pFilter != null && !pFilter.isSelected("/" + key.substring(0, i), true);
                    if (!excluded)
                    {
                        dirs.add(key.substring(0, i));
                    }
                }
                // Marker objects count only through the directory names collected above.
                if (key.endsWith("/"))
                {
                    continue;
                }
                // Files under an excluded directory and files the filter rejects are counted as
                // excluded, without their size.
                if (excluded || pFilter != null && !pFilter.isSelected("/" + key, false))
                {
                    du.addExcluded();
                }
                else
                {
                    du.addFile(object.getSize());
                }
            }
            dirs.forEach(d -> du.addDirectory());
            return du;
        });
    }

    /**
     * @return false when the directory exists already.
     */
    @Override
    public void remoteMkdir(URI pUri, boolean pCreateParents, StatTimes pTimes, BrowseActionListener<Boolean> pListener)
    {
        run(pListener, () -> {
            String key = key(pUri);
            RemoteFile file = find(pUri.getHost(), key, true);
            if (file != null)
            {
                if (file.getFileInfo().isDirectory())
                {
                    // An existing directory, marked or implied, is not an error; it is only
                    // reported as not created.
                    return Boolean.FALSE;
                }
                throw new BrowseException(BrowseErrCode.IO_ERROR, "A file exists: " + pUri.getPath());
            }
            // The parent is the key up to its last slash: "a/b/c" gives "a/b", and a top-level "c"
            // gives the empty key, the container root.
            String parent = key.substring(0, Math.max(0, key.lastIndexOf('/')));
            // With pCreateParents nothing is checked or created for the parents, because keys
            // under a prefix make the parents exist implicitly.
            RemoteFile dir = pCreateParents ? null : find(pUri.getHost(), parent, true);
            if (!pCreateParents && (dir == null || !dir.getFileInfo().isDirectory()))
            {
                throw new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY, "No parent directory: " + pUri.getPath());
            }
            // The directory becomes an empty object named "key/", carrying the time stamps as user
            // metadata.
            mStore.put(pUri.getHost(), key + "/", ByteBuffer.allocate(0), ObjectSession.toMetadata(null, pTimes));
            return Boolean.TRUE;
        });
    }

    /**
     * Removes a file, or a directory: when forced with all it holds, else only when empty.
     */
    @Override
    public void remoteRm(URI pUri, boolean pForce, BrowseActionListener<Void> pListener)
    {
        run(pListener, () -> {
            RemoteFile target = get(pUri);
            String key = key(pUri);
            if (!target.getFileInfo().isDirectory())
            {
                mStore.delete(pUri.getHost(), key);
                return null;
            }
            // A container root is never removed, even when forced.
            if (key.isEmpty())
            {
                throw new BrowseException(BrowseErrCode.IO_ERROR, "Cannot remove the container: " + pUri.getHost());
            }
            // Every key under "key/" is collected before anything is deleted, so deleting cannot
            // disturb the paging markers.
            List<ObjectStore.StoredObject> objects = listAll(pUri.getHost(), key + "/");
            // Only the directory's own marker may exist for a removal that is not forced; any
            // other key means the directory has content.
            if (!pForce && objects.stream().anyMatch(o -> !o.getKey().equals(key + "/")))
            {
                throw new BrowseException(BrowseErrCode.IO_ERROR, "Directory not empty: " + pUri.getPath());
            }
            // Keys are deleted one at a time; an interruption stops between deletes and leaves the
            // remaining keys in place.
            for (ObjectStore.StoredObject object : objects)
            {
                checkCanceled();
                mStore.delete(pUri.getHost(), object.getKey());
            }
            return null;
        });
    }

    @Override
    public void remoteMv(URI[] pSources, URI pDest, BrowseActionListener<Void> pListener)
    {
        // A move copies each key and deletes the source key right after its copy.
        run(pListener, () -> copy(pSources, pDest, true));
    }

    @Override
    public void remoteCp(URI[] pSources, URI pDest, BrowseActionListener<Void> pListener)
    {
        run(pListener, () -> copy(pSources, pDest, false));
    }

    /**
     * Copies files and directory trees to the destination, or into it when it is a directory.
     */
    private Void copy(URI[] pSources, URI pDest, boolean pMove) throws IOException, BrowseException
    {
        String container = pDest.getHost();
        String dest = key(pDest);
        RemoteFile target = find(container, dest, true);
        // The copy goes into the destination when it exists as a directory or its path ends with
        // "/"; otherwise the destination key is the new name. Several sources need a directory as
        // destination.
        boolean into = target != null && target.getFileInfo().isDirectory() || pDest.getPath().endsWith("/");
        if (pSources.length > 1 && !into)
        {
            throw new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, "Not a directory: " + pDest.getPath());
        }
        for (URI src : pSources)
        {
            RemoteFile source = get(src);
            String key = key(src);
            // Copying into a directory appends the source's last segment: source "x/y" into "d"
            // gives "d/y", and into the root gives "y".
            String to = into ? (dest.isEmpty() ? "" : dest + "/") + key.substring(key.lastIndexOf('/') + 1) : dest;
            // An empty key on either side is a container root, which is never copied or
            // overwritten as an object.
            if (key.isEmpty() || to.isEmpty())
            {
                throw new BrowseException(BrowseErrCode.IO_ERROR, "Cannot copy a container: " + src.getPath());
            }
            if (!source.getFileInfo().isDirectory())
            {
                // A copy onto the same key in the same container is skipped, which also keeps a
                // move from deleting its only copy.
                if (!src.getHost().equals(container) || !key.equals(to))
                {
                    mStore.copy(src.getHost(), key, container, to);
                    if (pMove)
                    {
                        mStore.delete(src.getHost(), key);
                    }
                }
                continue;
            }
            // Slashes are appended before the prefix test, so copying "a" to "a/b" is refused
            // while copying "a" to "ab" is not.
            if (src.getHost().equals(container) && (to + "/").startsWith(key + "/"))
            {
                throw new BrowseException(BrowseErrCode.IO_ERROR, "Cannot copy a directory into itself: " + src.getPath());
            }
            for (ObjectStore.StoredObject object : listAll(src.getHost(), key + "/"))
            {
                checkCanceled();
                // Each key keeps its path below the source: with key "a" and destination "d/a",
                // object "a/x/f" becomes "d/a/x/f" and the marker "a/" becomes "d/a/".
                mStore.copy(src.getHost(), object.getKey(), container, to + object.getKey().substring(key.length()));
                if (pMove)
                {
                    mStore.delete(src.getHost(), object.getKey());
                }
            }
        }
        return null;
    }

    @Override
    public void remoteMd5sum(URI pUri, BrowseActionListener<String> pListener)
    {
        run(pListener, () -> {
            RemoteFile file = get(pUri);
            if (file.getFileInfo().isDirectory())
            {
                throw new BrowseException(BrowseErrCode.IO_ERROR, "Is a directory: " + pUri.getPath());
            }
            // A new MessageDigest is created per call, so concurrent actions never share digest
            // state.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The object is read 1 MiB at a time up to the length from the lookup; a read
            // returning zero or less ends the loop early with what was digested so far.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            for (long offset = 0; offset < file.getFileInfo().getLength(); )
            {
                checkCanceled();
                buffer.clear();
                int read = mStore.read(pUri.getHost(), key(pUri), offset, buffer);
                if (read <= 0)
                {
                    break;
                }
                // flip exposes only the bytes just read to the digest.
                md5.update(buffer.flip());
                offset += read;
            }
            // Lower-case hex of the 16-byte digest.
            return HexFormat.of().formatHex(md5.digest());
        });
    }

    /**
     * Reads up to pLen bytes from the offset, into the buffer when one is given.
     */
    @Override
    public void remoteRead(URI pUri, DataBuffer pBuffer, long pOffset, int pLen,
                           BrowseActionListener<DataBuffer> pListener)
    {
        run(pListener, () -> {
            // A given buffer is filled in place; otherwise a heap buffer of pLen bytes is made,
            // with a negative length counting as zero.
            ByteBuffer target = pBuffer == null ? ByteBuffer.allocate(Math.max(0, pLen)) : pBuffer.asByteBuffer();
            // The limit caps the read at both the capacity and pLen: a 4096-byte buffer with pLen
            // 100 reads at most 100 bytes.
            target.limit(Math.min(target.capacity(), Math.max(0, pLen)));
            // A zero-length read transfers nothing, so the object's existence is checked with a
            // stat instead.
            if (!target.hasRemaining() && mStore.stat(pUri.getHost(), key(pUri)) == null)
            {
                throw notFound(pUri.getHost(), key(pUri));
            }
            mStore.read(pUri.getHost(), key(pUri), pOffset, target);
            // flip makes the returned buffer span from its start to the last byte read.
            return new ByteBufferDataBuffer(target.flip());
        });
    }

    @Override
    public void remoteCreate(URI pUri, DataBuffer pData, StatTimes pTimes, BrowseActionListener<Void> pListener)
    {
        run(pListener, () -> {
            // An empty key or a path ending in "/" would name the container or a directory marker,
            // so neither is accepted as a file name.
            if (key(pUri).isEmpty() || pUri.getPath().endsWith("/"))
            {
                throw new BrowseException(BrowseErrCode.IO_ERROR, "Not a file name: " + pUri.getPath());
            }
            // The whole object is written in a single put, with the time stamps as user metadata.
            mStore.put(pUri.getHost(), key(pUri), pData.asByteBuffer(), ObjectSession.toMetadata(null, pTimes));
            return null;
        });
    }
}
