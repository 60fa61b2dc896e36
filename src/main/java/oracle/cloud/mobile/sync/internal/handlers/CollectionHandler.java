/*
 * Serves collection requests against the local sync store. loadCachedResource answers first from
 * an in-memory map of collections whose store write is still pending, and otherwise from the store
 * together with the collection's member resources. parseResponse builds a collection from a server
 * reply, and onRequestComplete reconciles that reply with the cache according to its status code.
 * Offline creates go through parseOfflineResponse, which spools the body to a uniquely named file
 * and builds a pending file resource under a generated URI; processOfflineResponse then writes
 * that resource and marks the parent collection CreatePending. The static pendingCollectionWrites
 * map is shared by all instances and guarded by synchronizing on the map itself.
 */
package oracle.cloud.mobile.sync.internal.handlers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.ConfigurationHelper;
import oracle.cloud.mobile.sync.internal.SyncException;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.internal.processor.WriteCollectionToStoreProcessor;
import oracle.cloud.mobile.sync.internal.processor.WriteFileToStoreProcessor;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestMethodResult;
import oracle.cloud.mobile.sync.internal.store.OfflinePersistenceState;
import oracle.cloud.mobile.sync.internal.store.OfflineState;
import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.internal.store.StorageResourceHelper;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.internal.utils.Constants;

/**
 * Handler for Collection resource and MobileBackend.collection
 */
public final class CollectionHandler extends AbstractHandler {

    private static String TAG = CollectionHandler.class.getSimpleName();
    /**
     * Looked up once by getPathForCachedFile and then reused by every instance.
     */
    private static String fileStorageFolderPath = null;
    /**
     * Content-type to file-extension table, loaded from mime.properties on the first getExtension
     * call.
     */
    private static ConfigurationHelper extensionMappings = null;
    /**
     * Maps a collection path to a collection whose store write was enqueued but may not have
     * finished, so loadCachedResource can return it before the store has it. Every access
     * synchronizes on this map.
     */
    private static HashMap pendingCollectionWrites = new HashMap();
    /**
     * When true, store writes are enqueued instead of run through execute(), and onRequestComplete
     * skips reloading the cached copy before writing.
     */
    private boolean lazyLoad;
    /**
     * Passed unchanged to each WriteCollectionToStoreProcessor created by this handler.
     */
    private boolean collectionNeedsLazyDeserialization = false;

    public CollectionHandler(final Identity identity, final String path, SyncPolicy policy, final int method, final boolean lazyLoad) throws IOException {
        super(identity, path, policy, method);
        this.lazyLoad = lazyLoad;
    }

    /**
     * Load this collection from the cache (if exists)
     */
    @Override
    protected SyncResource loadCachedResource() throws Exception {
        SyncResource collection = null;
        // A pending lazy write takes precedence over the store, which may still hold the previous
        // collection for this path.
        synchronized (pendingCollectionWrites) {
            if (pendingCollectionWrites.containsKey(getPath())) {
                collection = (SyncResource) pendingCollectionWrites.get(getPath());
            }
        }
        if (collection == null) {
            collection = SyncStoreManager.getManager().getSyncStore().loadResource(this.getPath());

            List<SyncResource> resourceList = null;
            // Plain requests load all members with an empty name and no fetch filter.
            // Mobile-endpoint requests narrow the members by the endpoint's object name and
            // collection fetch parameters.
            if(!this.isFromMobileEndPoint) {
                resourceList = SyncStoreManager.getManager().getSyncStore().loadResourcesFromCollection(this.getPath(), "", null);
            } else {
                resourceList = SyncStoreManager.getManager().getSyncStore().loadResourcesFromCollection(this.getPath(), this.endPointParameters.getMobileObjectName(), this.endPointParameters.getCollectionFetch());
            }

            if (collection != null) {
                // Members are attached to the persistence state so that its getDataStream can
                // build the combined JSON. If no collection is found, the loaded list is not used.
                CollectionPersistenceState persistenceState = (CollectionPersistenceState) collection.getPersistenceState();
                persistenceState.setResourcesList(resourceList);
            }

            // Only a miss under the fetch-from-cache policy is counted here.
            if (collection == null && this.getPolicy().getFetchPolicy() == SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE) {
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
            }
        }
        return collection;
    }

