/*
 * Lets a disk usage result expose its RemoteDu and a printable summary.
 */
package solrafen.frameworks.browse;

/**
 * Result of a disk usage request.
 */
public interface HasDu {
    RemoteDu getRemoteDu();

    String getStatistics();
}
