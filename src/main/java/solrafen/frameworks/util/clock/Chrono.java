/*
 * Stopwatch started at construction; elapsedMillis truncates, so 1999999 ns reads as 1 ms.
 */
package solrafen.frameworks.util.clock;

/**
 * Measures elapsed time from its creation, on the monotonic clock.
 */
public class Chrono
{
    private final long mStart = System.nanoTime();

    public long elapsedMillis()
    {
        return (System.nanoTime() - mStart) / 1000000L;
    }
}
