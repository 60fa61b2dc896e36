/*
 * Binds one custom API path to an optional MobileObject subclass and turns fetch, save, delete and
 * pin requests into calls on the Synchronizer worker that SynchronizerWorkerManager returns. Every
 * request method first builds MobileEndPointParameters and sets them on that worker, then issues a
 * get, put, post or delete. The call carries a SynchronizerRequestCallback that rebuilds a
 * MobileObject, MobileFile or MobileObjectCollection from the returned SyncResource and reports it
 * through MobileEndpointCallback. Construction registers the class's property names and indexes
 * with the sync store under the class's simple name, which is the same name later sent in the
 * endpoint parameters. Save and delete write the chosen update code into the resource's own policy
 * before the request is issued.
 */
package oracle.cloud.mobile.sync.mobileEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.RequestMethod;
import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.Synchronization;
import oracle.cloud.mobile.sync.internal.SyncError;
import oracle.cloud.mobile.sync.internal.Synchronizer;
import oracle.cloud.mobile.sync.internal.SynchronizerRequestCallback;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.handlers.CollectionPersistenceState;
import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndPointParameters;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndpointResult;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.PinState;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.PropertyType;
import oracle.cloud.mobile.utils.ModuleList;

import org.json.JSONObject;
import oracle.cloud.mobile.sync.internal.utils.Constants;

/**
 * MobileEndpoint class represents a custom API end point
 */
public class MobileEndpoint
{
    private Synchronization synchronization;
    private String apiName;
    private String endpointPath;
    private String apiEndpointKey;
    /**
     * May be null. A null class makes createObject return plain MobileObject instances, leaves
     * initializeEndpoint with nothing to register, and sends MobileObject.class as the type in the
     * endpoint parameters.
     */
    private Class mObjectClassType;
    SyncPolicy readFromCachePolicy;
    SyncPolicy reloadPolicy;
    SyncPolicy updateOfflinePolicy;
    SyncPolicy updateOnlinePolicy;

    public MobileEndpoint(Synchronization synchronization, String apiName,
                          String endpointPath, Class mobileObjectClass)
    {
        // The fields are assigned before the two initializers run, because initializeEndpoint
        // reads mObjectClassType through createObject.
        this.synchronization = synchronization;
        this.apiName = apiName;
        this.endpointPath = endpointPath;
        // The key joins the two names with a dot, so apiName "notes" and endpointPath "items" give
        // "notes.items".
        this.apiEndpointKey = this.apiName + "." + this.endpointPath;
        this.mObjectClassType = mobileObjectClass;

        // The policies are created before initializeEndpoint, which already hands this endpoint to
        // a newly created object.
        initializePolicies();
        initializeEndpoint();
    }

    public String getApiName()
    {
        return apiName;
    }
    public String getEndpointPath()
    {
        return endpointPath;
    }

