/*
 * Checked exception that borrowBuffer throws, carrying only a message that names which check
 * failed.
 */
package solrafen.frameworks.io.pool;

/**
 * A buffer could not be borrowed: pool exhausted, per-session limit reached, size too large or
 * pool closed.
 */
public class BufferPoolException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BufferPoolException(String pMessage)
    {
        super(pMessage);
    }
}
