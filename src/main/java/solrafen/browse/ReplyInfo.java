/*
 * Holds values describing the remote side: platform, version, language, territory, codeset, drive
 * names and a capability string; BrowseCallback.remoteInfoResponse takes it.
 */
package solrafen.browse;

import java.util.Arrays;
import java.util.List;

public class ReplyInfo {
    private final String mPlatform;
    private final String mVersion;
    private final String mLang;
    private final String mTerritory;
    private final String mCodeset;
    private List<? extends CharSequence> mDrives;
    private final String mBrowseCaps;

    public ReplyInfo(final String pPlatform, final String pVersion, final String pLang,
                     final String pTerritory, final String pCodeset, final String[] pDrives,
                     final String pBrowseCaps) {
        mPlatform = pPlatform;
        mVersion = pVersion;
        mLang = pLang;
        mTerritory = pTerritory;
        mCodeset = pCodeset;
        // Arrays.asList wraps the array without copying. pDrives must not be null, the list is
        // fixed-size, and later writes to the caller's array show through getDrives.
        mDrives = Arrays.asList(pDrives);
        mBrowseCaps = pBrowseCaps;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getLang() {
        return mLang;
    }

    public String getTerritory() {
        return mTerritory;
    }

    public String getCodeset() {
        return mCodeset;
    }

    /**
     * Callers can set elements, but adding or removing throws UnsupportedOperationException.
     */
    public List<? extends CharSequence> getDrives() {
        return mDrives;
    }

    public String getBrowseCaps() {
        return mBrowseCaps;
    }
}
