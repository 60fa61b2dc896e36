package oracle.cloud.mobile.sync.mobileEndpoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.processor.ResourceKind;
import oracle.cloud.mobile.sync.internal.store.ConflictState;
import oracle.cloud.mobile.sync.internal.store.OfflineState;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.PinState;

import org.json.JSONObject;

/**
 * It is the base class of MobileObject, MobileObjectCollection and MobileFile.
 */
public abstract class MobileResource {
    /***************************************************************
     * this is the mobile endpoint
     ***************************************************************/
    protected MobileEndpoint mobileEndpoint;

    /***************************************************************
     * this is the syncResource
     ***************************************************************/
    protected SyncResource syncResource;

    /***************************************************************
     * this is the URI
     ***************************************************************/
    private String uri;
    
    /**
     * Identifies the kind of resource that this instance represents.
     * See ResourceKind class for possible values.
     */
    private int resourceKind;

    /**
     * currentSyncPolicy is filled at initialize. newSyncPolicy stays null until setSyncPolicy and,
     * when set, overrides it in getSyncPolicy.
     */
    SyncPolicy currentSyncPolicy;
    SyncPolicy newSyncPolicy;

    /**
     * Null until setRequestHeaders is first called. It is handed to the fetch builders even while
     * null.
     */
    private Map<String, String> extraHeaders;


    /***************************************************************
     * initialize MobileResource
     ***************************************************************/
    void initialize(SyncResource syncResource, MobileEndpoint mobileEndpoint) {
        this.syncResource = syncResource;
        this.mobileEndpoint = mobileEndpoint;

        // At least one of syncResource and mobileEndpoint must be non-null. With no syncResource,
        // the uri is the endpoint uri plus "/tmp", e.g. "E" gives "E/tmp".
        if (syncResource == null && mobileEndpoint != null) {
            // for a new item that hasn't done any fetching yet
            this.uri = mobileEndpoint.getEndPointUri() + "/tmp";
        } else {
            this.uri = syncResource.getUri();
        }
    }


    /***************************************************************
     * getLastSyncTime
     ***************************************************************/
    public Date getLastSyncTime() {
        // Without a syncResource the resource has never been synced, so there is no time.
        if (syncResource == null) {
            return null;
        }
        return syncResource.getLastSyncTime();
    }


    /***************************************************************
     * pinState
     ***************************************************************/
    public boolean isPinned() {
        // Any pin state other than UnPinned counts as pinned.
        return syncResource != null && syncResource.getPinState() != PinState.UnPinned;
    }


    /***************************************************************
     * hasOfflineUpdates
     ***************************************************************/
    public boolean hasOfflineUpdates() {
        if (syncResource == null) {
            return false;
        }
        // Any offline state other than NoOfflineUpdates counts as having updates.
        return syncResource.getOfflineState() != OfflineState.NoOfflineUpdates;
    }


    /***************************************************************
     * hasConflict
     ***************************************************************/
    public boolean hasConflict() {
        if (syncResource == null) {
            return false;
        }
        // Conflict and commit error are values of the same state, so hasConflict and
        // hasOfflineCommitError are never both true.
        return syncResource.getConflictState() == ConflictState.HasConflicts;
    }


    /***************************************************************
     * hasOfflineCommitError
     ***************************************************************/
    public boolean hasOfflineCommitError() {
        if (syncResource == null) {
            return false;
        }
        return syncResource.getConflictState() == ConflictState.HasError;
    }


    /***************************************************************
     * pinResource and unPinResource
     ***************************************************************/
    public void pinResource(PinPriority pinPriority) {
        // The endpoint is updated before the local copy, so if that call throws the local state is
        // left unchanged. Both mobileEndpoint and syncResource must be non-null.
        mobileEndpoint.setPinnedState(this, PinState.Pinned, pinPriority);
        // Update local data
        syncResource.setPinState(PinState.Pinned);
        syncResource.setPinPriority(pinPriority);
    }

