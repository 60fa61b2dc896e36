package oracle.cloud.mobile.sync.maf;

import oracle.cloud.mobile.sync.internal.SyncError;
import oracle.cloud.mobile.sync.internal.store.SyncResource;

/**
 * Allow customizers to get notified on certain cache events.
 * All methods do nothing by default.
 */

public abstract class SyncCacheLifeCycleListener {


    /**
     * Called each time a cached resource is refreshed.
     * The customer may decide to update the UI here.
     *
     * @param res The cached resource that has been refreshed.
     */
    public void onResourceRefreshed(SyncResource res){}


    /**
     * Called when Sync completes refreshing all resources in the cache
     */
    public void onCacheRefreshCompleted(){}

    /**
     * Called when a resource is updated in background.
     * The customer may decide to update the UI here.
     *
     * @param res The cached resource that has been updated.
     * @param error The error that happened during the update, if any
     */
    public void onResourceUpdatedInBackground(SyncResource res,SyncError error) {}

    /**
     * Called when an offline operation was completed with the remote service.
     *
     * If there was an error while executing the offline operation, the "error" param will contain
     * an object that describes the error.
     *
     *
     * @param res The resource from which the current offline operation should have been applied to.
     * @param error The error that happened while issuing the offline operation. It is null in case of
     *              successfull completion
     *
     */
    public void onOfflineOperationCompleted(SyncResource res,SyncError error) {}

}
