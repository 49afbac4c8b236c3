/*
 * Immutable request value pairing a URI string with a size held as a long; both are fixed at
 * construction and only read afterwards.
 */
package solrafen.transfer.proxy.protocol;

public class UploadConfigRequest {
    
    private final String mUri;
    private final long mSize;

    public UploadConfigRequest(String pUri, long pSize) {
        mUri = pUri;
        mSize = pSize;
    }

    public String getUri() {
        return mUri;
    }

    public long getSize() {
        return mSize;
    }

}
