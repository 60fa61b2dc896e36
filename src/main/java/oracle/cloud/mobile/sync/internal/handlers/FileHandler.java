package oracle.cloud.mobile.sync.internal.handlers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.ConfigurationHelper;
import oracle.cloud.mobile.sync.internal.SyncException;
import oracle.cloud.mobile.sync.internal.SyncFileEncryption;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.internal.processor.WriteFileToStoreProcessor;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestMethodResult;
import oracle.cloud.mobile.sync.internal.store.ConflictState;
import oracle.cloud.mobile.sync.internal.store.OfflinePersistenceState;
import oracle.cloud.mobile.sync.internal.store.OfflineState;
import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.internal.store.StorageResourceHelper;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;

import org.json.JSONObject;
import oracle.cloud.mobile.sync.internal.utils.Constants;

/**
 * A specific handler for file synced resources
 *
 */
public final class FileHandler extends AbstractHandler {
  /** define the tag for this class */
  private static String TAG = FileHandler.class.getSimpleName();

  /** define the full path of the local folder to store all files */
  private String mFileStorageFolderPath = null;

  /** the extension mapping */
  private static ConfigurationHelper extensionMappings = null;

  private String mFilePath;

  boolean lazyLoad;

  // cache the offline resource which has not reach server, so we won't query DB too
  // often
  private SyncResource cachedResource = null;

  /**
   * Create the file handler
   * 
   */
  public FileHandler(Identity identity, String path, SyncPolicy policy, int method, boolean lazyLoad) throws IOException {
    super(identity, path, policy, method);
    this.lazyLoad = lazyLoad;
    
    String file_path = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();

    createFolderAtPath(file_path);

    mFileStorageFolderPath = file_path;
  }

  /**
   * mkdirs' result is ignored; the directory check afterwards decides. If the path is still not a
   * directory, this throws.
   */
  private void createFolderAtPath(String file_path) throws IOException {
    File file = new File(file_path);
    if (!file.isDirectory()){
        file.mkdirs();
    }
    
    if (!file.isDirectory()){
      Logger.error(TAG, "Unable to create the SyncFileFolder in " + file_path);
      throw new IOException("Unable to create the SyncFileFolder in " + file_path);
    }
  }

  @Override
  protected SyncResource loadCachedResource() throws Exception {
    SyncResource file = SyncStoreManager.getManager().getSyncStore().loadResource(getPath());
    if (file == null) {
      // Only fetch policy 100 counts a missing entry as a cache miss here.
      if (getPolicy().getFetchPolicy() == SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE) {
        // no cache
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
      }
    }

    return file;
  }

  /** A lazy write is only queued, so the store still holds the old copy: the fetched one answers. */
  @Override
  public SyncResource getFilteredResource() throws Exception {
    return lazyLoad ? null : super.getFilteredResource();
  }

