package oracle.cloud.mobile.sync.maf;

import oracle.cloud.mobile.sync.internal.store.SyncResource;

/**
 * Observe resource updates from other FetchXX objects
 *
 */
public abstract class ResourceObserver {
    /**
     * Notify about an update of the reource
     * @param resource The updated resource
     */
    public void onUpdate(SyncResource resource){

    }

    public void onCreate(SyncResource resource){

    }

    public void onDelete(String resourceUri){

    }

    public void onEvict(String resourceUri) {

    }
}
