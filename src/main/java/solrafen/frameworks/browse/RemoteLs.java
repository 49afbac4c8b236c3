/*
 * Immutable result of a stat or list: the target entry, one page of entries and the marker for the
 * next page. isDirectory reads the target's FileInfo, and its answer decides both how getAllFiles
 * builds its array and how getStatistics describes the result.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.io.RemoteFile;

import java.net.URI;

/**
 * Result of a stat or list request: the target, and for a directory one page of its entries.
 */
public class RemoteLs {
    private final URI mUri;
    private final RemoteFile mTargetFile;
    private final RemoteFile[] mRemoteFiles;
    private final String mNextMarker;

    /**
     * @param pUri         the uri listed.
     * @param pTargetFile  the file or directory at the uri.
     * @param pRemoteFiles the directory entries, or the file itself.
     * @param pNextMarker  marker of the next page, null on the last one.
     */
    public RemoteLs(final URI pUri, final RemoteFile pTargetFile, final RemoteFile[] pRemoteFiles, final String pNextMarker) {
        mUri = pUri;
        mTargetFile = pTargetFile;
        mRemoteFiles = pRemoteFiles;
        mNextMarker = pNextMarker;
    }

    public URI getURI() {
        return mUri;
    }

    public boolean isDirectory() {
        // A null target counts as not a directory.
        return mTargetFile != null && mTargetFile.getFileInfo().isDirectory();
    }

    public RemoteFile getTargetFile() {
        return mTargetFile;
    }

    public RemoteFile[] getRemoteFiles() {
        return mRemoteFiles;
    }

    /**
     * @return for a directory, the directory itself followed by its entries; else the entries.
     */
    public RemoteFile[] getAllFiles() {
        // For a file the stored array itself is returned, not a copy.
        if (!isDirectory()) {
            return mRemoteFiles;
        }
        // A directory with 3 entries gives a new array of 4: the directory at index 0, then the
        // entries in their order.
        final RemoteFile[] result = new RemoteFile[mRemoteFiles.length + 1];
        result[0] = mTargetFile;
        System.arraycopy(mRemoteFiles, 0, result, 1, mRemoteFiles.length);
        return result;
    }

    public String getNextMarker() {
        return mNextMarker;
    }

    public String getStatistics() {
        // Gives for example "directory with 3 entries, more after [m]" when a next marker m
        // remains.
        return (isDirectory() ? "directory" : "file") + " with " + mRemoteFiles.length + " entries"
               + (mNextMarker == null ? "" : ", more after [" + mNextMarker + "]");
    }

    @Override
    public String toString() {
        return "RemoteLs [" + mUri + ", " + getStatistics() + "]";
    }
}
