/*
 * Three daemon health levels; StatusReport.addStatus treats ERROR as outranking DEGRADED.
 */
package solrafen.transfer.proxy.status;

public enum DaemonStatus {
	
	HEALTHY, DEGRADED, ERROR
}
