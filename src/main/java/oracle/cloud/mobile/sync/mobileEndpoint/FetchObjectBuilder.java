package oracle.cloud.mobile.sync.mobileEndpoint;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.utils.ModuleList;

/**
 * This class should not be instantiated directly
 */
public class FetchObjectBuilder {


    private MobileEndpoint mobileEndpoint;
    private String id;
    private Map<String, String> requestHeaders;
    private SyncPolicy syncPolicy;
    private Class mClassType;
    private boolean listenForCacheChanges;

    /**
     * Constructor
     * @param mobileEndpoint
     * @param id
     * @param classType
     */
    FetchObjectBuilder(MobileEndpoint mobileEndpoint, String id, Class classType) {
        this.mobileEndpoint = mobileEndpoint;
        this.id = id;
        this.mClassType = classType;
    }

    /**
     * Adds the header name and value to the header field.
     * @param headerKey
     * @param headerValue
     * @return FetchObjectBuilder
     */
    public FetchObjectBuilder withHeader(String headerKey, String headerValue) {
        if (requestHeaders == null) {
            requestHeaders = new HashMap<String, String>();
        }
        requestHeaders.put(headerKey, headerValue);
        return this;
    }

    /**
     * Sets the custom headers specified by consumer to the header field.
     * @param headers Custom headers provided in addition to the default.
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
     *
     * Sets the flag to fetch data from bcakend.
     * @return a FetchObjectBuilder
     */
    public FetchObjectBuilder fromService() {

        // The policy is resolved before the fetch policy is changed. A later withPolicy call
        // replaces the whole policy.
        syncPolicy = getPolicy();
        syncPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE);
        return this;
    }


    /**
     *
     * @return True is the service should fetch data from the backend
     */
    public boolean isFromService() {

        // This does not call getPolicy, so it is false until withPolicy, fromService or getPolicy
        // has set a policy.
        if (syncPolicy == null) {
            return false;
        }
        return syncPolicy.getFetchPolicy() == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE ||
                syncPolicy.getFetchPolicy() == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE;
    }


    /**
     * Execute the operation
     * @param callback The executor that will be notified about the current operation
     *
     * @throws Exception
     */
    public void execute(MobileEndpointCallback callback) throws Exception {
        mobileEndpoint.executeFetchObject(this, callback);
    }


    /**
     *
     * @param policy The policy to set to the resource fetching call
     * @return a FetchObjectBuilder
     */
    public FetchObjectBuilder withPolicy(SyncPolicy policy) {
        this.syncPolicy = policy;
        return this;
    }

    /**
     *
     * @return The sync policy that will be assigned to the request. If none has been set the default is used
     * @see #withPolicy(SyncPolicy)
     */
    public SyncPolicy getPolicy() {
        // Resolves the policy only on the first call and caches it. The per-URL policy for
        // buildUri wins, and readFromCachePolicy is the fallback.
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

    /**
     *
     * @return The id of the object
     */
    public String getId() {
        return id;
    }

    /**
     * Build the URI for the current request
     * @return URI as String
     */
    String buildUri() {
        // The id is appended as is, so endpoint "/items" and id "42" give "/items/42".
        return mobileEndpoint.getEndPointUri() + "/" + id;
    }


    /**
     * Get the HTTP request headers for the current object
     * @return Headers as a key/value map
     */
    Map<String, String> getRequestHeaders() {
        // Caller-set Accept and Accept-Encoding values are kept, and only missing ones get
        // defaults. The tracking header is rewritten on every call, replacing any caller value
        // under that key. The builder's own map is returned, not a copy.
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
        requestHeaders.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(FetchObjectBuilder.class.getPackage()
                                                                                                              .getName()));
        return requestHeaders;
    }

}