  @Override
  public void onRequestComplete(RestMethodResult result, Response response) throws Exception {
    // If the DB generation changed after the request was sent, the result is swapped for an error
    // result. Every branch below then runs on that replacement.
    if (SyncStore.isDBGenerationChanged(getDBGeneration())) {
      Logger.debug(TAG, "current DB generation is " + getDBGeneration());
      Logger.error(TAG,
          "Database generation changed OR database purged after your request. Your request's response is discarded.");
      result =
          new RestMethodResult(
              new SyncException(
                  "Database generation changed OR database purged after your request. Your request's response is discarded."));
    }
    
    Date date = new Date();
    // The stored entry is loaded before any write in this method, so newLocalEntry reflects the
    // store as it was before this response.
    SyncResource cachedObject = SyncStoreManager.getManager().getSyncStore().loadResource(getPath());
    if (cachedObject != null){
      result.setNewLocalEntry(false);
    } else {
      result.setNewLocalEntry(true);
    }
    Logger.debug(TAG, "===onRequestComplete:" + result.getStatusCode()); 
    //always update resource in sql, unless noCache is set.
    if (result.getStatusCode() == Constants.REQUEST_SUCCESS_CODE || result.getStatusCode() == Constants.CREATED) { //download file and update sql.
      //parse resource and save to sql store.
      SyncResource cloudObject = result.getResource();
      if (cloudObject != null) {
        // A fetch keeps the pin set on the cached copy.
        cloudObject.keepPinOf(cachedObject);
        String filePathToSave = getResourceFilePath(cloudObject);
        //check filepath
        if (!getPolicy().getNoCache() && filePathToSave != null && filePathToSave.length() != 0) {
          // Without lazyLoad, the policy is applied and the write runs on this thread, so a read
          // right after this call finds the entry. With lazyLoad, the write is only queued and
          // applyPolicyToResource is not called here.
          if (!lazyLoad) {//synchronously write to sql store to avoid a cache miss.
            //apply cache policy before writing to the sql store
            Logger.debug(TAG, "Synchronously updateing SQL..");
            applyPolicyToResource(cloudObject, response, date);
            WriteFileToStoreProcessor writeProcessor = new WriteFileToStoreProcessor(cloudObject, getPath(), response, date, this);
            writeProcessor.execute();
          } else {//use queue.
            Logger.debug(TAG, "Asynchrnously updating SQL...");
            WriteFileToStoreProcessor writeProcessor = new WriteFileToStoreProcessor(cloudObject, getPath(), response, date, this);
            writeProcessor.enqueue();
          }
          
        }
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
      }
      else if (getMethod() == 4) {
        if (cachedObject != null) {
          deleteFile(cachedObject); //delete and downloaded file and delete entry from sql store.
        }
        else { //no cached entry, delete the saved file and the store entry directly.
          // With no stored entry, the file path comes from the response. The store entry is
          // deleted anyway.
          deleteFile(response.getSavedFilePath(), true);
        }
      }
    } //status code != 200
    else if (result.getStatusCode() == Constants.NOT_MODIFIED) { //The same resource has been requested earlier but no new content.
      // A 304 is reported to the caller as 200 with the stored resource. That resource is null
      // when nothing was cached.
      result.setStatusCode(Constants.REQUEST_SUCCESS_CODE);
      result.setResource(cachedObject);
      if (cachedObject != null && !getPolicy().getNoCache()) {
        // The cached instance is cloned so it is not mutated. Only the clone, with the refreshed
        // policy, is saved.
        SyncResource clonedObject = cachedObject.cloneForWrite();
        applyPolicyToResource(clonedObject, response, date);
        SyncStoreManager.getManager().getSyncStore().saveResource(clonedObject);
      }
      SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
    } else if (result.getStatusCode() == Constants.NOT_FOUND || result.getStatusCode() == Constants.DELETED) { //File is not on server. Delete cache also.
      // deleteFile ignores a null or non-file entry, so a 404/204 with nothing cached does
      // nothing.
      deleteFile(cachedObject);
    }

  }

  /*
   * Delete the resourceObject, it does two things: 1. delete entry in sql store 2. delete file in
   * local disk
   */
  private void deleteFile(SyncResource cachedObject) throws Exception {
    // The store entry is removed before the file. A missing or undeletable file is only logged,
    // not thrown.
    if (cachedObject != null && cachedObject.getResourceType() == ResourceType.FILE) {
      SyncStoreManager.getManager().getSyncStore().deleteResource(getPath());
      String path = getResourceFilePath(cachedObject);
      File realFile = new File(path);
      if (!realFile.exists()) {
        Logger.debug(TAG, realFile.getName() + " not exist, do nothing!");
        return;
      }
      if (realFile.delete()) {
        Logger.debug(TAG, realFile.getName() + " is deleted!");
      } else {
        Logger.error(TAG, realFile.getName() + " couldn't be deleted!");
      }
    }
  }

  /**
   * The store entry is removed even when the file delete fails. The failure is only logged.
   */
  private void deleteFile(String path, boolean deleteFromStore) throws Exception {
    if (deleteFromStore) {
      SyncStoreManager.getManager().getSyncStore().deleteResource(getPath());
    }
    File realFile = new File(path);
    if (realFile.delete()) {
      Logger.debug(TAG, realFile.getName() + " is deleted!");
    } else {
      Logger.error(TAG, realFile.getName() + " couldn't be deleted!");
    }
  }