    /**
     * Creates an instance only to collect its schema. getPropertyNames fills the empty map and
     * list passed to it, and the store then records them for this class. A store failure is
     * printed and does not abort construction.
     */
    private void initializeEndpoint()
    {
        if(this.mObjectClassType == null)
            return;

        MobileObject mobileObject = createObject();
        if(mobileObject == null)
            return;

        Map<String, PropertyType> properties = new HashMap<>();
        List<List<String>> indexes = new ArrayList<>();
        mobileObject.getPropertyNames(properties, indexes);

        try
        {
            // The key is the simple name, so a class named Task is registered as "Task" whatever
            // its package.
            SyncStoreManager.getManager()
                    .getSyncStore()
                    .registerPropertiesForApi(this.mObjectClassType.getSimpleName(), properties, indexes);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * With no class a plain MobileObject is returned. The class is created by newInstance, so it
     * needs an accessible no-argument constructor. An instance that is not a MobileObject, or any
     * failure to create one, gives null. The new object belongs to this endpoint.
     */
    public MobileObject createObject()
    {
        try
        {
            MobileObject mobileObject;
            if(this.mObjectClassType == null)
            {
                mobileObject = new MobileObject();
            }
            else
            {
                Object obj = this.mObjectClassType.newInstance();
                if(!(obj instanceof MobileObject))
                    return null;
                mobileObject = (MobileObject)obj;
            }

            // No sync resource is attached, so the object is not yet stored. Its own JSON object
            // is passed back in as its content.
            mobileObject.initialize(null, this, mobileObject.getJsonObject());
            return mobileObject;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public MobileFile createFile()
    {
        // The new file has no sync resource, data stream or content type. Saving it goes through
        // saveMobileFile, which POSTs when getSyncResource is null.
        MobileFile fileObj = new MobileFile();
        fileObj.initialize(null, this, null, null);
        return fileObj;
    }

    // fetcher
    public FetchCollectionBuilder fetchObjects()
    {
        // The builder carries this endpoint; executeFetchCollection is the method here that runs
        // such a builder.
        return new FetchCollectionBuilder(this);
    }

    public FetchObjectBuilder fetchObject(String id)
    {
        return new FetchObjectBuilder(this, id, mObjectClassType);
    }

    public FetchFileBuilder fetchFile(String id)
    {
        return new FetchFileBuilder(this, id);
    }

    //Save
    void saveMobileObject(final MobileObject mobileObject,
                          boolean saveIfOffline,
                          final MobileEndpointCallback callback)
    {
        // A resource with no sync resource has no server URI yet. It is POSTed to the endpoint
        // URI; everything else is PUT to its own URI, and one still CreatePending to its
        // placeholder URI, so that its one queued create takes the new content.
        MobileEndPointParameters endPointParameters = createEndpointParameters(ResourceType.ITEM);

        RequestMethod requestMethod = RequestMethod.PUT;
        if(mobileObject.getSyncResource() == null)
        {
            requestMethod = RequestMethod.POST;
        }
        String url = null;
        if(requestMethod == RequestMethod.PUT)
            url = mobileObject.getSyncResource().getUri();
        else
            url = getEndPointUri();

        // ITEM headers default Accept and Content-Type to JSON and Accept-Encoding to gzip, unless
        // the object's extra headers already set them.
        final Map<String, String> requestHeaders = getHeaders(ResourceType.ITEM,
                                                   mobileObject,
                                                   null);

        // The body is snapshotted now, so edits made to the object after this call are not sent.
        // getBytes uses the platform's default charset.
        final byte[] payload = mobileObject.getJsonObject().toString().getBytes();
        final Synchronizer synchronizer = getSynchronizer();
        // The item parameters go onto the worker before the put or post below is issued.
        synchronizer.setMobileEndpointParameters(endPointParameters);
        final MobileEndpoint endpoint = this;
        SynchronizerRequestCallback requestCallback =
                new SynchronizerRequestCallback()
                {
                    @Override
                    public void onSuccess(MobileEndpointResult result, int responseStatusCode) {
                        try {
                            // Statuses of 300 and above fail, except one equal to
                            // Constants.PRECONDITION_FAILED, which still rebuilds the object from
                            // the returned resource. For example, 201 succeeds and 404 fails.
                            if (responseStatusCode >= 300 && responseStatusCode != Constants.PRECONDITION_FAILED) {
                                callback.onComplete(new Exception("Got error code " + responseStatusCode), null);
                                return;
                            }
                            SyncResource syncResource = result.getSyncResource();
                            // convertToString resets the stream first, so it is read from its mark
                            // even if the synchronizer already consumed it.
                            String jsonString = convertToString(syncResource.getDataStream());
                            JSONObject jsonObject = new JSONObject(jsonString);
                            // The caller's own instance is reinitialized with the returned
                            // resource and content, and that same instance is then passed to the
                            // callback.
                            mobileObject.initialize(syncResource, endpoint, jsonObject);
                            callback.onComplete(null, mobileObject);
                        } catch (Exception ex) {
                            callback.onComplete(ex, null);
                        }
                    }

                    @Override
                    public void onError(SyncError error)
                    {
                        Exception ex = new Exception(error.getMessage());
                        callback.onComplete(ex, null);
                    }

                    @Override
                    public void onPopulateBodyStream(OutputStream outputStream) throws Exception {
                        // The body is written from the snapshot taken above, and the stream is
                        // closed once it is written.
                        outputStream.write(payload);
                        outputStream.close();
                    }
                };

        SyncPolicy syncPolicy = mobileObject.getSyncPolicy();
        // The update code is written into the object's policy in place before the request:
        // QUEUE_IF_OFFLINE when saveIfOffline is set, otherwise UPDATE_IF_ONLINE.
        if(saveIfOffline)
            syncPolicy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE);
        else
            syncPolicy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE);

        if(requestMethod == RequestMethod.PUT)
            synchronizer.putResource(url, requestHeaders, syncPolicy, requestCallback);
        else
            synchronizer.postResource(url, requestHeaders, syncPolicy, requestCallback, mobileObject.getResourceKind());
    }

    void executeFetchObject(FetchObjectBuilder fetchObject,
                            final MobileEndpointCallback mobileOCPCallback)
    {
        // Same flow as a file fetch, but with ITEM parameters, so createMobileResource builds a
        // MobileObject from the result.
        final Synchronizer synchronizer = getSynchronizer();
        Map<String, String> headers = fetchObject.getRequestHeaders();
        MobileEndPointParameters endPointParameters = createEndpointParameters(ResourceType.ITEM);
        synchronizer.setMobileEndpointParameters(endPointParameters);
        SyncPolicy syncPolicy = fetchObject.getPolicy();
        synchronizer.getResource(fetchObject.buildUri(), headers,
                syncPolicy, true, createCallback(mobileOCPCallback));
    }


    //MobileObject Delete
    void deleteMobileObject(final MobileObject mobileObject, boolean deleteIfOffline,
                            final MobileEndpointCallback callback)
    {
        // With no sync resource there is nothing to delete. The callback receives no error and no
        // resource, and no request is sent.
        if(mobileObject.getSyncResource() == null)
        {
            callback.onComplete(null, null);
            return;
        }

        MobileEndPointParameters endPointParameters = createEndpointParameters(ResourceType.ITEM);
        final Synchronizer synchronizer = getSynchronizer();
        synchronizer.setMobileEndpointParameters(endPointParameters);

        final MobileEndpoint endpoint = this;
        SynchronizerRequestCallback requestCallback =
                new SynchronizerRequestCallback()
                {
                    @Override
                    public void onSuccess(MobileEndpointResult result, int responseStatusCode)
                    {
                        // Only statuses above 300 count as errors here, so 300 itself is treated
                        // as a successful delete, whereas the save paths reject it.
                        if(responseStatusCode > 300)
                        {
                            callback.onComplete(new Exception("Got unexpected status code " + responseStatusCode), null);
                        }
                        else
                        {
                            // The deleted object is reinitialized with no sync resource, as a
                            // newly created object is in createObject.
                            mobileObject.initialize(null, endpoint);
                            callback.onComplete(null, mobileObject);
                        }
                    }
                    @Override
                    public void onError(SyncError error)
                    {
                        callback.onComplete(new Exception(error.getMessage()), null);
                    }
                };

        // The URL comes from the object's getUri, while the save path uses
        // getSyncResource().getUri().
        String url = mobileObject.getUri();
        SyncPolicy syncPolicy = mobileObject.getSyncPolicy();
        if(deleteIfOffline)
            syncPolicy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE);
        else
            syncPolicy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE);

        // A delete sends only the module tracking header. The resource's extra headers and the
        // defaults from getHeaders are not included.
        Map<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(
                MobileEndpoint.class.getPackage().getName()));