    /**
     * Unpinning also resets the priority to Normal, both at the endpoint and locally.
     */
    public void unPinResource() {
        // Clear pinned state and also set pinPriority to Normal.
        mobileEndpoint.setPinnedState(this, PinState.UnPinned, PinPriority.Normal);
        // Update local data
        syncResource.setPinState(PinState.UnPinned);
        syncResource.setPinPriority(PinPriority.Normal);
    }


    /***************************************************************
     * reloadResource
     ***************************************************************/
    public void reloadResource(MobileEndpointCallback callback) throws Exception {
        // Keeps offline updates and leaves the fetch policy choice at the non-service value.
        reloadResource(false, false,callback);
    }


    /**
     * Reload the resource.
     * @param discardOfflineUpdates A boolean flag to indicate whether offline updates (if any) for the resource
     *                              should be cleared before reloading the resource.
     * @param reloadFromService A boolean flag to indicate whether to fetch new contents for the resource from
     *                          the remote service.
     * @param callback This is called when the request completes, or if clearing the offline updates
     *                 or starting the reload fails.
     */
    public void reloadResource(boolean discardOfflineUpdates, boolean reloadFromService, MobileEndpointCallback callback) throws Exception {

        try {
            // A resource never fetched is reinitialized empty. Objects and collections are handed
            // straight to the callback without any fetch. A file continues to the fetch below.
            if (getSyncResource() == null) {
                if (resourceKind == ResourceKind.ResourceKindFile) {
                    MobileFile mobileFile = (MobileFile) this;
                    mobileFile.initialize(null, mobileEndpoint, null, "");
                }
                if (resourceKind == ResourceKind.ResourceKindObject) {
                    MobileObject mobileObject = (MobileObject) this;
                    mobileObject.initialize(null, mobileEndpoint, new JSONObject());
                    // send it back to the developer
                    callback.onComplete(null, mobileObject);
                    return;
                }
                if (resourceKind == ResourceKind.ResourceKindCollection) {
                    MobileObjectCollection mobileObjectCollection = (MobileObjectCollection) this;
                    mobileObjectCollection.initialize(null, mobileEndpoint, new ArrayList());
                    // send it back to the developer
                    callback.onComplete(null, mobileObjectCollection);
                    return;

                }
            }

            // Offline updates are cleared before fetching. If clearing fails, the callback gets
            // the exception and nothing is fetched.
            if(discardOfflineUpdates) {
                // Clear offline pending updates
                try {
                    SyncStoreManager.getManager().getSyncStore().clearOfflineState(getUri());
                }
                catch(Exception e) {
                    // Send it back to the developer
                    callback.onComplete(e, null);
                    return;
                }
            }

            SynchronizerWorkerManager.getManager().getSynchronizerWorker();
            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Accept", "*/*");
            requestHeaders.put("Accept-Encoding", "gzip");
            // the fetch policy decides where the data is requested from
            SyncPolicy syncPolicy = getCurrentSyncPolicy();
            // The fetch policy is written into the current policy object itself, so it stays on
            // this resource for later calls.
            if (reloadFromService) {
                syncPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE);
            } else {
                syncPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE);
            }

            // The resource's uri is of the format: /<collection_path>[/<object_id>], so the resource-id/object-id will be the last element in uri
            String[] uriComponents = getUri().split("/");
            // split drops trailing empty strings, so "/a/b/123" and "/a/b/123/" both give "123".
            // For a collection the id is not used.
            String id = uriComponents[uriComponents.length - 1];

            // resourceKind selects exactly one of the three fetches. Each gets the per-instance
            // headers and the policy set above.
            if (resourceKind == ResourceKind.ResourceKindFile) {
                FetchFileBuilder fetchFileBuilder = mobileEndpoint.fetchFile(id);
                fetchFileBuilder.setRequestHeaders(extraHeaders);
                fetchFileBuilder.withPolicy(syncPolicy);
                // the actual request is sent by calling the execute method with the appropriate callback
                fetchFileBuilder.execute(callback);
            }

            if (resourceKind == ResourceKind.ResourceKindObject) {
                FetchObjectBuilder fetchObjectBuilder = mobileEndpoint.fetchObject(id);
                fetchObjectBuilder.setRequestHeaders(extraHeaders);
                fetchObjectBuilder.withPolicy(syncPolicy);
                // the actual request is sent by calling the execute method with the appropriate callback
                fetchObjectBuilder.execute(callback);
            }

            if (resourceKind == ResourceKind.ResourceKindCollection) {
                FetchCollectionBuilder fetchCollectionBuilder = mobileEndpoint.fetchObjects();
                fetchCollectionBuilder.setRequestHeaders(extraHeaders);
                fetchCollectionBuilder.withPolicy(syncPolicy);
                // the actual request is sent by calling the execute method with the appropriate callback
                fetchCollectionBuilder.execute(callback);
            }
        } catch (Exception e) {
            // Send it back to the developer
            callback.onComplete(e, null);
        }
    }


    /***************************************************************
     * getSyncResource
     ***************************************************************/
    public SyncResource getSyncResource() {
        return(this.syncResource);
    }


    /***************************************************************
     * getUri
     ***************************************************************/
    public String getUri() {
        return(this.uri);
    }


    /***************************************************************
     * setResourceKind and getResourceKind
     ***************************************************************/
    void setResourceKind(int resourceKind) {
        this.resourceKind = resourceKind;
    }
    int getResourceKind() {
        return resourceKind;
    }


    /***************************************************************
     * getCurrentSyncPolicy and setCurrentSyncPolicy
     ***************************************************************/
    public SyncPolicy getCurrentSyncPolicy() {
        // Created lazily so this never returns null.
        if (currentSyncPolicy == null) {
            currentSyncPolicy = new SyncPolicy();
        }
        return currentSyncPolicy;
    }
    void setCurrentSyncPolicy(SyncPolicy syncPolicy) {
        this.currentSyncPolicy = syncPolicy;
    }

    /***************************************************************
     * setSyncPolicy and getNewSyncPolicy
     ***************************************************************/
    public void setSyncPolicy(SyncPolicy newSyncPolicy) {
        // Passing null removes the override, and getSyncPolicy falls back to the current policy.
        this.newSyncPolicy = newSyncPolicy;
    }
    SyncPolicy getNewSyncPolicy() {
        return(this.newSyncPolicy);
    }


    /***************************************************************
     * getPolicy
     ***************************************************************/
    SyncPolicy getPolicy(int fetchPolicy)
    {
        // Requires a syncResource. Copies expiration, eviction and expire-after but not conflict
        // resolution, and takes the fetch policy from the argument.
        SyncPolicy retVal = new SyncPolicy();

        retVal.setExpirationPolicy(syncResource.getExpirationPolicy());
        retVal.setEvictionPolicy(syncResource.getEvictionPolicy());
        retVal.setExpireAfter(syncResource.getExpireAfter());
        retVal.setFetchPolicy(fetchPolicy);

        return(retVal);
    }


    /***************************************************************
     * List of per instance request headers
     ***************************************************************/
    /**
     * Sets additional headers to a request
     * @param headers the additional headers to be added to the http request
     */
    public void setRequestHeaders(Map<String, String> headers) {
        // Headers add up across calls. A repeated name replaces the earlier value.
        if(extraHeaders == null) {
            extraHeaders = new HashMap<>();
        }
        extraHeaders.putAll(headers);
    }

    protected Map<String, String> getExtraHeaders() {
        // Returns the live map, or null if no headers were ever set.
        return extraHeaders;
    }

    /**
     * @return the headers from the response stored with the sync resource,
     *         or null if there is no sync resource
     */
    public Map<String, String> getResponseHeaders() {
        // Null here means no response has been stored for this resource.
        if(syncResource != null) {
            return syncResource.getHeaders();
        }
        return null;
    }
}
