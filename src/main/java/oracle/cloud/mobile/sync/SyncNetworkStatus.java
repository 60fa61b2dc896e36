/*
 * The three network states a synchronizer reports.
 */
package oracle.cloud.mobile.sync;

public enum SyncNetworkStatus {

    SyncOnline,
    SyncOffline,
    SyncOfflineTest

}
