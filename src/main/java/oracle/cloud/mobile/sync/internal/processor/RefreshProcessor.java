/*
 * Refreshes cached resources that the store reports as expired by fetching each one again from the
 * server through a GetProcessor. execute makes two passes over the expired list from SyncStore:
 * collections first, then files and items. Each fetch is forced to go to the service and sends the
 * request headers stored with the resource. Each fetch whose result carries a resource is reported
 * to the listener. The listener is also told that the round finished, except when another round on
 * this instance is still running. The private helpers take a batch response's URI from its
 * Location header and pass successful responses to a GetProcessor in online refresh mode.
 */
package oracle.cloud.mobile.sync.internal.processor;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.BinaryBatchClient;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.RestMethodResult;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.maf.SyncCacheLifeCycleListener;
import oracle.cloud.mobile.sync.internal.utils.Constants;

/**
 * @hide
 *
 * Refreshes the expired resources in the cache from the server
 *
 */
public class RefreshProcessor {

    private final String TAG = RefreshProcessor.class.getName();

    /**
     * Stops a second round from starting on this instance while one is still running.
     */
    private boolean inProgress = false;
    private Identity mIdentity;
    private BinaryBatchClient binaryBatchClient;
    private final int MAX_BATCH_SIZE = 25;
    /**
     * Read once from SyncStore at construction and passed to each GetProcessor that
     * processResponse builds. It is not read again for each round.
     */
    private int dbGeneration;

    /**
     * Constructs a cache refresh processor object
     */
    public RefreshProcessor(Identity identity) {
        this.mIdentity = identity;
        // The batch client is built with the base URL read from the identity at this point.
        this.binaryBatchClient = new BinaryBatchClient(identity.getBaseURL());
        this.dbGeneration = SyncStore.getDbGeneration();
    }

    /**
     *
     * Executes the cache refresh request
     *
     * @param callback The callback to be invoked when the cache refresh completed
     * @throws Exception
     */
    public void execute(final SyncCacheLifeCycleListener callback) throws Exception {

        Logger.info(TAG, "======= on start refresh expired items");
        /* Only one refresh can be in progress */
        if (inProgress) {
            // A round that finds another in progress returns without calling the listener, unlike
            // the offline case below. Only the running round's own completion call is made.
            Logger.error(TAG, "The last cache refresh has not completed");
            return;
        } else if (RestWorker.getWorker().getIsOffline()) {
            Logger.error(TAG, "Device is offline, cache refresh cannot be executed under offline mode");
            // The skipped round still completes, so the periodic refresh timer re-arms.
            if (callback != null) {
                callback.onCacheRefreshCompleted();
            }
            return;
        }

        inProgress = true;
        // The flag is cleared in finally, so a refresh that throws does not refuse every later one.
        try {
            // The listener hears of each resource a GET below refreshes.
            RestProcessorCallback refreshed = new RestProcessorCallback() {
                @Override
                public void onComplete(Object processor, RestMethodResult result) throws Exception {
                    // The listener is optional. Results whose getResource is null are not
                    // reported, so they produce no onResourceRefreshed call.
                    if (callback != null && result.getResource() != null) {
                        callback.onResourceRefreshed(result.getResource());
                    }
                }
            };

            Logger.debug(TAG, "======== first, refresh the expired collections");
            // first process all the collection
            List<SyncResource> expiredResources = SyncStoreManager.getManager().getSyncStore().loadExpiredResources();
            for (SyncResource resource : expiredResources) {
                // This pass takes only collections. Files and items wait for the second pass,
                // which starts after every collection GET here has been executed.
                if (resource.getResourceType() == ResourceType.COLLECTION) {
                    SyncPolicy syncPolicy = resource.getSyncPolicy();
                    // Replaces whatever fetch policy the resource was cached with, so the GET goes
                    // to the server. The change is made on the policy object that the resource
                    // returned.
                    syncPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE);
                    AbstractRestProcessor processor = new GetProcessor(mIdentity, resource.getUri(), syncPolicy, false);
                    if (resource.getPersistenceState() != null) {
                        // Sends the request headers saved with the resource again. A resource with
                        // no persistence state is fetched without custom headers.
                        processor.setCustomHeaders(resource.getPersistenceState().getRequestHeaders());
                    }
                    processor.setCallback(refreshed);
                    processor.execute();
                }
            }

            Logger.debug(TAG, "======== second, refresh the expired items/files");

            // second refresh files and items
            expiredResources = SyncStoreManager.getManager().getSyncStore().loadExpiredResources();
            // The expired list is loaded again instead of reusing the first one, so this pass sees
            // the store as the collection pass left it. An item refreshed as a member of a
            // collection is fetched again only if it is still listed as expired.
            for (SyncResource resource : expiredResources) {
                // Every type other than COLLECTION is handled here, so files and items share one
                // path.
                if (resource.getResourceType() != ResourceType.COLLECTION) {
                    SyncPolicy syncPolicy = resource.getSyncPolicy();
                    syncPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE);
                    AbstractRestProcessor processor = new GetProcessor(mIdentity, resource.getUri(), syncPolicy, false);
                    if (resource.getPersistenceState() != null) {
                        processor.setCustomHeaders(resource.getPersistenceState().getRequestHeaders());
                    }
                    processor.setCallback(refreshed);
                    processor.execute();
                }
            }

