package oracle.cloud.mobile.sync.internal;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncDiscardOfflineResourceCallback;
import oracle.cloud.mobile.sync.SyncLocalLoadingCallback;
import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.SyncResourceUpdatedCallback;
import oracle.cloud.mobile.sync.SynchronizerSettings;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.maf.ResourceObserver;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndPointParameters;

/**
 * The <code>Synchronizer</code> interface gives access to the synchronizer.
 */
public interface Synchronizer {

    /**
     * Initializes the synchronizer with the given settings.
     * 
     * @param settings
     *            Contains settings for the synchronizer.
     */
    public void initialize(SynchronizerSettings settings);

    /**
     * Sets the credentials to use
     */
    public void setCredentials(String tenantName, String userName, String password);

    /**
     * Counterpart of setCredentials, which takes a tenant name, user name and password. Clearing
     * cached data for a user is the separate call clearCacheForUser.
     */
    public void clearCredentials();

    /**
     * Clears the cache for a user ID.
     * 
     * @param userId Used as part of the cache key
     */
    public void clearCacheForUser(String userId);

    /**
     * Gets the Base URL used by the synchronizer.
     * 
     * @return A string containing the base URL.
     */
    public String getBaseUrl();

    /**
     * Set callback to be invoked when a resource is synchronized.
     * 
     * @param syncResourceUpdatedCallback
     *            Callback to invoke
     */
    public void setOfflineResourceSynchronizedCallback(SyncResourceUpdatedCallback syncResourceUpdatedCallback);

    /**
     * Get callback to be invoked when a resource has been synchronized
     * 
     * @return the callback invoked when a resource has been synchronized
     */
    public SyncResourceUpdatedCallback getOfflineResourceSynchronizedCallback();

    /**
     * Set callback to be invoked when a resource has been changed externally to the SDK (e.g. server side update or deletion).
     * 
     * @param syncResourceUpdatedCallback
     *            Callback to invoke
     */
    public void setResourceChangedCallback(SyncResourceUpdatedCallback syncResourceUpdatedCallback);

    /**
     * Get callback to be invoked when a resource has been changed externally to the SDK (e.g. server side update or deletion).
     */
    public SyncResourceUpdatedCallback getResourceChangedCallback();

    /**
     * Empties the database of all pending offline resources. This incurs a possibility of data loss so must be used with care.
     * 
     * @param callback to supply resources just before they are discarded.
     */
    public void discardOfflineResources(SyncDiscardOfflineResourceCallback callback);

    /**
     * Performs a POST operation on a resource using the provided SyncObject in the request body. Note that a POST may be used as an alternative to PUT if the server expects a POST.
     * 
     * @param object
     *            SyncObject to be posted
     * @param endpoint
     *            Resource endpoint location
     * @param headers
     *            Map of request headers (may be null)
     * @param policy
     *            Policy
     * @param callback
     *            Request callback
     */
    public void postResource(SyncResource object, String endpoint, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);

    /**
     * Performs a POST operation on a resource using the provided SyncObject in the request body, for a resource of the given kind. Note that a POST may be used as an alternative to PUT if the server expects a POST.
     * 
     * @param object
     *            SyncObject to be posted
     * @param endpoint
     *            Resource endpoint location
     * @param headers
     *            Map of request headers (may be null)
     * @param policy
     *            Policy
     * @param callback
     *            Request callback
     * @param resourceKind
     *            Kind of the resource (a ResourceKind code)
     */
    public void postResource(SyncResource object, String endpoint, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback, int resourceKind);

    /**
     * Performs a PUT operation on a resource using the provided SyncObject in the request body.
     * 
     * @param object
     *            SyncObject to be put
     * @param headers
     *            Map of request headers (may be null)
     * @param policy
     *            Policy
     * @param callback
     *            Request callback
     */
    public void putResource(SyncResource object, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);

    /**
     * Performs a DELETE operation on a resource using the provided SyncObject.
     * 
     * @param object
     *            sync object to be deleted
     * @param headers
     *            Map of request headers (may be null)
     * @param policy
     *            Policy
     * @param callback
     *            Request callback
     */
    public void deleteResource(SyncResource object, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);

    /**
     * Performs a GET operation on a resource at the given <code>endpoint</code>.
     * 
     * @param endpoint
     *            URL
     * @param headers
     *            Map of request headers (may be null)
     * @param policy
     *            Policy
     * @param callback
     *            Request callback
     */
    public void getResource(final String endpoint, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);

    /**
     * Performs a GET operation on a resource at the given <code>endpoint</code>.
     * 
     * @param endpoint
     *            URL
     * @param headers
     *            Map of request headers (may be null)
     * @param policy
     *            Policy
     * @param lazyLoad
     *            Lazily load the resource result for performance
     * @param callback
     *            Request callback
     */
    public void getResource(final String endpoint, Map headers, SyncPolicy policy, boolean lazyLoad, SynchronizerRequestCallback callback);

    /**
     * Performs a PUT operation on a resource at the given <code>endpoint</code>.
     * 
     * @param endpoint
     *            URL
     * @param headers
     *            Map of request headers (may be null)
     * @param policy
     *            Policy
     * @param callback
     *            Request callback
     */
    public void putResource(final String endpoint, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);

    /**
     * Performs a POST operation on a resource at the given <code>endpoint</code>. The <code>endpoint</code> should be the update endpoint and not the "create a new object" endpoint.
     * 
     * @param endpoint
     *            URL
     * @param headers
     *            Map of request headers (may be null)
     * @param policy
     *            Policy
     * @param callback
     *            Request callback
     */
    public void postResource(final String endpoint, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);

