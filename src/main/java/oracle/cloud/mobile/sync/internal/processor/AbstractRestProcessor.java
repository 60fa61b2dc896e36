/*
 * Runs one REST operation for the sync layer from start to finish. It normalizes a raw path into a
 * URI and picks an object, collection or file handler, then tries to answer from the local cache.
 * Otherwise it builds one Request and either sends it, queues it offline as a made-up success
 * response, or waits behind an identical request already in flight through GetRequestCompressor.
 * Responses come back through the callback from getRestClientCallback into handleResponse. On the
 * worker's scheduler, buildResult turns each one into a RestMethodResult, the handler processes it
 * and listeners are told. completeRequest then hands the result over and frees the compressor
 * slot.
 */
package oracle.cloud.mobile.sync.internal.processor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.SyncResourceUpdatedCallback;
import oracle.cloud.mobile.sync.internal.SyncError;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.internal.handlers.AbstractHandler;
import oracle.cloud.mobile.sync.internal.handlers.CollectionHandler;
import oracle.cloud.mobile.sync.internal.handlers.FileHandler;
import oracle.cloud.mobile.sync.internal.handlers.ObjectHandler;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestClient;
import oracle.cloud.mobile.sync.internal.rest.RestClientCallback;
import oracle.cloud.mobile.sync.internal.rest.RestMethodResult;
import oracle.cloud.mobile.sync.internal.rest.RestMethodType;
import oracle.cloud.mobile.sync.internal.rest.RestOutputStream;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.internal.store.ConflictState;
import oracle.cloud.mobile.sync.internal.store.StorageResourceHelper;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.maf.SyncCacheLifeCycleListener;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndPointParameters;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndpointResult;
import oracle.cloud.mobile.utils.ModuleList;
import oracle.cloud.mobile.sync.internal.utils.Constants;

/**
 * This is the base class for all individual rest processors
 **/
