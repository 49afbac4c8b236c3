/*
 * Value object for one byte range of a transfer, with a null test that tells a real section from
 * none.
 */
package solrafen.frameworks.transfer;

/**
 * A byte range of a file, transferred on its own. Sections that share a unique id make one file.
 */
public class TransferSection
{
    private final String mTransferUniqueId;
    private final long mStartOffset;
    private final long mLength;

    public TransferSection(String pTransferUniqueId, long pStartOffset, long pLength)
    {
        mTransferUniqueId = pTransferUniqueId;
        mStartOffset = pStartOffset;
        mLength = pLength;
    }

    /**
     * @return true for null or for a section with no id, offset or length.
     */
    public static boolean isNull(TransferSection pSection)
    {
        // All three must be unset together: a section with an empty id but offset 0 is not null,
        // while an empty id with offset -1 and length -1 is. An offset or length of 0 counts as
        // set; only negative values mark absence.
        return pSection == null || ((pSection.mTransferUniqueId == null || pSection.mTransferUniqueId.length() == 0)
                && pSection.mStartOffset < 0 && pSection.mLength < 0);
    }

    public String getTransferUniqueId()
    {
        return mTransferUniqueId;
    }

    public long getStartOffset()
    {
        return mStartOffset;
    }

    public long getLength()
    {
        return mLength;
    }

    @Override
    public String toString()
    {
        return "section [" + mTransferUniqueId + ", offset: " + mStartOffset + ", length: " + mLength + "]";
    }
}