  /**
   * The body stream is rewound before copying. The buffer size is Content-Length, or 1024 when the
   * header is absent; e.g. Content-Length 5000 gives a 5000-byte buffer, and reads continue until
   * -1.
   */
  private void writeFile(Request request) throws Exception {
    // write file data to file store
    FileOutputStream outputStream = new FileOutputStream(request.getFileStoragePath());
    InputStream inputStream = request.getBody();
    // make sure the body stream is at beginning
    inputStream.reset();
    int contentLength;
    Map<String, String> headers = request.getHeaders();
    if (hasHeader(headers, "Content-Length")) {
      contentLength = Integer.parseInt(getHeaderValue(headers, "Content-Length"));
    } else {
      contentLength = 1024;
    }
    byte[] data = new byte[contentLength];
    int count;
    while ((count = inputStream.read(data)) != -1) {
      outputStream.write(data, 0, count);
    }

    outputStream.flush();
  }

  @Override
  public SyncResource parseResponse(Response response, Request request) throws Exception {
    // A Location header is turned into a path relative to the identity's base URL. If it is
    // missing or empty, the request path is used.
    String contentType = getHeaderValue(response, "Content-Type");
    String etag = getHeaderValue(response, "ETag");
    String location = getHeaderValue(response, "Location");
    
    if (location != null){
      //convert full URL to partial format
      StorageResourceHelper.getInstance();
      location = StorageResourceHelper.getPathFromLocation(getIdentity().getBaseURL(), location);
    }

    // if not exist location header (from POST/PUT), let's use the one from
    // original request
    if (location == null || location.length() == 0) {
      location = getPath();
    }

    SyncResource resourceFile = new SyncResource(ResourceType.FILE);

    resourceFile.setUri(location);
    resourceFile.setETag(etag);
    resourceFile.setLastSyncTime(new Date());

    // if body stream not exist, then generate a new file
    String filePath = "";

    // check whether the file belongs to a resource with pending offline updates
    if (isSyncOfflineResource(location)) {
      // get file path from cached offline resource
      SyncResource cachedResource = getCachedResource(location);
      // cachedResource is non-null here, since isSyncOfflineResource just returned true for the
      // same field.
      OfflinePersistenceState offlinePersistenceState = cachedResource.getOfflinePersistenceState();
      if (offlinePersistenceState != null) {
        filePath = offlinePersistenceState.getFilePath();
      }
    } else {
      // With no body stream a new storage path is generated; a replayed answer brings its body in
      // the batch rather than saved there, so it is saved (and encrypted) there. With a body
      // stream the data stays in memory and filePath remains "".
      if (response.getBodyStream() == null) {
        filePath = getFileStoragePath(contentType);
        if (response.getResponseData().length > 0) {
          savePayloadToFile(new ByteArrayInputStream(response.getResponseData()), filePath);
          SyncFileEncryption.encryptFile(filePath, null);
        }
      } else { //regular online, just parse to memory stream.
        resourceFile.setDataStream(response.getBodyStream());
      }
            
    }

    // The "fileName" key matches FilePersistenceState.FileNameKey, so the path is loaded into the
    // new state.
    JSONObject json = new JSONObject();
    json.put("fileName", filePath);
    SyncPersistenceState filePersistanceState = new FilePersistenceState(json);
    filePersistanceState.setRequestHeader(request.getHeaders());

    resourceFile.setPersistenceState(filePersistanceState);

    // save http header to resource
    StorageResourceHelper.getInstance();
    StorageResourceHelper.copyHeadersToResource(response.getHeaders(), resourceFile);

    return resourceFile;
  }

