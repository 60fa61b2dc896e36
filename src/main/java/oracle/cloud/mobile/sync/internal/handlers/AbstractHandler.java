package oracle.cloud.mobile.sync.internal.handlers;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.SynchronizerSettings;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestMethodResult;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.internal.store.OfflineState;
import oracle.cloud.mobile.sync.internal.store.RefreshPolicy;
import oracle.cloud.mobile.sync.internal.store.StorageResourceHelper;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.internal.utils.LinkParser;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndPointParameters;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndpointResult;
import oracle.cloud.mobile.sync.internal.utils.Constants;

public abstract class AbstractHandler {

    /**
     * This is the class name without its package prefix; the +1 also drops the separating dot.
     */
    private static String TAG = AbstractHandler.class.getName().substring(AbstractHandler.class.getPackage().getName().length() + 1);

    private Identity    identity;
    private int         method;
    private String      path;
    private SyncPolicy  policy;

    private SyncResource                _cachedResource;
    private boolean                     loadedCachedResource = false;
    private int                         dbGeneration;

    // resource format of this handler
    private int resourceFormat = ResourceFormat_Unknown;

    // resource format values
    public static int ResourceFormat_SyncService = 1;
    public static int ResourceFormat_ADFbc       = 2;
    public static int ResourceFormat_MCS         = 3;
    public static int ResourceFormat_Unknown     = 4;

    // mobile end point request flag, true if the request is from mobile endpoint
    protected boolean isFromMobileEndPoint = false;
    protected MobileEndPointParameters endPointParameters;
    
    public AbstractHandler(Identity identity, String path, SyncPolicy policy, int method) {
        this.identity = identity;
        this.policy   = policy;
        this.path     = path;
        this.method   = method;
        
    }

    /**
     * set mobile end point parameters
     */
    public void setMobileEndpointParameters(MobileEndPointParameters endpointParameters) {
        // Setting parameters also marks this handler as serving a mobile endpoint request.
        this.isFromMobileEndPoint = true;
        this.endPointParameters = endpointParameters;
    }
    
    public int getResourceFormat() {
        return resourceFormat;
    }

    /**
     * Set the resource format, which defaults to ResourceFormat_Unknown
     */
    public void setResourceFormat(int resourceFormat) {
        this.resourceFormat = resourceFormat;
    }

    protected Identity getIdentity() {
        return identity;
    }

    protected String getPath() {
        return path;
    }

    protected SyncPolicy getPolicy() {
        return policy;
    }

    /**
     * A null date never expires. Expiry counts from the exact instant, since compareTo >= 0.
     */
    protected boolean hasExpired(Date nextExpiryAt)
    {
        return (nextExpiryAt != null) && ((new Date()).compareTo(nextExpiryAt) >= 0);
    }

    private void updateResourceMetaData(SyncResource resource, Date date) throws Exception
    {
        StorageResourceHelper.getInstance();
        StorageResourceHelper.setReadonly(resource, false);

        // Default meta-data settings
        resource.setLastSyncTime(date);
        resource.setEvictionPolicy(policy.getEvictionPolicy());
        resource.setExpirationPolicy(policy.getExpirationPolicy());
        resource.setConflictResolutionPolicy(policy.getConflictResolutionPolicy());
        resource.setExpireAfter(policy.getExpireAfter());
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // For expiration policy 202, expiry is the date plus expireAfter seconds, so 10:00:00 with
        // 300 gives 10:05:00. Policies 200 and 201 push expiry 100 years out, and any other value
        // leaves expireAt as it was.
        if(policy.getExpirationPolicy() == SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER)
        {
            cal.add(Calendar.SECOND, policy.getExpireAfter());
            resource.setExpireAt(cal.getTime());
            resource.setExpireAfter(policy.getExpireAfter());
        }
        else if(policy.getExpirationPolicy() == SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART)
        {
            cal.add(Calendar.YEAR, 100);
            resource.setExpireAt(cal.getTime());
        }
        else if(policy.getExpirationPolicy() == SyncPolicy.EXPIRATION_POLICY_NEVER_EXPIRE)
        {
            // Expiry is not known here, so clamp it at 100 years; the server may override it
            cal.add(Calendar.YEAR, 100);
            resource.setExpireAt(cal.getTime());
        }
        
        
        // The refresh policy is PERIODICAL_REFRESH when the worker settings' periodic refresh
        // policy refreshes expired items (at start-up or periodically); otherwise NONE_REFRESH.
        if ((SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getPeriodicRefreshPolicy() != SynchronizerSettings.PERIODIC_REFRESH_POLICY_REFRESH_NONE)) {
            resource.setRefreshPolicy(RefreshPolicy.PERIODICAL_REFRESH);
        } else {
            resource.setRefreshPolicy(RefreshPolicy.NONE_REFRESH);
        }

        StorageResourceHelper.setReadonly(resource, true);
        
    }

