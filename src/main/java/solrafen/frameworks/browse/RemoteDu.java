/*
 * Accumulates counters while a disk usage walk reports each entry: addFile counts one file and
 * adds its size, while addDirectory and addExcluded each bump their own counter. The object serves
 * as its own HasDu result. getStatistics gives the toString line, for example "files: 2,
 * directories: 1, size: 300, excluded: 0".
 */
package solrafen.frameworks.browse;

/**
 * Disk usage of a remote tree: the files and directories counted, their size, and the entries a
 * filter left out.
 */
public class RemoteDu implements HasDu {
    private long mFileCount;
    private long mDirectoryCount;
    private long mSize;
    private int mExcludedCount;

    public void addFile(final long pSize) {
        mFileCount++;
        // Sizes are summed as given; two files of 100 and 200 bytes give 300.
        mSize += pSize;
    }

    public void addDirectory() {
        mDirectoryCount++;
    }

    public void addExcluded() {
        mExcludedCount++;
    }

    public long getFileCount() {
        return mFileCount;
    }

    public long getDirectoryCount() {
        return mDirectoryCount;
    }

    public long getSize() {
        return mSize;
    }

    public int getExcludedCount() {
        return mExcludedCount;
    }

    @Override
    public RemoteDu getRemoteDu() {
        return this;
    }

    @Override
    public String getStatistics() {
        return toString();
    }

    @Override
    public String toString() {
        return "files: " + mFileCount + ", directories: " + mDirectoryCount + ", size: " + mSize
               + ", excluded: " + mExcludedCount;
    }
}
