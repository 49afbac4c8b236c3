package solrafen.transfer.proxy.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * <H3>
 *  CloudMetadata
 * <H3>
 *  Key/value metadata pair
 */
public class CloudMetadata
{
    /**
     * Returns the java.util.Map from the input array of CloudMetadata structures
     */
    public static Map<String, Object> toMap(CloudMetadata[] pMeta)
    {
        // Null or empty input yields null rather than an empty map, so callers must handle null.
        if (pMeta == null || pMeta.length == 0) return null;

        Map<String, Object> result = new HashMap<>();

        for (CloudMetadata c : pMeta)
        {
            // Pairs with a null or empty key or value are dropped silently; a later pair with the
            // same key overwrites an earlier one.
            if (c.getKey() != null && !c.getKey().isEmpty() && c.getValue() != null && !c.getValue().isEmpty())
            {
                result.put(c.getKey(), c.getValue());
            }
        }
        return result;
    }
    /**
     * Constructor used to create the pair
     * @param pKey - key name
     * @param pValue - key value
     */
    public CloudMetadata(String pKey, String pValue)
    {
        this.mKey = pKey;
        this.mValue = pValue;
    }
    /**
     * Returns key for the pair
     */
    public String getKey()
    {
        return mKey;
    }
    /**
     * Returns value for the pair
     */
    public String getValue()
    {
        return mValue;
    }
    private String mKey;
    private String mValue;
}
