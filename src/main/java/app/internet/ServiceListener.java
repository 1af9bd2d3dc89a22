/*
 * Callback pair through which the scan reports progress: onServiceStatus carries the end-of-scan
 * update and onServiceComplete each per-service update.
 */
package app.internet;

public interface ServiceListener {

    void onServiceStatus(StatusUpdate statusUpdate);

    void onServiceComplete(StatusUpdate statusUpdate);
}
