package oracle.cloud.mobile.sync.mobileEndpoint;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.utils.ModuleList;

/**
 * This class should not be instantiated directly
 */
public class FetchFileBuilder {

    private MobileEndpoint mobileEndpoint;
    private String id;
    private Map<String, String> requestHeaders;
    private SyncPolicy syncPolicy;
    private boolean listenForCacheChanges;

    /**
     * Constructor
     * @param mobileEndpoint
     * @param id
     */
    FetchFileBuilder(MobileEndpoint mobileEndpoint, String id) {
        this.mobileEndpoint = mobileEndpoint;
        this.id = id;
    }

    /**
     * Adds header name and value to the header field for the request.
     * @param headerKey
     * @param headerValue
     * @return FetchFileBuilder
     */
    public FetchFileBuilder withHeader(String headerKey, String headerValue) {
        if (requestHeaders == null) {
            requestHeaders = new HashMap<String, String>();
        }
        requestHeaders.put(headerKey, headerValue);
        return this;
    }

    /**
     * Sets the custom headers specified by consumer to the header field.
     * @param headers Headers to be set in the request
     */
    void setRequestHeaders(Map<String, String> headers) {
        if (requestHeaders == null) {
            requestHeaders = new HashMap<String, String>();
        }

        // Entries override existing keys. Null or empty input leaves the map unchanged.
        if ( headers != null && headers.size()>0 ) {
            requestHeaders.putAll(headers);
        }
    }

    /**
     * Will always fetch the resource from service.
     * @return a FetchFileBuilder
     * @see #getPolicy()
     */
    public FetchFileBuilder fromService() {
        // The policy is resolved first so that only its fetch policy changes. A later withPolicy
        // call replaces it.
        syncPolicy = getPolicy();
        syncPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE);
        return this;
    }

    /**
     * This does not resolve a policy and is false until one is set.
     */
    public boolean isFromService() {
        if (syncPolicy == null) {
            return false;
        }
        return syncPolicy.getFetchPolicy() == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE ||
               syncPolicy.getFetchPolicy() == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE;
    }

    /**
     * Execute the fetching operation
     * @param callback The executor that will be notified about the current operation
     * @throws Exception
     */
    public void execute(MobileEndpointCallback callback) throws Exception {
        mobileEndpoint.executeFetchFile(this, callback);
    }

    /**
     * Overrides the default sync policy for the resource.
     *
     * @param policy The policy to set to the resource fetching call
     * @return a FetchFileBuilder
     */
    public FetchFileBuilder withPolicy(SyncPolicy policy) {
        this.syncPolicy = policy;
        return this;
    }

    /**
     * Caches the first resolved policy. The per-URL lookup uses buildUri, and readFromCachePolicy
     * is the fallback.
     */
    public SyncPolicy getPolicy() {
        if (syncPolicy == null) {
            // search for a per Endpoint policy first
            syncPolicy = mobileEndpoint.getSyncPolicyForUrl(buildUri());
            if (syncPolicy == null) {
                // Doesn't exist, let's get it from the default
                syncPolicy = mobileEndpoint.readFromCachePolicy.copy();
            }
        }
        return syncPolicy;
    }

    public String getId() {
        return id;
    }

    /**
     * The id is appended as is, so endpoint "/files" and id "a1" give "/files/a1".
     */
    String buildUri() {
        return mobileEndpoint.getEndPointUri() + "/" + id;
    }

    /**
     * Caller-set Accept and Accept-Encoding values are kept, and only missing ones get defaults.
     * The tracking header is rewritten on every call, replacing any caller value under that key.
     * The builder's own map is returned.
     */
    Map<String, String> getRequestHeaders() {
        if (requestHeaders == null) {
            requestHeaders = new HashMap<String, String>();
            requestHeaders.put("Accept", "application/json");
            requestHeaders.put("Accept-Encoding", "gzip");
        } else {
            if (!requestHeaders.containsKey("Accept")) {
                requestHeaders.put("Accept", "application/json");
            }
            if (!requestHeaders.containsKey("Accept-Encoding")) {
                requestHeaders.put("Accept-Encoding", "gzip");
            }
        }
        requestHeaders.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(FetchFileBuilder.class.getPackage()
                                                                                                            .getName()));
        return requestHeaders;
    }
}