    /**
     * Update the cache with the result of the request.
     *
     * @param response  Response object returned from HTTP request
     */
    @Override
    public void onRequestComplete(RestMethodResult result, Response response) throws Exception {

        // A response that arrives after the database generation changed is replaced by a result
        // wrapping a SyncException. The steps below then act on that result instead of the
        // server's data.
        if (SyncStore.isDBGenerationChanged(getDBGeneration())) {
            Logger.info(TAG, "Database generation changed OR database purged after your request. Your request's response is discarded.");
            result = new RestMethodResult(new SyncException("Database generation changed OR database purged after your request. Your request's response is discarded."));
        }

        //Flag on the result whether the collection was already cached locally
        SyncResource cachedCollection = SyncStoreManager.getManager().getSyncStore().loadResource(this.getPath());
        // Tells the caller whether this path had no cached collection before this request.
        if (cachedCollection != null) {
            result.setNewLocalEntry(false);
        } else {
            result.setNewLocalEntry(true);
        }

        if (result.getStatusCode() == Constants.NOT_MODIFIED) {
            // 304: the cached copy is still valid, so only its metadata is refreshed and saved. If
            // nothing was cached, the caller gets a 200 result whose resource is null.
            if (cachedCollection != null && !this.getPolicy().getNoCache()) {
                //Only copy down the metadata if we have a cached collection, and this is a cacheable request
                //Store down the metadata from the response.  There is no file data in this case
                Date date = new Date();
                SyncResource clonedCollection = cachedCollection.cloneForWrite();
                // Policy and response headers are applied to the clone, not to the
                // cachedCollection instance returned below.
                applyPolicyToResource(clonedCollection, response, date);
                SyncStoreManager.getManager().getSyncStore().saveResource(clonedCollection);
            }

            //Return the cached resource to the caller
            result.setStatusCode(Constants.REQUEST_SUCCESS_CODE);
            result.setResource(cachedCollection);
            SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
        } else if (result.getStatusCode() == Constants.NOT_FOUND) {
            // 404: the collection no longer exists on the server, so the cached collection is
            // dropped.
            SyncStoreManager.getManager().getSyncStore().deleteCollection(this.getPath());
        } else if (result.getStatusCode() == Constants.REQUEST_SUCCESS_CODE) {
            // 200: the old cached collection is dropped before the new one is written. Under a
            // no-cache policy it stays dropped and nothing is written.
            SyncStoreManager.getManager().getSyncStore().deleteCollection(this.getPath());
            //Apply policy to the returned Collection resource
            if (this.getPolicy().getNoCache()) {
                return;
            }

            SyncResource cloudCollection = result.getResource();
            // A success result without a resource leaves nothing cached for this path.
            if (cloudCollection == null) {
                return;
            }
            // A fetch keeps the pin set on the cached copy, loaded before the delete above.
            cloudCollection.keepPinOf(cachedCollection);

            //Get a time stamp used for all files and metadata in this response
            Date date = new Date();

            //Get a flag saying whether or not we've found an existing local version of the resource
            //(used to determine whether to do a full or partial metadata/data write).
            //only do this if we aren't lazy loading.
            boolean fullDownload = false;
            boolean supportsTombstones = false;
            if(!this.lazyLoad) {
                cachedCollection = SyncStoreManager.getManager().getSyncStore().loadResource(this.getPath());
                // fullDownload is true when nothing is cached or the cached ETag is null or of
                // length zero.
                fullDownload = (cachedCollection == null || cachedCollection.getETag() == null || cachedCollection.getETag().length() == 0);
            }

            //Copy down the headers to the syncresource
            applyPolicyToResource(cloudCollection, response, date);
            if (!supportsTombstones || fullDownload) {
                if (!this.lazyLoad) {
                    // Non-lazy mode runs the write through execute(). Lazy mode enqueues the same
                    // processor instead.
                    WriteCollectionToStoreProcessor writeProcessor = new WriteCollectionToStoreProcessor(cloudCollection, this.getIdentity().getBaseURL(), date, this.getPath(), response, this, this.collectionNeedsLazyDeserialization);
                    if (this.isFromMobileEndPoint) {
                        writeProcessor.addEndpointParameters(this.endPointParameters);
                    }
                    writeProcessor.execute();
                } else {
                    Logger.debug(TAG, "Asynchrnously updating SQL...");
                    WriteCollectionToStoreProcessor writeProcessor = new WriteCollectionToStoreProcessor(cloudCollection, this.getIdentity().getBaseURL(), date, this.getPath(), response, this, this.collectionNeedsLazyDeserialization);
                    if (this.isFromMobileEndPoint) {
                        writeProcessor.addEndpointParameters(this.endPointParameters);
                    }
                    writeProcessor.enqueue();
                    // The enqueued collection is registered as pending so that loadCachedResource
                    // can serve it until removePendingCollection clears the path.
                    synchronized (pendingCollectionWrites) {
                        pendingCollectionWrites.put(getPath(), cloudCollection);
                    }
                }
            }

            SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
        }
    }

