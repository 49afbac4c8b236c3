/*
 * Pairs an absolute path with its FileInfo attributes. getPath and getBaseName give the entry's
 * own path, or the link target when the FileInfo reports a symbolic link with a target. The static
 * stripTrailingSlashes is also used by FileSet to normalise paths before it matches them.
 */
package solrafen.frameworks.io;

/**
 * A file or directory on a storage, with its attributes.
 */
public class RemoteFile
{
    private final String mPath;
    private final FileInfo mFileInfo;

    /**
     * @param pPath absolute path of the entry, directories without trailing slash.
     */
    public RemoteFile(String pPath, FileInfo pFileInfo)
    {
        mPath = pPath;
        mFileInfo = pFileInfo;
    }

    public FileInfo getFileInfo()
    {
        return mFileInfo;
    }

    /**
     * @param pHandleLink true to give a symbolic link's target instead of the link.
     */
    public String getPath(boolean pHandleLink)
    {
        // The target is used only when FileInfo reports a link and gives a non-null target; the
        // FileInfo class as written reports neither, so the stored path is returned.
        if (pHandleLink && mFileInfo.isSymLink() && mFileInfo.getSymLink() != null)
        {
            return mFileInfo.getSymLink();
        }
        return mPath;
    }

    public String getBaseName(boolean pHandleLink)
    {
        // "/a/b/" gives "b"; the root "/" stays "/" after stripping and so gives an empty name.
        String path = stripTrailingSlashes(getPath(pHandleLink));
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * @return the path without trailing slashes; "/" stays "/".
     */
    public static String stripTrailingSlashes(String pPath)
    {
        int end = pPath.length();
        // end > 1 keeps the first character, so "///" gives "/" and "a//" gives "a"; an empty path
        // gives an empty string.
        while (end > 1 && pPath.charAt(end - 1) == '/')
        {
            end--;
        }
        return pPath.substring(0, end);
    }

    @Override
    public String toString()
    {
        return mPath + " " + mFileInfo;
    }

    /**
     * Attributes of a remote file.
     */
    public static class FileInfo
    {
        private final boolean mDirectory;
        private final long mLength;
        private final long mLastModified;
        /**
         * May be null, and toString then leaves it out.
         */
        private final StatTimes mStatTimes;
        private final int mPerms;

        /**
         * @param pStatTimes times kept with the file, or null.
         */
        public FileInfo(boolean pDirectory, long pLength, long pLastModified, StatTimes pStatTimes, int pPerms)
        {
            mDirectory = pDirectory;
            mLength = pLength;
            mLastModified = pLastModified;
            mStatTimes = pStatTimes;
            mPerms = pPerms;
        }

        public boolean isDirectory()
        {
            return mDirectory;
        }

        /** Object storages hold no special files. */
        public boolean isSpecial()
        {
            return false;
        }

        /** Object storages hold no symbolic links. */
        public boolean isSymLink()
        {
            return false;
        }

        public String getSymLink()
        {
            return null;
        }

        public StatTimes getStatTimes()
        {
            return mStatTimes;
        }

        public int getPerms()
        {
            return mPerms;
        }

        public long getLength()
        {
            return mLength;
        }

        public long getLastModified()
        {
            return mLastModified;
        }

        @Override
        public String toString()
        {
            return "[" + (mDirectory ? "dir" : "file") + ", length: " + mLength + ", modified: " + mLastModified
                + (mStatTimes == null ? "" : ", " + mStatTimes) + "]";
        }
    }
}
