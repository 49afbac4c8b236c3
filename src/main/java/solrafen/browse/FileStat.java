/*
 * Immutable snapshot of one remote entry's name, type, permissions, owner fields, symlink target,
 * size and three timestamps. The static converters build it from a RemoteFile's file info. They
 * decide the type and name the entry either relative to a reference directory or by its base name.
 * Missing timestamps become -1, and the array form maps each element the same way.
 */
package solrafen.browse;

import solrafen.frameworks.browse.FileType;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;

public class FileStat {
    private final String mName;
    private final FileType mType;
    private final int mPerms;
    private final String mUid;
    private final String mGid;
    private final String mSymlinkName;
    private final long mSize;
    private final long mCreationTime;
    private final long mLastModificationTime;
    private final long mLastAccessTime;

    public FileStat(final String pName, final FileType pType, final int pPerms, final String pUid, final String pGid,
                    final String pSymlinkName, final long pSize, final long pCreationTime,
                    final long pLastModificationTime, final long pLastAccessTime) {
        mName = pName;
        mType = pType;
        mPerms = pPerms;
        mUid = pUid;
        mGid = pGid;
        mSymlinkName = pSymlinkName;
        mSize = pSize;
        mCreationTime = pCreationTime;
        mLastModificationTime = pLastModificationTime;
        mLastAccessTime = pLastAccessTime;
    }

    public String getName() {
        return mName;
    }

    public FileType getType() {
        return mType;
    }

    public int getPerms() {
        return mPerms;
    }

    public String getUid() {
        return mUid;
    }

    public String getGid() {
        return mGid;
    }

    public String getSymlinkName() {
        return mSymlinkName;
    }

    public long getSize() {
        return mSize;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public long getLastModificationTime() {
        return mLastModificationTime;
    }

    public long getLastAccessTime() {
        return mLastAccessTime;
    }

    /**
     * Without a reference directory, the name is always the base name.
     */
    public static FileStat toFileStat(final RemoteFile pFile, final boolean pHandleLnk) {
        return toFileStat(null, pFile, pHandleLnk);
    }

    public static FileStat toFileStat(final String pRefDirPath, final RemoteFile pFile, final boolean pHandleLnk) {
        if (pFile == null) {
            return null;
        }
        // The checks run directory, then special, then symlink, so the first true flag wins;
        // REGULAR is kept when none is set.
        FileType type = FileType.REGULAR;
        if (pFile.getFileInfo().isDirectory()) {
            type = FileType.DIRECTORY;
        } else if (pFile.getFileInfo().isSpecial()) {
            type = FileType.SPECIAL_FILE;
        } else if (pFile.getFileInfo().isSymLink()) {
            type = FileType.SYMLINK;
        }
        String filePath = pFile.getPath(pHandleLnk);
        // Relative naming needs a reference directory that prefixes the path and is strictly
        // shorter. For example, reference "/data/" and path "/data/sub/a.txt" give "sub/a.txt"
        // before trailing slashes are stripped. A path equal to the reference, or one not starting
        // with it, falls back to the base name.
        if (pRefDirPath != null
            && filePath.startsWith(pRefDirPath)
            && filePath.length() != pRefDirPath.length()) {
            filePath = RemoteFile.stripTrailingSlashes(filePath.substring(pRefDirPath.length()));
        } else {
            filePath = pFile.getBaseName(pHandleLnk);
        }
        // An entry without a link target gets an empty string rather than null.
        String symlink = "";
        if (pFile.getFileInfo().getSymLink() != null) {
            symlink = pFile.getFileInfo().getSymLink();
        }
        final StatTimes stamps = pFile.getFileInfo().getStatTimes();
        // Uid and gid are always empty strings here. Without StatTimes, the creation and access
        // times are -1 and the modification time falls back to the file info's last-modified
        // value.
        return new FileStat(filePath,
                            type,
                            pFile.getFileInfo().getPerms(),
                            "",
                            "",
                            symlink,
                            pFile.getFileInfo().getLength(),
                            stamps == null ? -1 : stamps.getCreationTime(),
                            (stamps == null ? pFile.getFileInfo().getLastModified() : stamps.getLastModifiedTime()),
                            (stamps == null ? -1 : stamps.getAccessTime()));
    }

    public static FileStat[] toFileStats(final RemoteFile[] pFiles, final boolean pHandleLnk) {
        return toFileStats(null, pFiles, pHandleLnk);
    }

    public static FileStat[] toFileStats(final String pRefPath,
            final RemoteFile[] pFiles, final boolean pHandleLnk) {
        // A null array yields an empty array; null elements become null entries, because
        // toFileStat returns null for them.
        if (pFiles == null) {
            return new FileStat[0];
        }
        final FileStat[] result = new FileStat[pFiles.length];
        for (int i = 0; i < pFiles.length; i++) {
            result[i] = toFileStat(pRefPath, pFiles[i], pHandleLnk);
        }
        return result;
    }

    @Override
    public String toString() {
        return "mName [" + mName + "] mType [" + mType + "] mPerms [" + mPerms + "] mUid [" + mUid
               + "] mGid [" + mGid + "] mSymlinkName [" + mSymlinkName + "] mSize [" + mSize
               + "] mCreationTime [" + mCreationTime + "] mLastModificationTime ["
               + mLastModificationTime + "] mLastAccessTime [" + mLastAccessTime + "]";
    }
}
