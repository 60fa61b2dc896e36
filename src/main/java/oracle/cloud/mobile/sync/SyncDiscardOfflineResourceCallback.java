/*
 * Callback that receives an error message when discarding offline updates fails.
 */
package oracle.cloud.mobile.sync;

public interface SyncDiscardOfflineResourceCallback {

    void onError(String msg);
}
