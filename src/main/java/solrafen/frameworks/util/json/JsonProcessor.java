/*
 * Wraps one Jackson 1.x ObjectMapper whose unknown-property and empty-bean failure modes are fixed
 * at construction.
 */
package solrafen.frameworks.util.json;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * JSON serialisation with a configured Jackson mapper.
 */
public class JsonProcessor
{
    private final ObjectMapper mMapper = new ObjectMapper();

    /**
     * @param pFailOnUnknown true to fail when reading unknown properties.
     * @param pFailOnEmpty   true to fail when writing a bean with no properties.
     */
    public JsonProcessor(boolean pFailOnUnknown, boolean pFailOnEmpty)
    {
        mMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, pFailOnUnknown);
        mMapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, pFailOnEmpty);
    }

    /**
     * Returns the same mapper that serialize uses, so settings a caller changes on it also apply
     * to later serialize calls.
     */
    public ObjectMapper getMapper()
    {
        return mMapper;
    }

    public byte[] serialize(Object pValue) throws IOException
    {
        // Jackson writes the bytes as UTF-8 JSON.
        return mMapper.writeValueAsBytes(pValue);
    }
}
