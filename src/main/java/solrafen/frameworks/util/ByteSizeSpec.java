/*
 * Formats byte counts with binary units, dividing by 1024 until the value is below it.
 */
package solrafen.frameworks.util;

import java.util.Locale;

/**
 * Human readable byte sizes, in powers of 1024.
 */
public final class ByteSizeSpec
{
    private static final String[] UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

    private ByteSizeSpec()
    {
    }

    /**
     * @return e.g. "512 B", "1.50 MiB".
     */
    public static String format(long pBytes)
    {
        if (pBytes < 1024 && pBytes > -1024)
        {
            return pBytes + " B";
        }
        double value = pBytes;
        int unit = 0;
        // Example: 1572864 divides twice to 1.5 with unit 2, giving "1.50 MiB"; the cap stops at
        // EiB, so Long.MAX_VALUE reads "8.00 EiB" and the index stays in range.
        while ((value >= 1024 || value <= -1024) && unit < UNITS.length - 1)
        {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
    }
}