    /**
     * Performs a POST operation on a resource at the given <code>endpoint</code>, for a resource of the given kind. The <code>endpoint</code> should be the update endpoint and not the "create a new object"
     * endpoint.
     * 
     * @param endpoint
     *            URL
     * @param headers
     *            Map of request headers (may be null)
     * @param policy
     *            Policy
     * @param callback
     *            Request callback
     * @param resourceKind
     *            Kind of the resource (a ResourceKind code)
     */
    public void postResource(final String endpoint, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback, int resourceKind);

    /**
     * Performs a PATCH operation on a resource at the given <code>endpoint</code>. The <code>endpoint</code> should be the update endpoint and not the "create a new object" endpoint.
     * 
     * @param endpoint
     *            URL
     * @param headers
     *            Map of request headers (may be null)
     * @param policy
     *            Policy
     * @param callback
     *            Request callback
     */
    public void patchResource(final String endpoint, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);

    /**
     * Performs a DELETE operation on a resource at the given <code>endpoint</code>.
     * 
     * @param endpoint
     *            URL
     * @param headers
     *            Map of request headers (may be null)
     * @param policy
     *            Policy
     * @param callback
     *            Request callback
     */
    public void deleteResource(final String endpoint, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);

    /**
     * Synchronize offline resources
     */
    public void synchronizeOfflineResources();

    /**
     * Triggers synchronization of the cached pinned objects.
     * 
     * @param synchronizeInBackground
     *            true to synchronize on a background thread.
     */
    public void synchronizePinnedResource(boolean synchronizeInBackground);

    /**
     * Loads offline resources.
     * 
     * @param loadingCallback
     *            callback
     */
    public void loadOfflineResources(SyncLocalLoadingCallback loadingCallback);

    /*
     * Gets the offline status of the synchronizer.
     * 
     * @return true if the synchronizer is offline, false if it is online.
     */
    public boolean isOffline();

    /*
     * Gets all the current offline operations in database
     */
    public List queuedOfflineOperations();

    /*
     * Deletes the offline operation from database.
     */
    public void cancelOfflineOperation(OfflineOperation operation);

    /**
     * Evict a single object identified by the given <code>SyncObject</code>.
     * 
     * @param syncObject
     *            The sync object to be be evicted from the database.
     * @throws Exception
     *             Throws <code>Exception</code> when Sync object is pending.
     */
    public void evictObject(SyncResource syncObject) throws Exception;

    /**
     * Evict a collection identified by the given <code>SyncObject</code>.
     * 
     * @param syncObject
     *            The sync object to be be evicted from the database.
     */
    public void evictCollection(SyncResource syncObject);

    /**
     * Evict a file cache identified by the given <code>SyncObject</code>.
     * 
     * @param syncObject
     *            The sync object to be be evicted from the database.
     */
    public void evictFile(SyncResource syncObject);

    /**
     * Evict a resource identified by the given the resource path.
     * 
     * @param resourcePath
     *            The path of the resource to be evicted from the database.
     */
    public void evictResource(String resourcePath);

    /**
     * Purges the cache
     */
    public void purge();

    /**
     * Evict all expired objects in the database.
     */
    public void evictAllExpiredResources();

    /**
     * Get the number of times the cache was used to return resources to the UI.  Note that this is reset every time the synchronizer is initialized.
     * @return number of times resources were returned from the cache
     */
    public int getCacheHitCount();

    /**
     * Get the number of times the cache was not used because a resource was not found.  Note that this is reset every time the synchronizer is initialized.
     * @return number of times a cache was requested but nothing found
     */
    public int getCacheMissCount();
    
    /**
     * Registers a ResourceObserver to be called if a resource is updated or a
     * specific URL is collected.
     */
    public void registerResourceObserver(ResourceObserver resourceObserver);

    /**
     * Unregisters an existing ResourceObserver.
     */
    public void unregisterResourceObserver(ResourceObserver resourceObserver);
    
    /**
     * Registers a SyncStoreObserver that will be notified when items are updated in the DB.
     */
    public void registerStoreObserver(SyncStoreObserver observer);
    
    /**
     * Unregisters a registered SyncStoreObserver.
     */
    public void unregisterStoreObserver(SyncStoreObserver observer);
    
    /**
     * Get the last sync timestamp of a specified resource. 
     * @return last sync timestamp, or null if no entry exists.
     */
    public Date getLastSyncTime(String resourcePath);
    
    /**
     * Get the SyncPolicy that is being used for a given URL.
     * @param url The URL to check
     * @return SyncPolicy used by synchronizer for the given url.
     */
    public SyncPolicy getSyncPolicyForUrl(URL url);

    /**
     * Returns the SynchronizerSettings being used.
     */
    public SynchronizerSettings getSettings();

    /**
     * Specifies a set of endpoint parameters that should be sent with all REST requests when a Mobile Endpoint URL is in use.  If the synchronizer base URL has not been set
     * with a valid endpoint URL then calling this method won't have any effect.
     * 
     * @param mobileEndpointParameters endpoint parameters to send with all REST requests.
     */
    public void setMobileEndpointParameters(MobileEndPointParameters mobileEndpointParameters);
    
    /**
     * Clears any endpoint parameters that have been set so requests no longer include them.
     */
    public void clearMobileEndPointParameters();
}