    /**
     * Drops the pending entry for a path. Removing a path that is not present leaves the map
     * unchanged.
     */
    public static void removePendingCollection(final String path)
    {
        synchronized(pendingCollectionWrites)
        {
            pendingCollectionWrites.remove(path);
        }
    }

    /**
     * Parse the response.
     */
    @Override
    public SyncResource parseResponse(Response response, Request request) throws Exception {
        // Builds the collection and its members from the response, stamped with the current time.
        SyncResource collection = StorageResourceHelper.getInstance().createResourceCollectionFromResponse(this.getPath(), new Date(), response);

        // For mobile-endpoint requests, the request headers are kept on the persistence state.
        // Each ITEM member is tagged with the endpoint's object name and type name; other member
        // types are left unchanged.
        if (this.isFromMobileEndPoint) {
            CollectionPersistenceState persistenceState = (CollectionPersistenceState) collection.getPersistenceState();
            persistenceState.setRequestHeader(request.getHeaders());

            List<SyncResource> resourceList = persistenceState.getResourcesList();
            for (SyncResource syncResource : resourceList) {
                if (syncResource.getResourceType() == ResourceType.ITEM) {
                    syncResource.setMobileObjectName(this.endPointParameters.getMobileObjectName());
                    syncResource.setMobileObjectType(this.endPointParameters.getMobileObjectType().getName());
                }
            }
        }

        return collection;
    }

    @Override
    public SyncResource parseConflictResolverResponse(Response response) throws Exception {
        // A conflict is answered with the locally stored resource at the response's request URI;
        // the response body is not parsed.
        return SyncStoreManager.getManager().getSyncStore().loadResource(response.getRequestUri());
    }

    /**
     * Parse the offline response.
     */
    @Override
    public SyncResource parseOfflineResponse(Response response, Request request) throws Exception {
        Logger.debug(TAG, "Enter parse offline response for uri " + request.getRequestUri().toString());
        // With a body, the payload is spooled to a file whose extension is chosen from the
        // Content-Type. A missing header falls back to "plain/text", which is then looked up in
        // the mapping like any other type.
        if (response.getBodyStream() != null) {
            String contentType = this.getHeaderValue(response, "Content-Type");
            if (contentType == null) {
                contentType = "plain/text";
            }

            String filePath = getPathForCachedFile(contentType);
            Logger.debug(TAG, "save offline input file in path " + filePath);
            savePayloadToFile(response.getBodyStream(), filePath);
            Logger.debug(TAG, "complete save offline input file");
            response.setFilePath(filePath);
        }

        SyncResource offlineResource = new SyncResource(ResourceType.FILE);
        // The server has not assigned a URI yet, so a unique id is appended to the request URI.
        // For example, a request to /items with id abc gives /items/abc, which is set both as the
        // URI and as the Location header.
        String fakeId = Platform.getInstance().getUniqueId();
        String fakeUri = request.getRequestUri().toString() + "/" + fakeId;
        Map<String, String> responseHeaders = new HashMap<String, String>();
        responseHeaders.put("Location", fakeUri);
        offlineResource.setHeaders(responseHeaders);
        offlineResource.setUri(fakeUri);
        offlineResource.setLastSyncTime(new Date());
        offlineResource.setOfflineState(OfflineState.CreatePending);

        OfflinePersistenceState fileOfflinePersistenceState = new OfflinePersistenceState();
        fileOfflinePersistenceState.setRequestHeaders(request.getHeaders());
        // The spooled file path and the original request headers are kept on the resource's
        // offline state.
        fileOfflinePersistenceState.setFilePath(response.getSavedFilePath());

        offlineResource.setOfflinePersistenceState(fileOfflinePersistenceState);

        return offlineResource;
    }