  /*
   * Create a new resource file and put the response payload to it and return to caller.
   * 
   * @see
   * oracle.cloud.mobile.sync.internal.handlers.AbstractHandler#parseOfflineResponse(oracle.cloud
   * .mobile.sync.internal.rest.Response, oracle.cloud.mobile.sync.internal.rest.Request)
   */
  @Override
  public SyncResource parseOfflineResponse(Response response, Request request) throws Exception {
    // The content type only selects the file extension. "plain/text" is used when the header is
    // missing.
    Logger.debug(TAG, "Enter parse offline response for uri " + request.getRequestUri().toString());
    // save payload if not null
    if (response.getBodyStream() != null) {

      String contentType = getHeaderValue(response, "Content-Type");
      if (contentType == null) {
        contentType = "plain/text";
      }

      String filePath = getFileStoragePath(contentType);
      Logger.debug(TAG, "save offline input file in path " + filePath);
      savePayloadToFile(response.getBodyStream(), filePath);
      Logger.debug(TAG, "complete save offline input file");
      response.setFilePath(filePath);
    }

    SyncResource resourceFile = new SyncResource(ResourceType.FILE);
    resourceFile.setUri(getPath());

    resourceFile.setLastSyncTime(new Date());
    OfflineState offlineState = getOfflineState(request.getMethod());
    resourceFile.setOfflineState(offlineState);

    // A create-pending resource gets a locally generated id appended, e.g. path "/files" and id
    // "abc" give "/files/abc".
    if (OfflineState.CreatePending.equals(offlineState)) {
      // use fake id
      String fakeId = Platform.getInstance().getUniqueId();
      String fakeUri = getPath() + "/" + fakeId;
      resourceFile.setUri(fakeUri);
    }

    // keep trace of offline file path
    OfflinePersistenceState offlinePersistenceState = new OfflinePersistenceState();
    offlinePersistenceState.setRequestHeaders(request.getHeaders());
    offlinePersistenceState.setFilePath(response.getSavedFilePath());
    resourceFile.setOfflinePersistenceState(offlinePersistenceState);

    // check whether should put file stream to response
    SyncResource cachedObject = SyncStoreManager.getManager().getSyncStore().loadResource(getPath());
    // When an entry already exists, its policies are carried over and the response is served from
    // its stream and headers.
    if (cachedObject != null) {
      resourceFile.applyWithPolicies(cachedObject);
      response.setInputStream(cachedObject.getDataStream());
      response.setResponseHeaders(cachedObject.getHeaders());
      // A file whose create is still queued stays that create, now with this content.
      if (OfflineState.CreatePending.equals(cachedObject.getOfflineState()))
        resourceFile.setOfflineState(OfflineState.CreatePending);
    }

    return resourceFile;
  }

  /**
   * Parse the server's response. {@inheritDoc}
   */
  @Override
  public SyncResource parseConflictResolverResponse(Response response) throws Exception {
    // generate a new file path for the resolved resource
    String filePath = getFileStoragePath(response.getRequestUri());

    JSONObject json = new JSONObject();
    json.put("fileName", filePath);
    SyncPersistenceState filePersistanceState = new FilePersistenceState(json);

    // get the ResponseFile from the store, as well as the headers
    SyncStore syncStore = SyncStoreManager.getManager().getSyncStore();
    SyncResource cachedResource = syncStore.loadResource(response.getRequestUri());
    if (cachedResource != null) {
      SyncResource clonedResource = cachedResource.cloneForWrite();
      clonedResource.setPersistenceState(filePersistanceState);
      // The server's headers and ETag come with its file, so a later write matches them.
      StorageResourceHelper.copyHeadersToResource(response.getHeaders(), clonedResource);
      clonedResource.setETag(getHeaderValue(response, "ETag"));

      // The stored resource's policy 502 clears offline data and marks the clone conflict-free.
      // Any other policy marks it as having conflicts.
      if (cachedResource.getConflictResolutionPolicy() == SyncPolicy.CONFLICT_RESOLUTION_POLICY_SERVER_WINS) {
        clonedResource.setOfflinePersistenceState(null);
        clonedResource.setConflictState(ConflictState.NoConflicts);
        clonedResource.setOfflineState(OfflineState.NoOfflineUpdates);
      } else {
        clonedResource.setConflictState(ConflictState.HasConflicts);
        clonedResource.setOfflineState(OfflineState.NoOfflineUpdates);
      }
      return clonedResource;
    } else {
      // Resolution needs the stored entry; without it this always throws.
      throw new Exception("Offline ResourceFile has been removed from cache before conflict is resolved!");
    }

  }

