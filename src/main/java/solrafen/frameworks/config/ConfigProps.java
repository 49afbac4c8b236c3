/*
 * Static helpers that read a Properties value, trim it and convert it, falling back to the
 * caller's default. getIntProperty reuses the long parser and adds a range check.
 */
package solrafen.frameworks.config;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typed reads of configuration properties. A missing or unparsable value gives the default; an
 * unparsable one is logged.
 */
public final class ConfigProps
{
    private static final Logger sLog = LoggerFactory.getLogger(ConfigProps.class);

    private ConfigProps()
    {
    }

    private static String getValue(Properties pProps, String pName)
    {
        // A null Properties behaves like a missing key, and surrounding spaces are trimmed, so "
        // 42 " parses as 42.
        String value = pProps == null ? null : pProps.getProperty(pName);
        return value == null ? null : value.trim();
    }

    public static long getLongProperty(Properties pProps, String pName, long pDefault)
    {
        String value = getValue(pProps, pName);
        if (value == null || value.length() == 0)
        {
            return pDefault;
        }
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            sLog.warn("Invalid value [" + value + "] for [" + pName + "], using: " + pDefault);
            return pDefault;
        }
    }

    public static int getIntProperty(Properties pProps, String pName, int pDefault)
    {
        long value = getLongProperty(pProps, pName, pDefault);
        // "3000000000" parses as a long but exceeds Integer.MAX_VALUE, so it is logged and the
        // default is returned instead of a wrapped value.
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE)
        {
            sLog.warn("Out of range value [" + value + "] for [" + pName + "], using: " + pDefault);
            return pDefault;
        }
        return (int)value;
    }

    public static boolean getBoolProperty(Properties pProps, String pName, boolean pDefault)
    {
        String value = getValue(pProps, pName);
        if (value == null || value.length() == 0)
        {
            return pDefault;
        }
        // Unlike the numeric readers, this rejects no value: only "true", in any letter case,
        // gives true, so "yes" silently gives false.
        return Boolean.parseBoolean(value);
    }
}
