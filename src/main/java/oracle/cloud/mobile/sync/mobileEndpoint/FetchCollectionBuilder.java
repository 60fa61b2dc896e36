package oracle.cloud.mobile.sync.mobileEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.QueryClause;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.SortBy;
import oracle.cloud.mobile.utils.ModuleList;

/**
 * This class should not be instantiated directly
 */
public class FetchCollectionBuilder {

    private MobileEndpoint mobileEndpoint;
    private Map<String, String> requestHeaders;
    private List<QueryClause> queryClauses = new ArrayList<>();
    private List<SortBy> sortByList = new ArrayList<>();
    private SyncPolicy syncPolicy;
    private Map<String, String> queryParams;
    private boolean listenForCacheChanges;

    FetchCollectionBuilder(MobileEndpoint mobileEndpoint) {
        this.mobileEndpoint = mobileEndpoint;
    }

    public FetchCollectionBuilder withHeader(String headerKey, String headerValue) {
        if (requestHeaders == null) {
            requestHeaders = new HashMap<String, String>();
        }
        requestHeaders.put(headerKey, headerValue);
        return this;
    }

    /**
     * Will always fetch the collection from service.
     *
     * @return a FetchCollectionBuilder
     */
    public FetchCollectionBuilder fromService() {
        // The policy is resolved first so that only its fetch policy changes. A later withPolicy
        // call replaces it entirely.
        syncPolicy = getPolicy();
        syncPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE);
        return this;
    }

    /**
     * Overrides the default sync policy for the collection.
     *
     * @param policy The policy to set to the collection fetching call
     * @return a FetchCollectionBuilder
     */
    public FetchCollectionBuilder withPolicy(SyncPolicy policy) {
        this.syncPolicy = policy;
        return this;
    }

    /**
     *
     * @param paramName The name of the query parameter.  Name will not be escaped
     * @param paramValue The value of the query parameter.  Value will not be escaped
     * @return FetchCollectionBuilder
     */
    public FetchCollectionBuilder withQueryParameter(String paramName,String paramValue){

        if (queryParams == null) {
            queryParams = new HashMap<>();
        }
        queryParams.put(paramName,paramValue);
        return this;
    }

    /**
     * Sort by the property name ascending.
     *
     * @param propertyName name of the property.
     * @return FetchCollectionBuilder
     */
    public FetchCollectionBuilder sortByAscending(String propertyName) {
        // Sort keys keep their call order, and repeated properties are not merged.
        sortByList.add(new SortBy(propertyName, true));
        return this;
    }

    /**
     * Sort by the property name descending.
     *
     * @param propertyName name of the property.
     * @return FetchCollectionBuilder
     */
    public FetchCollectionBuilder sortByDescending(String propertyName) {
        sortByList.add(new SortBy(propertyName, false));
        return this;
    }

    /**
     * Query for 'propertyName'.
     *
     * Query for:
     *     property 'propertyName' 'comparisonOperator' 'propertyValue'
     *
     * Comparison can be any of: Equals,NotEquals,LessThan,GreaterThan,LessThanOrEqual,GreaterThanOrEqual
     * For instance:
     * Query for property active (active eq true) would be expressed as:
     * <code>
     * queryFor("active",Comparison.Equals,true)
     * </code>
     * @param propertyName
     * @param comparisonOperator
     * @param propertyValue
     * @return FetchCollectionBuilder
     */
    public FetchCollectionBuilder queryFor(String propertyName, Comparison comparisonOperator,
                                           Object propertyValue) {
        queryClauses.add(new QueryClause(propertyName, comparisonOperator, propertyValue));
        return this;
    }

    /**
     * Execute the fetching operation
     * @param callback The executor that will be notified about the current operation
     * @throws Exception
     */
    public void execute(MobileEndpointCallback callback) throws Exception {
        mobileEndpoint.executeFetchCollection(this, callback);
    }

    public List<QueryClause> getQueryClauses() {
        return queryClauses;
    }

    public List<SortBy> getSortByList() {
        return sortByList;
    }

    String buildUri() {
        // start with the rest endpoint root
        String endPointUri = mobileEndpoint.getEndPointUri();

        return addQueryParams(endPointUri);
    }

    /**
     * Caller-set Accept and Accept-Encoding values are kept, and only missing ones get defaults.
     * The tracking header is written on every call and replaces any caller value under that key.
     * The builder's own map is returned, so later changes to it affect this builder.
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
        requestHeaders.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(FetchCollectionBuilder.class.getPackage()
                                                                                                                  .getName()));
        return requestHeaders;
    }

    /**
     * Resolves the policy once and caches it. It looks for a per-URL policy first and otherwise
     * uses the endpoint's readFromCachePolicy. The lookup uses buildUri, which includes query
     * parameters, so add them before the first call here or to fromService.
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

    /**
     * This does not resolve a policy, so it returns false until withPolicy, fromService or
     * getPolicy has set one.
     */
    public boolean isFromService() {
        if (syncPolicy == null) {
            return false;
        }
        return syncPolicy.getFetchPolicy() == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE ||
               syncPolicy.getFetchPolicy() == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE;
    }
    
    
    /**
     * Adds "?" or "&" depending on whether the endpoint already has a query, writes each pair
     * followed by "&", then drops the last "&". For example, "/items" with a=1 and b=2 gives
     * "/items?a=1&b=2". Pairs come in HashMap order, not insertion order. A null or empty map
     * leaves the URI unchanged.
     */
    private String addQueryParams(String endPointUri){
        if (queryParams != null && queryParams.size() != 0) {
            if (!endPointUri.contains("?")) {
                endPointUri = endPointUri + "?";
            } else {
                endPointUri = endPointUri + "&";
            }
            for (String key : queryParams.keySet()) {
                String value = queryParams.get(key);
                endPointUri = endPointUri + key + "=" + value + "&";
            }
            endPointUri = endPointUri.substring(0, endPointUri.length() - 1);
        }
        return endPointUri;
    }

    /**
     * Sets the custom headers specified by consumer to the header field.
     * @param headers
     */
    void setRequestHeaders(Map<String, String> headers) {
        if (requestHeaders == null) {
            requestHeaders = new HashMap<String, String>();
        }

        // Entries override existing values with the same key. Null or empty input still leaves an
        // allocated, unchanged map.
        if ( headers != null && headers.size()>0 ) {
            requestHeaders.putAll(headers);
        }
    }

}