  /*
   * Write the resource of an offline request to the store.
   */
  @Override
  public void processOfflineResponse(RestMethodResult result, Response response) throws Exception {
    Logger.debug(TAG, "Enter File onRequestComplete in offline mode");
    // As in onRequestComplete, a changed DB generation replaces the result before it is written.
    if (SyncStore.isDBGenerationChanged(getDBGeneration())) {
      Logger.info(TAG,
          "Database generation changed OR database purged after your request. Your request's response is discarded.");
      result =
          new RestMethodResult(
              new SyncException(
                  "Database generation changed OR database purged after your request. Your request's response is discarded."));
    }

    SyncResource cloudResource = result.getResource();
    // A delete of a create still queued drops it, as the service never had it.
    if (cloudResource != null && getMethod() == 4 && OfflineState.CreatePending.equals(cloudResource.getOfflineState())) {
      SyncStoreManager.getManager().getSyncStore().clearOfflineState(getPath());
      cloudResource = null;
    }
    if (cloudResource != null) {
      if (!lazyLoad) {//synchronously write to sql store to avoid a cache miss.
        WriteFileToStoreProcessor writeProcessor = new WriteFileToStoreProcessor(cloudResource, getPath(), response, new Date(), this);
        writeProcessor.execute();
      } else {//use queue.
        WriteFileToStoreProcessor writeProcessor = new WriteFileToStoreProcessor(cloudResource, getPath(), response, new Date(), this);
        writeProcessor.enqueue();
      }
    }
    // The miss count is incremented even when there was no resource to write.
    SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());

  }

  @Override
  public String getFileStoragePath(String contentType) {
    
    // Once generated, the same path is returned for every later call on this handler, whatever the
    // content type.
    if (mFilePath != null)
      return mFilePath;

    // load the content type to file extension mapping
    if (extensionMappings == null) {
      try {
        // The mapping is static and loaded once for all handlers.
        InputStream is = Platform.getInstance().getResource("mime.properties");
        extensionMappings = new ConfigurationHelper(is);
      } catch (IOException e) {

        e.printStackTrace();
      }
    }

    // Content types without a mapping, or none (as on a 204 answer), get the "dat" extension.
    String extension = contentType == null ? "dat" : extensionMappings.getString(contentType, "dat");
    String fileName = Platform.getInstance().getUniqueId();

    // check whether there is conflict with existing file
    mFilePath = mFileStorageFolderPath + fileName + "." + extension;
    if (!new File(mFilePath).exists()) {
      return mFilePath;
    }

    int suffix = 1;
    while (new File(mFilePath).exists()) {
      mFilePath = mFileStorageFolderPath + fileName + suffix + "." + extension;
      suffix++;
    }

    return mFilePath;
  }

  @Override
  protected void updateCachedMetaData(SyncResource resource ) throws Exception {
    // save to sql database, meta data only
    SyncStoreManager.getManager().getSyncStore().saveResource(resource);
  }

  /**
   * A non-file resource is only logged and still handled. The path comes from the file state when
   * there are no offline updates, otherwise from the offline state.
   */
  private String getResourceFilePath(SyncResource resource) {
    if (resource.getResourceType() != ResourceType.FILE)
      Logger.error(TAG, "The resource is not a file!!");
    if (resource.getOfflineState() == OfflineState.NoOfflineUpdates) {
      FilePersistenceState persistenceState = (FilePersistenceState) resource.getPersistenceState();
      return persistenceState.getFilePath();
    }

    OfflinePersistenceState offlinePersistenceState = resource.getOfflinePersistenceState();
    return offlinePersistenceState.getFilePath();
  }
  
  /*
   * this function is used to analyze whether there is a resource associated to a given uri synced
   * or in offline synced state
   */
  private boolean isSyncOfflineResource(String uri) throws Exception {
    // True only when a stored entry exists and has pending offline updates.
    SyncResource cachedResource = getCachedResource(uri);
    if (cachedResource == null)
      return false;
    if (cachedResource.getOfflineState() == OfflineState.NoOfflineUpdates)
      return false;
    return true;
  }

  private SyncResource getCachedResource(String uri) throws Exception {
    // The first non-null result is kept for the handler's lifetime and returned for any later uri.
    // A null result is looked up again on the next call.
    if (cachedResource == null) {
      cachedResource = SyncStoreManager.getManager().getSyncStore().loadResource(uri);
    }
    return cachedResource;
  }
}
