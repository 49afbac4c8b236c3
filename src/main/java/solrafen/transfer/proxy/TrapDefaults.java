/*
 * Shared constants for trap settings.
 */
package solrafen.transfer.proxy;

/**
 * Defaults of the trap sessions and the settings that change them.
 */
public interface TrapDefaults
{
    /** Chunk size of a transfer session whose client gives none. */
    String CHUNK_SIZE_PROP = "solrafen.trap.chunk-size";

    /**
     * 1048576 bytes; TrapServices also uses it as the default pool buffer size.
     */
    long CHUNK_SIZE_DEFAULT = 1024L * 1024L;
}