        synchronizer.deleteResource(url, requestHeaders, syncPolicy, requestCallback);
    }

    void executeFetchFile(FetchFileBuilder fetchFile,
                          final MobileEndpointCallback mobileOCPCallback)
    {
        final Synchronizer synchronizer = getSynchronizer();
        Map<String, String> headers = fetchFile.getRequestHeaders();
        // FILE parameters are used; createMobileResource's final branch turns any type other than
        // ITEM or COLLECTION into a MobileFile.
        MobileEndPointParameters endPointParameters = createEndpointParameters(ResourceType.FILE);
        synchronizer.setMobileEndpointParameters(endPointParameters);
        SyncPolicy syncPolicy = fetchFile.getPolicy();
        synchronizer.getResource(fetchFile.buildUri(), headers,
                syncPolicy, true, createCallback(mobileOCPCallback));
    }

    //MobileFile Save
    void saveMobileFile(final MobileFile mobileFile, final InputStream dataStream,
                        String contentType, boolean saveIfOffline, final MobileEndpointCallback mobileOCPCallback)
    {
        MobileEndPointParameters endPointParameters = createEndpointParameters(ResourceType.FILE);

        RequestMethod requestMethod = RequestMethod.PUT;
        // As for objects, a file still CreatePending is PUT to its placeholder URI.
        if(mobileFile.getSyncResource() == null)
        {
            requestMethod = RequestMethod.POST;
        }
        String url = null;
        if(requestMethod == RequestMethod.PUT)
            url = mobileFile.getSyncResource().getUri();
        else
            url = getEndPointUri();

        // contentType is used only when the file's extra headers lack an exact "Content-Type" key.
        // If both are absent, the map holds a null value for that key.
        final Map<String, String> requestHeaders =
                getHeaders(ResourceType.FILE, mobileFile, contentType);
        // The whole input stream is read into memory, as bytes, before the request is built.
        final byte[] payload = convertToBytes(dataStream);
        final Synchronizer synchronizer = getSynchronizer();
        synchronizer.setMobileEndpointParameters(endPointParameters);
        final MobileEndpoint endpoint = this;
        SynchronizerRequestCallback requestCallback =
                new SynchronizerRequestCallback() {
                    @Override
                    public void onSuccess(MobileEndpointResult result, int responseStatusCode) {
                        try {
                            // Every status of 300 and above fails here, including the precondition
                            // status that saveMobileObject lets through.
                            if (responseStatusCode >= 300) {
                                mobileOCPCallback.onComplete(new Exception("Got error code " + responseStatusCode), null);
                                return;
                            }

                            SyncResource syncResource = result.getSyncResource();
                            // This lookup uses the exact key "Content-Type". createMobileResource
                            // matches the header name without regard to case.
                            String contentType = syncResource.getHeaders().get("Content-Type");
                            // The file receives the returned stream, so its next openDataStream
                            // call hands out that stream without reloading.
                            mobileFile.initialize(syncResource, endpoint, syncResource.getDataStream(),
                                    contentType);

                            mobileOCPCallback.onComplete(null, mobileFile);
                        } catch (Exception ex) {
                            mobileOCPCallback.onComplete(ex, null);
                        }
                    }

                    @Override
                    public void onError(SyncError error)
                    {
                        Exception ex = new Exception(error.getMessage());
                        mobileOCPCallback.onComplete(ex, null);
                    }

                    @Override
                    public void onPopulateBodyStream(OutputStream outputStream) throws Exception {
                        outputStream.write(payload);
                        outputStream.close();
                    }
                };

        SyncPolicy syncPolicy = mobileFile.getSyncPolicy();
        if(saveIfOffline)
            syncPolicy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE);
        else
            syncPolicy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE);
        if(requestMethod == RequestMethod.PUT)
            synchronizer.putResource(url, requestHeaders, syncPolicy, requestCallback);
        else
            synchronizer.postResource(url, requestHeaders, syncPolicy, requestCallback, mobileFile.getResourceKind());
    }

    //MobileFile Delete
    void deleteMobileFile(final MobileFile mobileFile, boolean deleteIfOffline,
                            final MobileEndpointCallback callback)
    {
        // Reads the syncResource field directly. A null field means a never-saved file, which
        // completes with no error and no resource.
        if(mobileFile.syncResource == null)
        {
            callback.onComplete(null, null);
            return;
        }

        MobileEndPointParameters endPointParameters = createEndpointParameters(ResourceType.FILE);
        final Synchronizer synchronizer = getSynchronizer();
        synchronizer.setMobileEndpointParameters(endPointParameters);

        final MobileEndpoint endpoint = this;
        SynchronizerRequestCallback requestCallback =
                new SynchronizerRequestCallback()
                {
                    @Override
                    public void onSuccess(MobileEndpointResult result, int responseStatusCode)
                    {
                        // As with object delete, only statuses above 300 are errors.
                        if(responseStatusCode > 300)
                        {
                            callback.onComplete(
                                    new Exception("Got unexpected status code " + responseStatusCode), null);
                        }
                        else
                        {
                            // Detach the deleted file from its sync resource and clear its content.
                            mobileFile.initialize(null, endpoint, null, "");
                            callback.onComplete(null, mobileFile);
                        }
                    }
                    @Override
                    public void onError(SyncError error)
                    {
                        callback.onComplete(new Exception(error.getMessage()), null);
                    }
                };

        // Like object delete, the address is the file's getUri, and only the tracking header is
        // sent.
        String url = mobileFile.getUri();
        SyncPolicy syncPolicy = mobileFile.getSyncPolicy();
        if(deleteIfOffline)
            syncPolicy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE);
        else
            syncPolicy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE);

        Map<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(
                MobileEndpoint.class.getPackage().getName()));
        synchronizer.deleteResource(url, requestHeaders, syncPolicy, requestCallback);
    }

    // collection
    void executeFetchCollection(FetchCollectionBuilder fetchCollection,
                                final MobileEndpointCallback mobileOCPCallback)
                                throws Exception
    {
        // A null callback is rejected by throwing before any request is made.
        if(mobileOCPCallback == null)
            throw new Exception("The MobileEndpointCallback parameter cannot be NULL");
        final Synchronizer synchronizer = getSynchronizer();

        Map<String, String> headers = fetchCollection.getRequestHeaders();
        MobileEndPointParameters endPointParameters = createEndpointParameters(ResourceType.COLLECTION);
        // The collection builder travels inside the parameters, together with the COLLECTION
        // resource type.
        endPointParameters.setCollectionFetch(fetchCollection);
        synchronizer.setMobileEndpointParameters(endPointParameters);
        SyncPolicy syncPolicy = fetchCollection.getPolicy();
        synchronizer.getResource(fetchCollection.buildUri(), headers,
                syncPolicy, true,
                createCallback(mobileOCPCallback));
    }

    // pin, unpin
    void setPinnedState(MobileResource mobileResource,
                        PinState pinState,
                        PinPriority priority)
    {
        // The pin is keyed by the resource's URI. Failures are printed and are not reported to the
        // caller.
        try
        {
            SyncStoreManager.getManager()
                    .getSyncStore()
                    .setPinnedState(mobileResource.getUri(), pinState, priority);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Preset policies kept by the endpoint. The save and delete paths set the same update codes,
     * QUEUE_IF_OFFLINE and UPDATE_IF_ONLINE, on each resource's own policy.
     */
    private void initializePolicies()
    {
        this.readFromCachePolicy = new SyncPolicy();
        this.readFromCachePolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH);

        this.reloadPolicy = new SyncPolicy();
        this.reloadPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE);

        this.updateOfflinePolicy = new SyncPolicy();
        this.updateOfflinePolicy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE);

        this.updateOnlinePolicy = new SyncPolicy();
        this.updateOnlinePolicy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE);
    }

    //Helpers
    String getEndPointUri()
    {
        // An endpoint rebuilt from the store has no Synchronization; the synchronizer's base URL
        // is the same backend URL.
        String url = this.synchronization != null ? this.synchronization.getMobileBackend().getUrl()
                : getSynchronizer().getSettings().getBaseURL();
        // The path is appended to the base, so a base B with api "notes" and path "items" gives
        // B/mobile/custom/notes/items.
        return url + "/mobile/custom/" + apiName + "/" + endpointPath;
    }

    private Synchronizer getSynchronizer()
    {
        // The worker is looked up from the manager on every call rather than held by the endpoint.
        return SynchronizerWorkerManager.getManager().getSynchronizerWorker();
    }

    /**
     * Builds the caller-facing resource from the type of the returned sync resource. A missing
     * sync resource yields null with no error. An item or collection member with no stream parses
     * "", and JSONObject then throws, which the caller's callback receives.
     */
    private MobileResource createMobileResource(MobileEndpointResult result)
            throws Exception
    {
        SyncResource syncResource = result.getSyncResource();
        if(syncResource == null)
            return null;

        if (syncResource.getResourceType() == ResourceType.ITEM)
        {
            InputStream dataStream = syncResource.getDataStream();
            JSONObject jsonObject = new JSONObject(convertToString(dataStream));
            MobileObject mobileObject = createObject();
            mobileObject.initialize(syncResource, this, jsonObject);
            return mobileObject;
        }
        else if(syncResource.getResourceType() == ResourceType.COLLECTION)
        {
            List<MobileObject> mobileObjects = new ArrayList<>();
            // A collection's member resources come from its persistence state. Each member is
            // parsed into a new object created by createObject.
            CollectionPersistenceState collectionState =
                    (CollectionPersistenceState)syncResource.getPersistenceState();

            for (SyncResource syncResourceObject : collectionState.getResourcesList())
            {
                MobileObject mobileObject = createObject();
                InputStream dataStream = syncResourceObject.getDataStream();
                JSONObject jsonObject = new JSONObject(convertToString(dataStream));
                mobileObject.initialize(syncResourceObject, this, jsonObject);
                mobileObjects.add(mobileObject);
            }

            MobileObjectCollection mobileCollection = new MobileObjectCollection();
            mobileCollection.initialize(syncResource, this, mobileObjects);
            return mobileCollection;
        }
        else
        {
            // Any other type becomes a file, and its content type is looked up without regard to
            // case.
            String contentType = getHeaderValue(syncResource.getHeaders(), "Content-Type");
            MobileFile mobileFile = new MobileFile();
            mobileFile.initialize(syncResource, this, syncResource.getDataStream(), contentType);
            return mobileFile;
        }
    }

    private SynchronizerRequestCallback createCallback(
            final MobileEndpointCallback mobileOCPCallback)
    {
        SynchronizerRequestCallback callback =
                new SynchronizerRequestCallback()
                {
                    // The status code is not checked here; whatever resource the result carries is
                    // built and passed on.
                    @Override
                    public void onSuccess(MobileEndpointResult result, int responseStatusCode)
                    {
                        try {

                            MobileResource mobileResource = createMobileResource(result);
                            mobileOCPCallback.onComplete(null, mobileResource);
                        }
                        catch(Exception ex)
                        {
                            // Failures while building the resource are printed and also delivered
                            // to the callback as the error.
                            ex.printStackTrace();
                            mobileOCPCallback.onComplete(ex, null);
                        }
                    }
                    @Override
                    public void onError(SyncError error)
                    {
                        mobileOCPCallback.onComplete(new Exception(error.getMessage()), null);
                    }
                };
        return callback;
    }

    private String convertToString(InputStream dataStream)
    {
        // A null stream gives "", which JSONObject cannot parse, so callers of this method then
        // fail with a JSON error.
        if(dataStream == null)
            return "";

        try
        {
            // reset() rewinds to the stream's mark so a stream already read is read again from its
            // start. An IOException is printed, and "" is returned.
            dataStream.reset();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        // The bytes are decoded with the platform's default charset.
        return new String(convertToBytes(dataStream));
    }

    /**
     * Reads the stream from where it stands to its end; a null stream gives no bytes. An
     * IOException is printed, and whatever was copied before it is returned.
     */
    private byte[] convertToBytes(InputStream dataStream)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if(dataStream == null)
            return new byte[0];

        // Reads in 1024-byte chunks. A 2500-byte stream is read as 1024, 1024 and 452 bytes, then
        // read returns -1 and the loop ends.
        int dataArraySize = 1024,nRead;
        byte[] data = new byte[dataArraySize];
        try
        {
            while ((nRead = dataStream.read(data)) != -1)
            {
                outputStream.write(data, 0, nRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputStream.toByteArray();
    }

    /**
     * The object name is the class's simple name, the same key the properties were registered
     * under in initializeEndpoint. With no class there is no name and the type is MobileObject.
     */
    private MobileEndPointParameters createEndpointParameters(ResourceType resourceType)
    {
            MobileEndPointParameters endPointParameters = new MobileEndPointParameters();
            endPointParameters.setMobileObjectName(this.mObjectClassType == null ? null : this.mObjectClassType.getSimpleName());
            endPointParameters.setMobileObjectType(this.mObjectClassType == null ? MobileObject.class : this.mObjectClassType);
            endPointParameters.setMobileEndpointName(this.apiName);
            endPointParameters.setMobileEndpointPath(this.endpointPath);
            endPointParameters.setResourceType(resourceType);
            return endPointParameters;
    }

    SyncPolicy getSyncPolicyForUrl(String url)
    {
        Synchronizer synchronizer = getSynchronizer();
        // Any URL without "http" anywhere in it is treated as relative and prefixed with the
        // synchronizer's base URL. For example, "/mobile/custom/notes/items/1" becomes the base
        // followed by that path.
        if(!url.contains("http"))
        {
            url = synchronizer.getBaseUrl() + url;
        }
        return synchronizer.getSettings().getSyncPolicyForUrl(url);
    }

    Map<String, String> getHeaders(ResourceType resourceType, MobileResource mobileResource,
                                   String contentType)
    {
        // Extra headers are copied first, so the caller's values win over the defaults below.
        // containsKey is case-sensitive, however, so an extra "content-type" does not stop the
        // default "Content-Type" from being added.
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> additionalHeaders = mobileResource.getExtraHeaders();
        if(additionalHeaders != null)
        {
            headers.putAll(additionalHeaders);
        }

        switch(resourceType) {
            case ITEM: {

                if (headers.containsKey("Accept") == false)
                    headers.put("Accept", "application/json");

                if (headers.containsKey("Accept-Encoding") == false)
                    headers.put("Accept-Encoding", "gzip");

                if (headers.containsKey("Content-Type") == false)
                    headers.put("Content-Type", "application/json");
                break;
            }
            case FILE: {

                if (headers.containsKey("Content-Type") == false)
                    headers.put("Content-Type", contentType);

                if (headers.containsKey("Accept-Encoding") == false)
                    headers.put("Accept-Encoding", "gzip");
                break;
            }
            // Collections get no default headers, only the tracking header.
            case COLLECTION:
            default:
                break;
        }

        // Put last and unconditionally, so this overrides any extra header with the same key.
        headers.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(MobileEndpoint.class.getPackage().getName()));

        return headers;
    }

    /**
     * Returns the value of the first key that matches headerName without regard to case, skipping
     * null keys, and null when none matches. A String value is returned as is; any other value is
     * cast to a list of strings and its first element is returned.
     */
    protected String getHeaderValue(Map headers, String headerName) {

        Iterator iter = headers.keySet().iterator();
        while (iter.hasNext())
        {
            String currHeaderName = (String)iter.next();
            if (currHeaderName == null || currHeaderName.compareToIgnoreCase(headerName) != 0)
                continue;

            Object valueObject = headers.get(currHeaderName);

            if (valueObject instanceof String)
            {
                return (String) valueObject;
            }
            else
            {
                List<String> valuesList = (List<String>) valueObject;
                return valuesList.get(0);
            }
        }

        return null;
    }
}
