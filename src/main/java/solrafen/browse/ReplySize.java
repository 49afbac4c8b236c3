/*
 * Totals from a disk-usage walk: byte size plus counts of files, directories, excluded, failed and
 * special entries. toReplySize builds one from a HasDu's RemoteDu and narrows the file and
 * directory counts to int after a range check.
 */
package solrafen.browse;

import solrafen.frameworks.browse.HasDu;
import solrafen.frameworks.browse.RemoteDu;

public class ReplySize {
    private final long mSize;
    private final int mFileCount;
    private final int mDirCount;
    private final int mFailedCount;
    private final int mSpecialCount;
    private final int mExcludedCount;

    /**
     * The excluded, failed and special counts are all zero.
     */
    public ReplySize(final long pSize, final int pFileCount, final int pDirCount) {
        this(pSize, pFileCount, pDirCount, 0, 0, 0);
    }

    /**
     * The argument order is excluded, failed, special, which differs from the field order above.
     */
    public ReplySize(final long pSize, final int pFileCount, final int pDirCount, final int pExcludedCount,
                     final int pFailedCount, final int pSpecialCount) {
        mSize = pSize;
        mFileCount = pFileCount;
        mDirCount = pDirCount;
        mExcludedCount = pExcludedCount;
        mFailedCount = pFailedCount;
        mSpecialCount = pSpecialCount;
    }

    public long getSize() {
        return mSize;
    }

    public int getFileCount() {
        return mFileCount;
    }

    public int getDirCount() {
        return mDirCount;
    }

    public int getFailedCount() {
        return mFailedCount;
    }

    public int getSpecialCount() {
        return mSpecialCount;
    }

    public int getExcludedCount() {
        return mExcludedCount;
    }

    public static ReplySize toReplySize(final HasDu pResponse) {
        final RemoteDu du = pResponse.getRemoteDu();

        // Both counts are checked before the int casts. For example, 3,000,000,000 files exceeds
        // Integer.MAX_VALUE and throws instead of wrapping to a negative number.
        if (du.getFileCount() > Integer.MAX_VALUE || du.getDirectoryCount() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Too many files or directories [" + du + "]");
        }
        // The failed and special counts are always 0 on this path.
        return new ReplySize(du.getSize(), (int) du.getFileCount(), (int) du.getDirectoryCount(),
                             du.getExcludedCount(), 0, 0);
    }

}