            Logger.info(TAG, "======= refresh expired items completed");
        } finally {
            inProgress = false;

            // The callback is optional; null skips the notification. A round that threw still
            // completes, so the periodic refresh timer re-arms.
            if (callback != null) {
                callback.onCacheRefreshCompleted();
            }
        }
    }

    /**
     * Builds a request for the resource's URI with one header, oracle-mobile-sync-agent set to
     * true. A URI that does not parse makes the URI constructor throw URISyntaxException.
     */
    private Request buildRequest(SyncResource resource) throws Exception {
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("oracle-mobile-sync-agent", "true");
        return new Request(1, new URI(resource.getUri()), requestHeaders, null, -1, null, false, 100000L);
    }

    /**
     * Copies only the eviction and conflict-resolution policies from the resource. The fetch
     * policy stays at whatever a new SyncPolicy starts with.
     */
    private SyncPolicy buildPolicy(SyncResource resource) throws Exception {
        SyncPolicy policy = new SyncPolicy();
        policy.setEvictionPolicy(resource.getEvictionPolicy());
        policy.setConflictResolutionPolicy(resource.getConflictResolutionPolicy());
        return policy;
    }

    /**
     * Sends the requests as one batch and pairs each response with the request and policy at the
     * same index. The three lists must therefore be in the same order, and the loop runs once per
     * response. Both input lists are cleared afterwards so the caller can fill them for the next
     * batch. If processing a response throws, the lists are not cleared.
     */
    private void processBatchRequests(List<Request> requests, List<SyncPolicy> policies) throws Exception {
        List<Response> responses = binaryBatchClient.handleBatchRequest(requests);
        for (int i=0; i<responses.size(); i++) {
            processResponse(requests.get(i), responses.get(i), policies.get(i));
        }
        requests.clear();
        policies.clear();
    }
    /**
     * Resolves the response URI first, then passes the response to a GetProcessor built on that
     * URI. Any status other than REQUEST_SUCCESS_CODE is only logged, and no processor is built.
     */
    private void processResponse(Request request, Response response, SyncPolicy policy) throws Exception {
        Logger.debug(TAG, "==== process the refresh with item "+request.getRequestUri());
        setResponseUrl(request, response);
        if (response.getStatus() == Constants.REQUEST_SUCCESS_CODE) {
            AbstractRestProcessor processor = new GetProcessor(mIdentity, response.getRequestUri(), policy, false, false);
            processor.setDbGeneration(dbGeneration);
            processor.setMode(AbstractRestProcessor.ONLINE_REFRESH_MODE);
            processor.handleResponse(response, false);
        } else {
            Logger.error(TAG, "Getting "+response.getStatus()+" error when refreshing the expired item with uri "+response.getRequestUri());
        }
    }

    /**
     * A Location header in the response takes priority over the request URI, so the response is
     * keyed by the address the server reported. Without one, the request URI is kept.
     */
    private void setResponseUrl(Request request, Response response) throws Exception {
        Map<String,String> responseHeaders = response.getHeaders();
        if (hasHeader(responseHeaders, "Location")) {
            response.setRequestUri(getHeaderValue(responseHeaders, "Location"));
        } else {
            response.setRequestUri(request.getRequestUri().toString());
        }
    }

    /**
     * Header names match without regard to case, and the first matching key in the map's iteration
     * order wins. A List value yields its first element, and a missing header gives null. For
     * example, headers {"location": ["/a", "/b"]} asked for "Location" return "/a".
     */
    protected String getHeaderValue(Map headers,String header){
        Iterator iter=headers.keySet().iterator();
        while(iter.hasNext()){
            String headerName=(String)iter.next();
            if(headerName!=null && headerName.compareToIgnoreCase(header)==0){
                if(headers.get(headerName) instanceof String){
                    return (String)headers.get(headerName);
                }else {
                    return (String)((List)headers.get(headerName)).get(0);
                }
            }
        }
        return null;
    }
    /**
     * Uses the same case-insensitive name match as getHeaderValue. Null keys are skipped, and only
     * the name is checked, never the value.
     */
    protected Boolean hasHeader(Map headers,String header){
        Iterator iter=headers.keySet().iterator();
        while(iter.hasNext()){
            String headerName=(String)iter.next();
            if(headerName!=null && headerName.compareToIgnoreCase(header)==0){
                return true;
            }
        }
        return false;

    }

}