    /**
     * The policy defaults are written first so that the server headers below can overwrite them.
     * The given date becomes the last sync time and the base that relative expiry counts from.
     */
    public void applyPolicyToResource(SyncResource resource, Response response, Date originalRequestTime) throws Exception
    {
        // Apply needed policy information to the resource with the applied server override, if any
        updateResourceMetaData(resource, originalRequestTime);

        // updateResourceMetaData leaves the resource read-only on return, so it has to be made
        // writable again before the server overrides are written.
        StorageResourceHelper.setReadonly(resource, false);

        // Now that we've processed the standard policy fields, we can also process the server
        // driven policy-override HTTP header information. Set any given policy override on
        // the filtered resource.
        DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyyy HH:mm:ss z", Locale.US);
        
        // Server-driven expiration policy
        Date    expireAtDate   = null;
        // The lookup order is X-Sync-Expires-At on the response, then on the resource headers,
        // then Oracle-Mobile-Sync-Expires in the same order. The first non-null value wins, and
        // names match case-insensitively.
        String  expireAtHeader = getHeaderValue(response, "X-Sync-Expires-At");
        if (expireAtHeader == null) {
            expireAtHeader = getHeaderValue(resource.getHeaders(), "X-Sync-Expires-At");
        }
        if (expireAtHeader == null) {
            expireAtHeader = getHeaderValue(response, "Oracle-Mobile-Sync-Expires");
            if (expireAtHeader == null) {
                expireAtHeader = getHeaderValue(resource.getHeaders(),
                        "Oracle-Mobile-Sync-Expires");
                if (expireAtHeader == null) {
                    expireAtHeader = getHeaderValue(resource.getHeaders(),
                            "Oracle-Mobile-SYNC-EXPIRES");
                }
            }
        }
        
        if(expireAtHeader != null)
        {
            try
            {
                // An unparseable date is logged and treated as absent, so the policy's expiry
                // stays.
                expireAtDate = format.parse(expireAtHeader);
            }
            catch(ParseException e)
            {
                Logger.error(TAG, "Exception parsing X-Sync-Expires-At header: " + expireAtHeader, e);
                expireAtDate = null;
            }
        }

        // Server-driven eviction policy
        Date    evictionDate   = null;
        String  evictionHeader = getHeaderValue(response, "X-Sync-Evict-At");
        if (evictionHeader == null) {
            evictionHeader = getHeaderValue(resource.getHeaders(), "X-Sync-Evict-At");
        }
        if (evictionHeader == null) {
            evictionHeader = getHeaderValue(response, "Oracle-Mobile-Sync-Evict");
            if (evictionHeader == null) {
                evictionHeader = getHeaderValue(resource.getHeaders(),
                        "Oracle-Mobile-Sync-Evict");
            }
        }
        if(evictionHeader != null)
        {
            try
            {
                evictionDate = format.parse(evictionHeader);
            }
            catch(ParseException e)
            {
                Logger.error(TAG, "Exception parsing X-Sync-Evict-At header: " + evictionHeader, e);
                evictionDate = null;
            }
        }

        // If there is a conflict on which of expireAt or evictAt header should be used (eg, server returns non-null values for each header)
        // then choose the smallest valued date as it will be hit sooner than the alternative. Otherwise, choose whichever value is non-null and set that
        // value on the resource.
        if (expireAtDate != null && evictionDate != null && evictionDate.before(expireAtDate)) {
            expireAtDate = evictionDate;
        } else if (expireAtDate == null && evictionDate != null) {
            expireAtDate = evictionDate;
        }
        
        // Whenever either header parses, its date replaces the policy expiry and expireAfter is
        // set to 0, so the relative duration no longer applies. For example, expires 12:00 and
        // evicts 11:00 gives expireAt 11:00.
        if(expireAtDate != null)
        {
            Logger.debug(TAG, "Server overrode expiration policy, expiring at: " + expireAtDate);
            resource.setExpireAt(expireAtDate);
            resource.setExpireAfter(0);
        }
        
        // The eviction policy switches to 300 only when an eviction header parsed. An expiry
        // header alone keeps the policy's eviction setting.
        if(evictionDate != null)
        {
            Logger.debug(TAG, "Server overrode eviction policy");
            resource.setEvictionPolicy(SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP);
        }
        
        StorageResourceHelper.setReadonly(resource, true);
    }