public abstract class AbstractRestProcessor extends AbstractProcessor 
                                     implements GetRequestCompressor.GetRequestCompressorCallback
{

    /**
     * Cuts the package name and its trailing dot off the full class name, so the log tag is just
     * the simple name, "AbstractRestProcessor".
     */
    private static String TAG = AbstractRestProcessor.class.getName()
            .substring(AbstractRestProcessor.class.getPackage().getName().length() + 1);

    /**
     * Starts as REGULAR_MODE and is changed only through setMode. OFFLINE_SYNC_MODE changes what
     * buildResult does for method type 1 and turns on the offline notifications in handleResponse.
     */
    protected int mode = REGULAR_MODE;
    public static final int REGULAR_MODE = 0;
    public static final int OFFLINE_SYNC_MODE = 1;
    public static final int ONLINE_REFRESH_MODE = 2;

    /**
     * Set by buildURI. mPath holds the normalized string with its query re-sorted, and handlers
     * and callbacks use it as the key. rawPath keeps the caller's input untouched.
     */
    private URI mUri;
    private String mPath;
    private Identity mIdentity;
    private int mMethodType;
    private SyncPolicy mPolicy;
    private InputStream mDataStream;
    /**
     * Stays -1 (length unknown) for the stream constructors. The string constructor overwrites it
     * with the exact byte count.
     */
    private int mBodyLength = -1;
    private RestProcessorCallback mProcessorCallback;
    /**
     * Applied last in buildHeaders, so these entries override default and MCS headers. They are
     * read only when the request is first built.
     */
    private Map customHeaders = null;
    /**
     * Built once by buildRequest and then reused. It is the key GetRequestCompressor uses to spot
     * duplicate requests, and continueRequest sets it back to null to force a rebuild.
     */
    private Request request = null;
    protected AbstractHandler handler;
    /**
     * Snapshot of SyncStore's generation, taken in execute and again in doRequest. createHandler
     * hands it to every handler it makes.
     */
    protected int dbGeneration;
    private boolean fromCache = false;
    /**
     * May be replaced twice: by the cached kind in buildHandler, and by the resource-type header
     * in onHeadersAvailable.
     */
    private int resourceKind;
    private String rawPath;
    /**
     * True only on the processor that actually started the network request. completeRequest uses
     * it to decide whether to release the compressor slot.
     */
    boolean releaseCompressorRequest = false;
    /**
     * Field initializers run before the constructor body, so the worker settings must already
     * exist when any processor is constructed. The constructor then overwrites this value with its
     * lazyPersist argument.
     */
    boolean lazyLoad = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence();
    /**
     * Once setMobileEndPointParameters sets this, it stays true. It makes completeRequest attach
     * the handler's endpoint result.
     */
    protected boolean isFromMobileEndpoint = false;
    protected MobileEndPointParameters mobileEndPointParameters;
    
    protected SyncPolicy getPolicy()
    {
        return mPolicy;
    }

    public int getMethodType()
    {
        return mMethodType;
    }

    public String getPath()
    {
        return mPath;
    }

    // == Subclass helpers start
    
    /* Check the cache for the response, and return it if fresh**/
    protected abstract RestMethodResult serviceFromCache() throws Exception;


    // == Subclass helpers end

    /**
     * Constructor without data stream or body length.
     */
    public AbstractRestProcessor(Identity identity, String path,
            SyncPolicy policy, int methodType, int resourceKind, boolean lazyPersist)
            throws IOException
    {
        // A null string body becomes an empty stream, and mBodyLength ends up 0.
        this(identity, path, policy, (String) null, methodType, resourceKind, lazyPersist);
    }

    /**
     * Constructor without data stream or body length.
     */
    public AbstractRestProcessor(Identity identity, String path,
                                 SyncPolicy policy, int methodType, int resourceKind)
            throws IOException
    {
        // Same as the constructor above, except the lazy-persistence flag comes from the worker
        // settings at construction time.
        this(identity, path, policy, (String) null, methodType, resourceKind,
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence());
    }

    /**
     * Constructor with a string for the body.
     */
    public AbstractRestProcessor(Identity identity, String path,
            SyncPolicy policy, String body, int methodType, int resourceKind, boolean lazyPersist)
            throws IOException
    {
        // The body is encoded with the platform default charset. The delegated constructor does
        // not set mBodyLength, so it is computed afterwards from the same bytes; for example "abc"
        // gives 3.
        this(identity, path, policy, new ByteArrayInputStream((body == null)
                ? new byte[0]
                : body.getBytes()), methodType, resourceKind, lazyPersist);
        mBodyLength = body == null ? 0 : body.getBytes().length;
    }

    /**
     * Constructor with a stream for the body.
     */
    public AbstractRestProcessor(Identity identity, String path,
            SyncPolicy policy, InputStream dataStream, int methodType, int resourceKind)
            throws IOException
    {
        // Unlike the six-argument constructor without a body, this one passes lazyPersist as false
        // instead of reading the settings.
        this(identity, path, policy, dataStream, methodType, resourceKind, false);
    }

    /**
     * Constructor with a stream for the body.
     */
    public AbstractRestProcessor(Identity identity, String path,
                                 SyncPolicy policy, InputStream dataStream, int methodType, int resourceKind, boolean lazyPersist)
            throws IOException
    {
        // Only stores its inputs. The URI, handler and request are built later, when execute or
        // getRequest runs.
        mIdentity = identity;
        mMethodType = methodType;
        mPolicy = policy;
        mDataStream = dataStream;
        this.resourceKind = resourceKind;
        this.rawPath = path;
        this.lazyLoad = lazyPersist;
    }

    /**
     * The comparison ignores case. A path starting with the configured base URL counts, and so
     * does any path that is not absolute http or https; for example "/items" returns true, while
     * an https URL on another host returns false.
     */
    private boolean isSyncServiceUri(String uri)
    {
        if (uri.toUpperCase(Locale.getDefault()).startsWith(
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getBaseURL().toUpperCase(Locale.getDefault())))
            return true;

        // If it is not a http/https: uri, assume that it's a Sync Service uri,
        // and we will build a full URI appending it to the baseURL
        if (!uri.toUpperCase(Locale.getDefault()).startsWith("HTTP://") &&
            !uri.toUpperCase(Locale.getDefault()).startsWith("HTTPS://"))
            return true;

        return false;
    }

    /** Optionally set custom headers.
     *
     * @param headers A map of header names to values to use for this request
     */
    public void setCustomHeaders(Map headers)
    {
        // Replaces any earlier map. buildRequest reads it only once, so it must be set before
        // execute or getRequest first builds the request.
        customHeaders = headers;
    }

    protected Map getCustomHeaders()
    {
        return this.customHeaders;
    }

    /**
     * createHandler passes these parameters to each handler it creates, so calling this before
     * execute lets the first handler receive them.
     */
    public void setMobileEndPointParameters(MobileEndPointParameters mobileEndPointParameters){
        this.isFromMobileEndpoint = true;
        this.mobileEndPointParameters = mobileEndPointParameters;
    }

    public void setCallback(RestProcessorCallback processorCallback){
        mProcessorCallback = processorCallback;
    }

    public void setDbGeneration(int mDbGeneration) {
        this.dbGeneration = mDbGeneration;
    }

    public boolean servicedFromCache() {
        return fromCache;
    }

    /**
     * Empty hook; a subclass may override it.
     */
    protected void setConflictResolverProcessor()
    {

    }

    public void setMode(int mode) {
        this.mode = mode;
    }


    /**
     * Execute this network operation, throws on unexpected exception
     */
    @Override
    public void execute() throws Exception
    {
        // The returned store is thrown away. The call just runs before the static generation is
        // read.
        SyncStoreManager.getManager().getSyncStore();

        dbGeneration = SyncStore.getDbGeneration();
        // Creates the URI and handler before the cache check, because serviceFromCache in
        // subclasses can rely on the handler and mPath.
        buildHandler();

        Logger.debug(TAG, "Executing " + RestMethodType.getVerbFromType(mMethodType) + " on " + mUri);

        // Service from cache if possible
        try
        {
            //check local cache to see if we can service this from local storage
            RestMethodResult restResult = serviceFromCache();
            // A processor that has already answered from cache (fromCache is true) skips this
            // branch and goes on to a network request.
            if (restResult != null && !servicedFromCache())    // there is a valid cache, we can service this from cache ...
            {
                fromCache = true;
                completeRequest(restResult);
                return;
            }
        }

        catch (Exception ex)
        {
            // A failure while checking the cache ends the whole operation with an exception
            // result; no network attempt follows.
            Logger.error(TAG, "Exception servicing from cache", ex);
            RestMethodResult result = new RestMethodResult(ex);
            completeRequest(result);
            return;
        }

        getRequest();
        // If no identical request is running, this processor becomes the one that starts it and
        // owns its release. Otherwise it is registered and later resumed through continueRequest.
        if (GetRequestCompressor.getCompressor().tryStartNetworkRequest(request, this))
        {
            releaseCompressorRequest = true;
            doRequest(request);
        }
        else
        {
            releaseCompressorRequest = false;
            // this is a request that exists with an onging request, we have registered to be notified
            //   when the original request is completed.
            // when notified, this request will be executed (assuming it is not completed while waiting
        }
    }

    @Override
    public void continueRequest()
    {
        // Runs on the worker's scheduler, not on the caller's thread. Any failure, including the
        // offline-policy exception from doRequest, becomes an error result through completeRequest
        // instead of being thrown to the caller as in execute.
        final AbstractRestProcessor processor = AbstractRestProcessor.this;
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getScheduler().schedule(
                new Runnable()
                {
                @Override
                public void run()
                {

                    // defer operation until later
                    try
                    {
                        // Clearing the request makes getRequest rebuild it with fresh headers.
                        // Because the handler already exists, only buildRequest runs again.
                        processor.request = null;
                        getRequest();
                        // Checked before the compressor, since the request that was running may
                        // have filled the cache in the meantime. Unlike execute, fromCache is not
                        // checked here first.
                        RestMethodResult restResult = serviceFromCache();
                        if (restResult != null)
                        {
                            fromCache = true;
                            completeRequest(restResult);
                            return;
                        }
                        // The compressor may still report a running request, and then this
                        // processor waits again for another continueRequest.
                        if (GetRequestCompressor.getCompressor().tryStartNetworkRequest(processor.request, processor))
                        {
                            // this is the first and therefore the initiator for the network request
                            releaseCompressorRequest = true;
                            doRequest(processor.request);
                        }
                        else
                        {
                            // this is a request that exists with an onging request, we have registered to be notified
                            //   when the original request is completed.
                            // when notified, this request will be executed (assuming it is not completed while waiting
                            releaseCompressorRequest = false;
                        }
                        return;
                    }
                    catch (Exception ex)
                    {
                        Logger.error(TAG, "Exception in processor!", ex);
                        RestMethodResult result = new RestMethodResult(ex);
                        completeRequest(result);
                        return;
                    }
                                                          }
                                                                                             }
                                                                                             );

    }

    /** Submit this request for execution via RestWorker
     *
     */
    private void doRequest(Request request) throws Exception
    {
        // Taken again just before sending, because the store's generation may have changed while
        // this processor waited behind the compressor.
        dbGeneration = SyncStore.getDbGeneration();

        int updatePolicy = mPolicy.getUpdatePolicy();

        // Method type 1 always goes to RestWorker, even offline. Any other type needs
        // UPDATE_POLICY_QUEUE_IF_OFFLINE to be queued; without it this throws, and the exception
        // leaves execute or is turned into a result by continueRequest.
        if (mMethodType != 1 && RestWorker.getWorker().getIsOffline())
        {
            if (updatePolicy != SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE)
            {
                throw new Exception("You are doing update while the device is offline. "
                        + "To avoid this exception, please set the update policy as "
                        + "UPDATE_POLICY_QUEUE_IF_OFFLINE");
            }
            updateInOffline(request);
        }

        else
        {
            // online, update as usual.
            RestWorker.getWorker().execute(request);
        }
    }

    /**
     * Skips the network and feeds a made-up success response straight into the normal response
     * path.
     */
    protected void updateInOffline(Request request) throws Exception
    {
        //assemble response
        int responseCode = Constants.REQUEST_SUCCESS_CODE;
        InputStream in = null;

        ByteArrayOutputStream res = new ByteArrayOutputStream();
        // Passing true makes handleResponse treat the response as offline sync. buildResult then
        // parses it with parseOfflineResponse, unless the mode is OFFLINE_SYNC_MODE and the method
        // type is 1.
        RestClientCallback cb = getRestClientCallback(true);
        // As online (RestClient), the body is complete only once the callback closes the stream.
        RestOutputStream bodyStream = new RestOutputStream(res);
        cb.onPopulateBodyStream(bodyStream);
        bodyStream.waitForClose();
        in = new ByteArrayInputStream(res.toByteArray());
        // The made-up response has REQUEST_SUCCESS_CODE and the outgoing request's own headers,
        // and its body is exactly what the processor callback wrote.
        Response queuedResponse = new Response(mUri.toString()
                , responseCode
                , request.getHeaders()
                , in);

        // Calls handleResponse directly on this thread. Parsing and completion are then scheduled
        // from there.
        cb.onComplete(queuedResponse);
    }

    /**
     * This is similar to updateInOffline but we emulate the behaviour with the update assume the
     * server will generate a new version for the file
     */
    protected void updateInOnline(Request request) throws Exception
    {
        //assemble response
        int responseCode = Constants.REQUEST_SUCCESS_CODE;
        InputStream in = null;

        // Builds the same kind of made-up success response as updateInOffline, but the callback
        // writes into the buffer directly and there is no wait for the stream to close before the
        // buffer is read.
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        RestClientCallback cb = getRestClientCallback(true);
        cb.onPopulateBodyStream(res);
        in = new ByteArrayInputStream(res.toByteArray());
        Response queuedResponse = new Response(mUri.toString()
                , responseCode
                , request.getHeaders()
                , in);

        cb.onComplete(queuedResponse);
    }

    /** Invoked by RestWorker when the response is available. Here, we service or
     * queue up a response or task for this engine.
     */
    public void handleResponse(final Response response, final boolean isFromOfflineSync)
    {
        // If the header callback never created a handler, the response's own status and headers
        // choose one here. Failures in this part are only printed, and processing goes on.
        try {
            if (handler == null) {
                onHeadersAvailable(response.getStatus(), response.getHeaders());
            }

            // Mobile object name and type carried by the response replace any endpoint parameters
            // the handler already had.
            if(response.getMobileObjectName() != null && response.getMobileObjectType() != null) {
                handler.setMobileEndpointParameters(new MobileEndPointParameters(response.getMobileObjectName(), response.getMobileObjectType()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final AbstractRestProcessor processor = AbstractRestProcessor.this;
        // The rest runs on the scheduler. Every path through it, success or exception, ends in
        // exactly one completeRequest call.
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getScheduler().schedule(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                //------------------------------------------------------------------>>
                RestMethodResult result;
                    try
                    {

                        // build result
                        result = buildResult(response, isFromOfflineSync);

                        // process with handler, if any

                        SyncResource cachedResource = null;

                        if (handler != null)
                        {
                            // Read before the handler processes the response, so it shows whether
                            // the resource was cached before. The change callback further down
                            // fires only when it was.
                            cachedResource = handler.getCachedResource();

                            // Offline-sync responses for method types other than 1 go to
                            // processOfflineResponse. Every other response goes through
                            // processResponse.
                            if(isFromOfflineSync && (mMethodType != 1)) {
                                processor.handler.processOfflineResponse(result, response);
                            } else {
                                processor.handler.processResponse(result, response);

                                if(mMethodType == 1) {
                                    // For method type 1, a filtered resource from the handler,
                                    // when there is one, replaces the resource buildResult put
                                    // into the result.
                                    SyncResource queryFilteredResource = handler.getFilteredResource();
                                    if(queryFilteredResource != null) {
                                        result.setResource(queryFilteredResource);
                                    }

                                }
                            }
                        }
                        if((mode == OFFLINE_SYNC_MODE)){
                            SyncResourceUpdatedCallback offlineResourceSynchronizedCallback = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getOfflineResourceSynchronizedCallback();
                            // Loaded from the store after the handler has processed the response,
                            // so it shows the saved state. It is null when nothing is stored at
                            // the path.
                            SyncResource syncResource = SyncStoreManager.getManager().getSyncStore().loadResource(getPath());
                            if (offlineResourceSynchronizedCallback != null) {
                                // process callback
                                if (mMethodType == 4) {
                                    // Method type 4 always reports a null resource to the offline
                                    // callback.
                                    offlineResourceSynchronizedCallback.onResourceUpdated(mPath, null);
                                } else {
                                    // A refused create has no stored resource at its path.
                                    MobileResource mobileResource = syncResource == null ? null : createMobileResource(syncResource);
                                    offlineResourceSynchronizedCallback.onResourceUpdated(mPath, mobileResource);
                                }
                            }
                            // The settings' lifecycle listener hears each completed offline
                            // operation, with an error when the service refused it.
                            SyncCacheLifeCycleListener lifeCycleListener = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getSynchronizerCallback();
                            if (lifeCycleListener != null) {
                                // The threshold is 300, so any 3xx counts as an error. For
                                // example, status 201 passes a null error, while 409 passes
                                // SyncError(409, response text).
                                lifeCycleListener.onOfflineOperationCompleted(syncResource, response.getStatus() < 300 ? null
                                        : new SyncError(response.getStatus(), response.getResponseString()));
                            }
                        }
                        if (cachedResource != null )
                        {
                            SyncResourceUpdatedCallback resourceChangeCallback =
                                    SynchronizerWorkerManager.getManager().getSynchronizerWorker().getResourceChangedCallback();


                            if (resourceChangeCallback != null)
                            {
                                // process callback
                                if (mMethodType == 4)
                                {
                                    resourceChangeCallback.onResourceUpdated(mPath, null);
                                }
                                else
                                {
                                    // The new content the request answered with. A failure here is
                                    // only logged, so it does not fail the request.
                                    try {
                                        // Built from the result's resource, not from a fresh store
                                        // load. If the result has no usable resource, the
                                        // exception is logged here instead of failing the request.
                                        MobileResource mobileResource = createMobileResource(result.getResource());
                                        resourceChangeCallback.onResourceUpdated(mPath, mobileResource);
                                    } catch (Exception e) {
                                        Logger.error(TAG, "Exception notifying the resource change", e);
                                    }
                                }
                            }
                        }
                        
                    }
                    catch (Exception ex)
                    {
                        // Any failure in building or processing the result replaces it with an
                        // exception result, which still goes to completeRequest.
                        Logger.error(TAG, "Exception processing RestMethodResult", ex);
                        result = new RestMethodResult(ex);
                    }

                    // hand the result to the processor callback
                    completeRequest(result);
                //------------------------------------------------------------------>>
                    }
                }
        );


    }

    /** handle news we are done servicing this request
     *
     * @param result The RestMethodResult object
     */
    protected void completeRequest(RestMethodResult result)
    {
        // call processor callback
        try
        {
            if (mProcessorCallback != null)
            {
                // Asked of the handler whenever a callback is set. The answer is attached only for
                // endpoint-originated processors whose result has no exception.
                MobileEndpointResult mobileEndpointResult = handler.getMobileEndpointResult(result);
                if(isFromMobileEndpoint && (result.getException() == null)){
                    result.setMobileEndpointResult(mobileEndpointResult);
                }


                mProcessorCallback.onComplete(this, result);
            }
            // Runs even when no callback is set. Only the processor that started the request
            // releases the slot, so a processor that waited never releases a slot it does not own.
            if (releaseCompressorRequest)
            {
                GetRequestCompressor.getCompressor().completeNetworkRequest(request); // release other processor operations for same uri
            }
        }
        catch (Exception ex)
        {
            // An exception from the callback lands here, so in that case the release step above is
            // never reached.
            Logger.error(TAG, "Exception invoking processorCallback!", ex);
        }

        }


    /**
     * Cases are checked in order: no response, transport exception, conflict resolution in
     * OFFLINE_SYNC_MODE for method type 1, offline sync, and finally the normal status-based
     * parse.
     */
    protected RestMethodResult buildResult(final Response response, final boolean isFromOfflineSync) throws UnsupportedEncodingException
    {
        RestMethodResult result = null;
        // parse networkResponse
        if (response == null)
        {
            // Did not get a response ..
            Logger.error(TAG, "Got no response for " + RestMethodType.getVerbFromType(mMethodType) + " on uri " + mUri.toString());
            // Status -1 marks the case where RestWorker delivered no response at all.
            result =
                    new RestMethodResult(-1, "Cloud call failed unexpectedly!");
        }
        else if (response.getException() != null)
        {
            // exception on request:
            Logger.error(TAG, "Got exception for " + RestMethodType.getVerbFromType(mMethodType)
                    + " on uri " + mUri.toString() + " exception: " + response.getException());


            //http exception
            result = new RestMethodResult(response.getException());
        }

        // resolve the offline/online conflict.
        else if (mode == OFFLINE_SYNC_MODE && mMethodType == 1 )
        {
            // Parsed by the handler's conflict resolver and always reported with
            // REQUEST_SUCCESS_CODE, whatever HTTP status came back.
            Logger.debug(TAG, "Resolve the offline/online conflict");
            try
            {
                SyncResource resource = parseConflictResolverResponse(response);
                result = new RestMethodResult(Constants.REQUEST_SUCCESS_CODE, resource);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = new RestMethodResult(e);
            }
        }
        else if (isFromOfflineSync)
        {
            // Unlike the conflict branch, the offline parse keeps the real response status.
            Logger.debug(TAG, "Begin the parse offline response");

            int status = response.getStatus();

            try
            {
                SyncResource resource = parseOfflineResponse(response);
                result = new RestMethodResult(status, resource);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = new RestMethodResult(e);
            }

            Logger.debug(TAG, "Completed parse offline response");
        }
        else
        {
            int status = response.getStatus();
            // PRECONDITION_FAILED is let through to the parsing branch even when RestClient does
            // not count it as success, so a 412 yields a parsed resource marked as a conflict.
            if (!RestClient.isResponseCodeSuccess(mMethodType, status)
                    &&  status != Constants.PRECONDITION_FAILED)  // allow delete conflicts (need status for mapping to error msg)
            {


                // For method type 1, NOT_MODIFIED is not an error: the result carries the status
                // and a null resource.
                if (mMethodType == 1 && status == Constants.NOT_MODIFIED)
                {
                    /**
                     * For Http conditional get response,
                     * returning null response as there is no update
                     * from last file update and current resource.
                     */
                    result = new RestMethodResult(status, (SyncResource) null);
                }

                else
                {
                    Logger.error(TAG, "Got error or unexpected status code " + status + " for "
                            + RestMethodType.getVerbFromType(mMethodType) + " on uri " + mUri.toString());
                    // The response text becomes the error message. A null or empty text falls back
                    // to "Cloud call failed!".
                    result = new RestMethodResult(status, response.getResponseString());

                    if(result.getErrorMessage() == null || result.getErrorMessage().length() == 0) {
                        result.setErrorMessage("Cloud call failed!");
                    }

                }

            }
            else
            {
                Logger.debug(TAG, "Got status code "
                        + status
                        + " for "
                        + RestMethodType.getVerbFromType(mMethodType)
                        + " on uri "
                        + mUri.toString());

                RestMethodResult parsedResponse = null;

                // Method type 4 skips resource parsing and only reads the response text further
                // down.
                if (mMethodType != 4) {
                    Logger.debug(TAG, "Begin to process non-delete type response");
                    try
                    {
                        String responseBody = response.getResponseString();
                        String savedFilePath = response.getSavedFilePath();
                        InputStream bodyStream = response.getBodyStream();

                        Logger.debug(TAG, "Completed get responseBody/savedFilePath/bodyStream");

                        // && binds tighter than ||, so this is true when the body string, stream
                        // and saved path are all empty, or for any 412. For example, a 412 with a
                        // full body still enters this branch.
                        if ((responseBody.length() == 0) && (bodyStream == null)
                                && (savedFilePath.length() == 0)
                                || status == Constants.PRECONDITION_FAILED) // no response but it is a 412, this is a del conflict
                        {
                            // Any method type other than 2 and 3 that reaches here gets a -1
                            // "Missing response body" result, including a 412.
                            if (mMethodType != 2
                                    && mMethodType != 3)
                            {
                                Logger.error(TAG, "Got no response body, unexpected! status code: " + status + " for "
                                        + RestMethodType.getVerbFromType(mMethodType) + " on uri " + mUri.toString());
                                result =
                                        new RestMethodResult(-1, "Missing response body from cloud!");
                            }
                            else if (parsedResponse == null)
                            {
                                // For types 2 and 3, the request's own body is fed in as the
                                // response input, so the content that was sent is parsed into the
                                // stored resource. It is made writable, or marked as a conflict
                                // and read-only on 412.
                                response.setInputStream(request.getBody());
                                SyncResource resource = parseResponse(response);
                                StorageResourceHelper.setReadonly(resource, false);

                                // handle conflict here also (412 or no data in body, plus err http method
                                if (status == Constants.PRECONDITION_FAILED)
                                {
                                    Logger.debug(TAG, "Request status code is 412.");
                                    resource.setConflictState(ConflictState.HasConflicts);
                                    StorageResourceHelper.setReadonly(resource, true);
                                }
                                parsedResponse = new RestMethodResult(status, resource);
                            }
                        }
                        else if(parsedResponse == null)
                        {
                            Logger.debug(TAG, "Begin to parse regular response");
                            SyncResource resource = parseResponse(response);
                            parsedResponse = new RestMethodResult(status, resource);
                        }

                        if (parsedResponse != null)
                        {
                            result = parsedResponse;
                        }
                    }
                    catch (Exception ex)
                    {
                        Logger.error(TAG, "Got exception deserializing response for "
                                + RestMethodType.getVerbFromType(mMethodType) + " on uri " + mUri.toString()
                                + " exception: " + ex);
                        ex.printStackTrace();

                        // The HTTP status is copied onto the exception result, so callers still
                        // see it when deserializing fails.
                        result = new RestMethodResult(ex);
                        result.setStatusCode(status);
                    }
                }

                else {
                    // The result holds the first line of the saved response file, or null.
                    String stringResponse =  contentOfResponse(response);
                    result = new RestMethodResult(stringResponse, status);
                }


            }
        }

        return result;
    }

    /**
     * Reads only the first line of the file the response was saved to. Returns null if the file
     * does not exist, is empty or cannot be read.
     */
    private String contentOfResponse(Response response) {
        String fPath = response.getSavedFilePath();

        String buf = null;
        File file = new File(fPath);
        if (file.exists()) {
            try {
                BufferedReader input = new BufferedReader(new FileReader(fPath));
                try {
                    buf = input.readLine();
                } finally {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if(buf != null) {
            return buf;
        }
        else
            return null;
    }

    // == Begin: Helpers to build headers and URI start

    /** Build a handler object. This is done to determine actual resource kind.
     *
     * @throws Exception throws exception
     */
    private void buildHandler() throws Exception
    {
        // Runs only before the request is built. After that, handler changes come only from
        // onHeadersAvailable.
        if (request == null)
        {
            buildURI();

            // Defensive:If its unknown resource from download generate a File resource kind
            if (resourceKind == ResourceKind.ResourceKindUnknown)
            {
                // An unknown kind is first looked up from what the store has cached for the
                // normalized path.
                resourceKind = SyncStoreManager.getManager().getSyncStore().getCachedResourceKind(mPath);
                if (resourceKind == ResourceKind.ResourceKindUnknown)
                {
                    // Outside MCS mode, a URI outside the sync service becomes a file resource.
                    // Otherwise the kind stays unknown, and createHandler still builds a
                    // FileHandler for it.
                    if (!isSyncServiceUri(mPath) &&
                            !SynchronizerWorkerManager.getManager().getSynchronizerWorker().isMCSMode())
                        resourceKind = ResourceKind.ResourceKindFile;
                }
            }
            createHandler();
        }

    }
    
    private void buildRequest() throws Exception
    {

        // Built once. Its callback is made with offline sync set to false, so real network
        // responses take the normal buildResult path. The no-cache flag and the maximum cached
        // file size are read at this moment.
        if (request == null)
        {
            request = new Request(mMethodType,
                                  mUri,
                                  buildHeaders(),
                                  mDataStream,
                                  mBodyLength,
                                  getRestClientCallback(false),
                                  mPolicy.getNoCache(),
                                  SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getMaxCachedFileSize());
        }        
    }

    private void buildURI()
    {

        String uriString;
        // Absolute external URIs and URIs already under the settings base URL are used as they
        // are. Relative paths are joined to the identity's base URL.
        if (!isSyncServiceUri(rawPath))
            uriString = rawPath;
        else
        {
            if (rawPath.toUpperCase(Locale.getDefault()).startsWith(
                    SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getBaseURL().toUpperCase(Locale.getDefault())))
            {
                //it us a valid sync store URI, we will just ise it
                uriString = rawPath;
            }
            else
            {
                uriString = mIdentity.getBaseURL();
                // The join always leaves exactly one slash between the parts. For example,
                // ".../api/" with "/items" and ".../api" with "items" both give ".../api/items".
                if(uriString.endsWith("/"))
                {
                    if(rawPath.startsWith("/"))
                    {
                        uriString = uriString + rawPath.substring(1);
                    }
                    else
                    {
                        uriString = uriString + rawPath;
                    }
                }
                else
                {
                    if(rawPath.startsWith("/"))
                    {
                        uriString = uriString + rawPath;
                    }
                    else
                    {
                        uriString = uriString + "/" + rawPath;
                    }
                }
            }
        }

        try
        {
            URI uri = new URI(uriString);
            // The query is rebuilt with its names sorted, so equivalent paths give the same mPath;
            // for example "items?b=2&a=1" becomes "items?a=1&b=2".
            int queryIndex = uriString.indexOf("?");
            if (queryIndex != -1)
            {
                TreeMap queryParams = getQueryParams(uri);
                boolean first = true;
                String query = "";

                for (Iterator iter = queryParams.keySet().iterator(); iter.hasNext();)
                {
                    String name = (String)iter.next();
                    String value = (String)queryParams.get(name);
                    if (!first)
                    {
                        query += "&";
                    }
                    else
                    {
                        first = false;
                    }
                    // A name with an empty value is written as "name=", so "?a&b=1" becomes
                    // "?a=&b=1".
                    query += name + "=";
                    if (value != null && value.length() != 0)
                    {
                        query += value;
                    }
                }

                // Keeps everything up to and including '?', then appends the rebuilt query in
                // place of the original text.
                uriString = uriString.substring(0, queryIndex + 1);
                if (query.length() != 0)
                {
                    uriString += query;
                }
                else if (uriString.endsWith("?"))
                {
                    // When no parameters remain, the trailing '?' is dropped as well.
                    uriString = uriString.substring(0, uriString.length() - 1);
                }

                // Only a trailing '=' is removed. "items?a" becomes "items?a=" and then "items?a",
                // while "items?a&b=1" keeps "a=" in the middle.
                if (uriString.endsWith("="))
                {
                    uriString = uriString.substring(0, uriString.length() - 1);
                }


                uri = new URI(uriString);
            }

            // mPath gets the normalized string, which handlers, the store lookup and the callbacks
            // all use as the resource key.
            mUri = uri;
            mPath = uriString;
        }
        catch (URISyntaxException e)
        {
            Logger.error(TAG, "Bad URI: " + uriString, e);
            // mUri becomes null while mPath keeps its earlier value. createHandler calls buildURI
            // again whenever mUri is null.
            mUri = null;
        }
    }

    /**
     * Works on the raw query, so values stay percent-encoded. A TreeMap keeps names sorted, a
     * repeated name keeps its last value, and a name without '=' gets "".
     */
    protected TreeMap getQueryParams(URI uri)
    {
        TreeMap queryParams = new TreeMap();

        if (uri == null)
            return queryParams;

        String query = uri.getRawQuery();
        if (query == null)
            return queryParams;

        String params[] = splitString(query, "&");

        int i = 0;
        for (int cntParams = params.length; i < cntParams; i++)
        {
            String param = params[i];
            param = param.trim();
            // Splits only at the first '=', so "a=1=2" gives name "a" and value "1=2".
            int j = param.indexOf("=");

            if (j == -1)
            {
                j = param.length();
            }
            String name = param.substring(0, j).trim();
            String value = j >= param.length() ? "" : param.substring(j + 1).trim();

            queryParams.put(name, value);
        }

        return queryParams;
    }

    /**
     * Empty pieces are dropped, so "a&&b&" gives ["a", "b"], and an empty string gives an empty
     * array.
     */
    protected String[] splitString(String string, String delimiter)
    {
        List strings = new ArrayList();
        int start = 0;

        int i;
        // Each pass takes the text between start and the next delimiter, then moves start just
        // past that delimiter.
        for (i = 0; start < string.length() && (i = string.indexOf(delimiter, start)) != -1; start = i + 1)
        {
            String subString = string.substring(start, i);
            if (subString.length() != 0)
            {
                strings.add(subString);
            }
        }

        // Whatever follows the last delimiter is added as the final piece.
        if (start < string.length())
        {
            String subString = string.substring(start);
            if (subString.length() != 0)
            {
                strings.add(subString);
            }
        }

        String subStrings[] = new String[strings.size()];
        for (int j = 0; j < strings.size(); j++)
            subStrings[j] = (String) strings.get(j);

        return subStrings;
    }



    /**
    * Called to build a header list
    * @return a non-null map representing headers
    */
    private Map buildHeaders() throws Exception
    {
        // Headers are added in layers, with later layers overwriting earlier ones: default sync
        // headers, module tracking, the setHeaders hook, MCS headers, then custom headers.
        HashMap headers = new HashMap();

        // Default headers are sent only to the sync service itself, or, outside MCS mode, to a URL
        // for which the worker holds a redirected URL.
        if (isSyncServiceUri(mUri.toString())           // sync servce uri
                || (!SynchronizerWorkerManager.getManager().getSynchronizerWorker().isMCSMode() && // or it is not mcs mode
                        SynchronizerWorkerManager.getManager().getSynchronizerWorker().getRedirectedUrl(new URL(mUri.toString())) != null) // and the response is a redirected response
           )
        {
            // Add default headers.
            headers.put("Accept", "*/*");
            headers.put("Content-Type", "application/json");
            headers.put("X-Sync-AppId", mIdentity.getAppId());
            headers.put("X-ID-TENANT-NAME", mIdentity.getTenantName());
            // Request.setAuthHeader fills in the authorization header from the identity's user
            // name and password.
            Request.setAuthHeader(headers, mIdentity.getUserName(), mIdentity.getPassword());
        }
        // Add the module tracking header
        headers.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(
                AbstractRestProcessor.class.getPackage().getName()));
        // The subclass hook runs before setMCSHeader, so in MCS mode any "Authorization" it sets
        // is replaced by the OAuth token.
        setHeaders(headers);
        setMCSHeader(headers);
        // Add custom headers.. 
        if (customHeaders != null)
        {
            // Name matching is exact and case-sensitive. A custom "Accept" of "text/plain"
            // replaces Accept and also adds X-Sync-Accept, but a lowercase "accept" is not
            // mirrored.
            Iterator iter = customHeaders.keySet().iterator();
    
            while (iter.hasNext())
            {
              String header = (String)iter.next();
              String value = (String)customHeaders.get(header);

              headers.put(header, value);
              if(header.compareTo("Authorization") == 0) {
                  headers.put("X-Sync-Authorization", value);
              } else if(header.compareTo("Accept") == 0) {
                  headers.put("X-Sync-Accept", value);
              } else if(header.compareTo("Content-Type") == 0) {
                  headers.put("X-Sync-Content-Type", value);
              } else {
                  headers.put(header, value);
              }
            }
        }
    
        return headers;
    }

    private void setMCSHeader(Map headers) {
        // Only in MCS mode. These values come from Platform each time the request is built, so
        // they reflect its current tokens and backend id.
        if (Platform.getInstance().isInMCSMode()) {
            String oAuthToken = Platform.getInstance().getOAuthToken();
            headers.put("Authorization", oAuthToken);

            String mbeID = Platform.getInstance().getMBEID();
            headers.put("oracle-mobile-backend-id", mbeID);

            String socialIdentityProvider = Platform.getInstance().getSocialIdentityProvider();
            headers.put("Oracle-Mobile-Social-Identity-Provider", socialIdentityProvider);

            String socialAcessToken = Platform.getInstance().getSocialAcessToken();
            headers.put("Oracle-Mobile-Social-Access-Token", socialAcessToken);

            headers.put("Oracle-Mobile-SYNC-AGENT", "true");
        }
    }

    /**
     * Empty hook that subclasses may override to add or change headers before the MCS and custom
     * layers.
     */
    protected void setHeaders(Map headers) throws Exception {}

    // == Begin: Helpers to build headers and URI end

    protected boolean hasExpired(Date nextExpiryAt) {
        // A null expiry never expires. Otherwise the resource has expired from the expiry instant
        // onward, so an expiry equal to now returns true.
        return (nextExpiryAt != null) &&
                (new Date().compareTo(nextExpiryAt) >= 0) ;
    }

    // == Begin: Helpers to process a response

    // Helper methods to process a response

    private SyncResource parseResponse(Response response) throws Exception
    {
        //process / parse response:
        return handler.parseResponse(response, request);
    }

    private SyncResource parseOfflineResponse(Response response) throws Exception
    {
        // Delegates to the handler together with the built request, just as parseResponse does.
        return handler.parseOfflineResponse(response, request);
    }

    private SyncResource parseConflictResolverResponse(Response response) throws Exception
    {
        return handler.parseConflictResolverResponse(response);
    }
    // == End: Helpers to process a response

    /** Create a handler for this operation
     *
     * @param statusCode Status Code
     * @param headers Headers
     * @throws Exception throws exception
     */
    protected void onHeadersAvailable(int statusCode, Map headers) throws Exception
    {
        // Either no-cache header marks both the request and the shared policy as no-cache, so
        // later requests using the same policy object are affected too.
        if (hasHeader(headers, "X-Sync-No-Cache") ||
            hasHeader(headers, "Oracle-Mobile-Sync-No-Store"))  // leave the old "X-Sync-No-Cache" for backward compatibility
        {
            request.setNoCacheToTrue();
            mPolicy.setNoCache(true);
        }
        //determine response type and act accordingly:

        if (RestClient.isResponseCodeSuccess(mMethodType, statusCode))
        {
            // With no recognized resource-type header, the type stays "" and the handler below
            // becomes a file handler.
            int resourceFormat = AbstractHandler.ResourceFormat_Unknown;
            String resourceType = "";
            if (hasHeader(headers, "X-OPCSS-ResourceType"))     // old sync service (non-mcs)
            {
                resourceType = getHeaderValue(headers, "X-OPCSS-ResourceType");
                resourceFormat = AbstractHandler.ResourceFormat_SyncService;

                // For the older header, the value "other" is refined by X-Resource-Type when that
                // header is present, which also changes the format.
                if (resourceType != null && resourceType.compareTo("other") == 0)
                {
                    // This is an AdfBC response if x-resource-type is set on the request.
                    if (hasHeader(headers, "X-Resource-Type"))
                    {
                        resourceType = getHeaderValue(headers, "X-Resource-Type");
                        resourceFormat = AbstractHandler.ResourceFormat_ADFbc;
                    }
                }
            }
            else if (hasHeader(headers, "Oracle-Mobile-Sync-Resource-Type") ||   // new sync service
                     hasHeader(headers, "Oracle-Mobile-SYNC-RESOURCE-TYPE"))     // leave the old "Oracle-Mobile-SYNC-RESOURCE-TYPE" for backward compatibility
            {
                // The mixed-case spelling is tried first; the upper-case one is used only when the
                // first returns null.
                resourceType = getHeaderValue(headers, "Oracle-Mobile-Sync-Resource-Type");
                if(resourceType == null) {
                    resourceType = getHeaderValue(headers,"Oracle-Mobile-SYNC-RESOURCE-TYPE");
                }

                resourceFormat = AbstractHandler.ResourceFormat_MCS;

                Logger.debug(TAG, " === responseType from mcs header is " + resourceType);
            }

            // build a handler for queries, or when none exists yet
            if (mMethodType == 1 ||
                    handler == null)
            {
                // "collection" maps to a collection handler and "item" or "object" to an object
                // handler, ignoring case. Anything else becomes a file handler.
                if (resourceType.compareToIgnoreCase("collection") == 0) {
                    resourceKind = ResourceKind.ResourceKindCollection;
                    createHandler();
                }
                else if (resourceType.compareToIgnoreCase("item") == 0 ||
                        resourceType.compareToIgnoreCase("object") == 0) {
                    resourceKind = ResourceKind.ResourceKindObject;
                    createHandler();
                }
                else {
                    resourceKind = ResourceKind.ResourceKindFile;
                    createHandler();
                }
            }

            // Only successful responses set a format. Failed ones leave the handler as it was.
            handler.setResourceFormat(resourceFormat);
        }

        if (handler != null)
        {
            // The handler picks the file storage path from the response's content type. getRequest
            // builds the request first if it does not exist yet.
            String contentType = getHeaderValue(headers, "Content-Type");
            getRequest().setFileStoragePath(getHandler().getFileStoragePath(contentType));
        }
    }

    private void createHandler() throws IOException
    {
        // Needed because onHeadersAvailable can call this after buildURI failed and left mUri
        // null.
        if (mUri == null)
            buildURI();

        if (resourceKind == ResourceKind.ResourceKindObject)
        {
            // Every handler gets the lazy-persistence flag read from the worker settings right
            // now, not the lazyLoad field.
            handler = new ObjectHandler(mIdentity, mPath, mPolicy, mMethodType, SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence());
        }
        else if (resourceKind == ResourceKind.ResourceKindCollection)
        {
            handler = new CollectionHandler(mIdentity, mPath, mPolicy, mMethodType, SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence());
        }
        else
        {
            // request raw file
            handler = new FileHandler(mIdentity, mPath, mPolicy, mMethodType, SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence());
        }

        if (handler != null)
            handler.setDbGeneration(dbGeneration);

        if(isFromMobileEndpoint){
            handler.setMobileEndpointParameters(mobileEndPointParameters);
        }
    }

    protected AbstractHandler getHandler()
    {
        return handler;
    }

    /**
     * @return A Request containing the data and setting for this request operation. This should not
     * be queued, but rather used to determine request identity and associated meta data, headers, etc ..
     */
    public Request getRequest() throws Exception
    {

        // Creates the handler first, because building the request needs mUri, which buildHandler
        // sets up.
        if (handler == null)
            buildHandler();
        buildRequest();
        return request;
    }

    public RestClientCallback getRestClientCallback(final boolean isFromOfflineSync)
    {
        // A fresh adapter on each call. Its isFromOfflineSync flag decides whether handleResponse
        // parses the response as offline sync.
        return new RestClientCallback()
            {
                @Override
                public void onComplete (final Response response)
                {
                    // Both real network responses and the made-up offline ones come in here.
                    handleResponse(response,isFromOfflineSync);
                }
    
                /** Invoked when the response headers have been received for this request */
                @Override
                public void onHeadersDownloaded(int responseCode, Map headers) throws Exception
                {
                    // Lets a handler be chosen from the server's headers before the body is read,
                    // so a file storage path can be set on the request in time.
                    onHeadersAvailable(responseCode, headers);
                }
    
                @Override
                public void onFileDownloadProgressUpdate(final long bytesReceived, final long totalExpectedBytes) throws Exception
                {
                    if (mProcessorCallback != null)
                    {
                        // Progress is simply forwarded; with no processor callback it is dropped.
                        mProcessorCallback.onFileDownloadProgressUpdate(bytesReceived, totalExpectedBytes);
                    }
                }

                @Override
                public void onPopulateBodyStream (final OutputStream stream) throws Exception
                {
    
                    if (mProcessorCallback != null)
                    {
                        // The processor callback writes the request body. Per the note in
                        // updateInOffline, the body counts as complete only once the stream is
                        // closed, which is why the else branch closes it when there is nothing to
                        // write.
                        mProcessorCallback.onPopulateBodyStream(stream);
                    }
                    else
                    {
                        stream.close(); // need to close
                    }
                }
            };
    }
} // AbstractRestProcessor
