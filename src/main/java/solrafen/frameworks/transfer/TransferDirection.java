/*
 * Transfer direction; the daemon's handler factory returns null for UNDEFINED.
 */
package solrafen.frameworks.transfer;

public enum TransferDirection
{
    UNDEFINED,
    UPLOAD, DOWNLOAD 
}