    public String getFileStoragePath(String contentType) {
        return null;
    }

    /**
     * Returns 200 with the cached resource, or 404 when the policy requires the cache but nothing
     * is stored. Null tells the caller to go to the server. Policies 100, 103, 104, 105 and 106,
     * and 102 while the worker is offline, reload from the store and bypass the memoized copy.
     */
    public RestMethodResult serviceFromCache() throws Exception {
        SyncResource resource = null;

        int fetchPolicy = policy.getFetchPolicy();

        if (fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE || fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS
                || fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY
                || (fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE && RestWorker.getWorker().getIsOffline())
                || fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH || fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH) {
            resource = getCachedResource(true);
        }

        // cache and refresh
        // if caches, fire a request to refresh and return cache
        if ((fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH && resource != null)
                || fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH) {
            // For 105 a refresh fires even with nothing cached; for 106 only when a copy exists.
            // The refresh uses this handler's policy with fetch policy 101, so the stored
            // expiration and eviction policies are kept, and it is fired before the cached result
            // is returned. This check reads Platform, while the one above reads RestWorker.
            Log.d(TAG, "Firing a refresh for " + getPath());

            if (!Platform.getInstance().isDeviceOffline()) {
                // Start a background refresh of this resource, using the request headers
                // of the cached resource if one exists, otherwise empty headers.
                Map<String, String> headers = null;
                if (resource == null) {
                    headers = new HashMap<String, String>();
                } else {
                    // get headers from cached resource
                    headers = resource.getPersistenceState().getRequestHeaders();
                }

                SyncPolicy refreshPolicy = policy.copy();
                refreshPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE);
                SynchronizerWorkerManager.getManager()
                        .getSynchronizerWorker()
                        .getResource(getPath(), headers, refreshPolicy, null);
            } else {
                Log.d(TAG, "Device offline, could not fire a refresh");
            }
        }

        if (fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE
                || fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH
                || (fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH && resource != null)
                || (fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS && resource != null)
                || (fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY && resource != null && !hasExpired(resource.getExpireAt()))
                || (fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE && RestWorker.getWorker().getIsOffline())) {
            if (resource != null) {
                SynchronizerWorkerManager.getManager().getSynchronizerWorker()
                        .incrementCacheHitCount(this.getPath());

                // The hit count and cached metadata change only when a resource is actually
                // returned.
                updateCachedMetaData(resource);

                return new RestMethodResult(Constants.REQUEST_SUCCESS_CODE, resource);
            }
            return new RestMethodResult(Constants.NOT_FOUND, resource);
        }