    @Override
    public void processOfflineResponse(RestMethodResult result, Response response) throws Exception {

        // Same generation check as in onRequestComplete: a stale response is replaced by an error
        // result.
        if (SyncStore.isDBGenerationChanged(getDBGeneration())) {
            Logger.info(TAG, "Database generation changed OR database purged after your request. Your request's response is discarded.");
            result = new RestMethodResult(new SyncException("Database generation changed OR database purged after your request. Your request's response is discarded."));
        }

        // store down offline resource
        SyncResource offlineFile = result.getResource();

        if (offlineFile != null) {
            // Lazy mode enqueues the file write; otherwise the write runs through execute(). With
            // a null resource no file is written, but the parent collection is still marked below.
            if (!this.lazyLoad) {
                WriteFileToStoreProcessor writeProcessor = new WriteFileToStoreProcessor(offlineFile, this.getPath(), response, new Date(), this);
                writeProcessor.execute();
            } else {
                WriteFileToStoreProcessor writeProcessor = new WriteFileToStoreProcessor(offlineFile, this.getPath(), response, new Date(), this);
                writeProcessor.enqueue();
            }
        }

        SyncResource cachedCollection = SyncStoreManager.getManager().getSyncStore().loadResource(this.getPath());
        // The parent collection, if cached, is marked CreatePending and saved so it reflects the
        // member that has not been sent yet.
        if (cachedCollection != null) {
            // mark offlineState for parent collection
            cachedCollection.setOfflineState(OfflineState.CreatePending);
            SyncStoreManager.getManager().getSyncStore().saveResource(cachedCollection);
        }

        SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
    }

    /**
     * Get the file path of cache file using the content type.
     *
     * @param contentType content type of response.
     * @return the file  path
     * @throws IOException
     */
    private String getPathForCachedFile(String contentType) throws IOException {

        if (fileStorageFolderPath == null) {
            fileStorageFolderPath = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();
        }

        //Check to see if the storage folder exists
        File file = new File(fileStorageFolderPath);
        // mkdirs is attempted once. The second isDirectory check turns any failure to create the
        // folder into an IOException.
        if (!file.isDirectory()) {
            file.mkdirs();

        }

        if (!file.isDirectory()) {
            Logger.error(TAG, "Unable to create the SyncFileFolder in " + fileStorageFolderPath);
            throw new IOException("Unable to create the SyncFileFolder in " + fileStorageFolderPath);
        }

        String fileName = Platform.getInstance().getUniqueId();
        String extension = getExtension(contentType);

        String fullPath = null;

        //Check to see that we aren't overwriting a file
        if (fileStorageFolderPath.endsWith("/")) {
            fullPath = fileStorageFolderPath + fileName + "." + extension;
        } else {
            fullPath = fileStorageFolderPath + "/" + fileName + "." + extension;
        }

        File fileCheck = new File(fullPath);
        if (!fileCheck.exists()) {
            return fullPath;
        }

        // On a name clash, a counter is appended before the extension, giving /cache/abc1.dat,
        // then /cache/abc2.dat, and so on until a free name is found.
        int suffix = 1;
        do {
            fullPath = fileStorageFolderPath + "/" + fileName + suffix++ + "." + extension;
            fileCheck = new File(fullPath);
        } while (fileCheck.exists());

        return fullPath;
    }

    /**
     * Get the extension for a given MIME Content type
     *
     * @param contentType the content type.
     * @return The extension
     */
    private String getExtension(String contentType) throws IOException {

        // The mapping file is read once and kept in the static field.
        if (extensionMappings == null) {
            InputStream is;
            try {
                is = Platform.getInstance().getResource("mime.properties");
                extensionMappings = new ConfigurationHelper(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Content types that are not in the mapping get the extension "dat".
        return extensionMappings.getString(contentType, "dat");
    }

    /**
     * Update metadata for the given resource in cache
     *
     * @param resource resource object having updated  metadata
     * @throws Exception
     */
    @Override
    protected void updateCachedMetaData(SyncResource resource) throws Exception {
        // A metadata update overwrites the whole stored resource through saveResource.
        SyncStoreManager.getManager().getSyncStore().saveResource(resource);
    }
}