        return null;
    }

    public SyncResource getCachedResource() throws Exception {
        return getCachedResource(false);
    }

    /**
     * The first call loads and memoizes the resource, and reload forces a new load. A null result
     * is memoized too, because the flag, not the value, marks it as loaded.
     */
    private SyncResource getCachedResource(boolean reload) throws Exception {
        if (reload || loadedCachedResource == false) {
            _cachedResource = loadCachedResource();
            loadedCachedResource = true;
        }
        return _cachedResource;
    }

    /**
     * Always reloads, like getCachedResource(true), and replaces the memoized copy.
     */
    public SyncResource getFilteredResource() throws Exception {
        _cachedResource = loadCachedResource();
        loadedCachedResource = true;
        return _cachedResource;
    }

    public void setDbGeneration(int gen) {
        dbGeneration = gen;
    }

    public int getDBGeneration() {
        return dbGeneration;
    }

    protected int getMethod() {
        return method;
    }

    protected String getHeaderValue(Response response, String header) {
        return getHeaderValue(response.getHeaders(), header);
    }

    /**
     * Helper method to get a header value from a map of headers. Some resource header values are hydrated
     * from a JSON blob and are likely to be of type List&lt;String&gt; and not of type String. As such,
     * we need to check the type of the object in the map before returning the value (either a String or List&lt;String&gt;)
     * @param headers A map of header keys to values which may be Strings or Lists of Strings
     * @param header the header to check for
     * @return the header value, if it exists, or null
     */
    protected String getHeaderValue(Map headers, String header) {
        Iterator it = headers.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            if (key != null && key.compareToIgnoreCase(header) == 0) {
                Object value = headers.get(key);
                if (value instanceof String) {
                    Logger.debug(TAG, "Header value is " + headers.get(key));
                    return (String)headers.get(key);
                } else {
                    // JSON-deserialized headers will deserialize to List<String> objects, need the first
                    // element from that
                    return ((List<String>)headers.get(key)).get(0);
                }
            }
        }

        return null;
    }

    protected Boolean hasHeader(Map headers, String header) {
        Iterator it = headers.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            if (key != null && key.compareToIgnoreCase(header) == 0) {
                return true;
            }
        }

        return false;
    }

    public void processResponse(RestMethodResult result, Response response) throws Exception {
        onRequestComplete(result, response);
        // onRequestComplete runs before any Link handling. The Link header is taken from the
        // response first, then from the result resource's headers.
        String linkHeader = getHeaderValue(response, "Link");
        if(linkHeader == null)
        {
            SyncResource resource = result.getResource();
            if(resource != null)
                linkHeader = getHeaderValue(resource.getHeaders(), "Link");
        }

        if(linkHeader == null)
            return; //does not have link header, return

        LinkParser parser = new LinkParser(linkHeader);
        List<String> list = parser.extractInvalidatedUris();
        for(int i=0; i<list.size(); i++)
        {
            //load from db
            String uri = list.get(i);
            // URIs not found in the store are skipped.
            SyncResource res = SyncStoreManager.getManager().getSyncStore().loadResource(uri);
            if(res != null)
            {
                Logger.info(TAG, "Server forced expiry of Resource with uri " + uri);
                //update the policy
                res = res.cloneForWrite();
                // Policy 202 with expireAt set to now and expireAfter 0 makes hasExpired true at
                // the next check. The change is written through the cloneForWrite copy and saved
                // back.
                res.setExpirationPolicy(SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER);
                res.setExpireAt(new Date());
                res.setExpireAfter(0);
                SyncStoreManager.getManager().getSyncStore().saveResource(res);
            }
        }
    }
    /**
     * Method codes 2, 3, 4 and 5 map to create, update, delete and patch pending. Any other code
     * yields NoOfflineUpdates.
     */
    protected OfflineState getOfflineState(int method) {
        switch (method) {
        case 2:
            return OfflineState.CreatePending;
        case 3:
            return OfflineState.UpdatePending;
        case 4:
            return OfflineState.DeletePending;
        case 5:
            return OfflineState.PatchPending;
        default:
            return OfflineState.NoOfflineUpdates;
        }
    }

    /**
     * Read the content from a input stream into a string
     * @param ins the stream to read
     * @return string content
     */
    protected String readContentFromStream(InputStream ins) throws IOException {

        // Reads to end of stream in 2048-byte chunks; toString() decodes with the platform default
        // charset. An IOException reaches the caller, so a body cut short is not taken as whole.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buff=new byte[2048]; // read buffer
        try{
            int len = 0;
            while(( len=ins.read(buff)) != -1){
                output.write(buff, 0, len);
            }
            output.flush();
        }catch(IOException e){
            e.printStackTrace();
            throw e;
        }

        return output.toString();
    }

    protected void savePayloadToFile(InputStream inputStream, String outputFilePath) throws Exception {
        // Creates or truncates the file, then copies the stream in 1024-byte chunks until end of
        // stream.
        FileOutputStream outputStream = new FileOutputStream(outputFilePath);
        try {
            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    // abstract methods

    protected abstract void updateCachedMetaData(SyncResource resource) throws Exception;

    protected abstract SyncResource loadCachedResource() throws Exception;

    protected abstract void onRequestComplete(RestMethodResult result, Response response) throws Exception;

    public abstract SyncResource parseResponse(Response response, Request request) throws Exception;

    public abstract SyncResource parseOfflineResponse(Response response, Request request) throws Exception;

    public abstract SyncResource parseConflictResolverResponse(Response response) throws Exception;

    public abstract void processOfflineResponse(RestMethodResult result, Response response) throws Exception;

    public MobileEndpointResult getMobileEndpointResult(RestMethodResult result){
        return new MobileEndpointResult(result.getResource());
    }
}
