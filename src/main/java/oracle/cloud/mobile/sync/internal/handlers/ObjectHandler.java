/*
 * Handles one object resource for the sync layer. It reads the cached copy, turns online, offline
 * and conflict-resolution responses into SyncResource objects, and brings the store in line after
 * a request completes. onRequestComplete chooses its path by status code. For 200, 201 and 412 it
 * writes the returned resource through WriteObjectToStoreProcessor, either at once or queued when
 * lazyLoad is set; for 304 it re-stamps the cached copy; for 404 and DELETED it removes the cached
 * copy. The inherited fields endPointParameters and isFromMobileEndPoint are written in
 * onRequestComplete and read by parseResponse, the writers and the helpers below, so they carry
 * over between these calls.
 */
package oracle.cloud.mobile.sync.internal.handlers;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.SyncException;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.internal.processor.WriteObjectToStoreProcessor;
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
import oracle.cloud.mobile.sync.mobileEndpoint.MobileObject;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndPointParameters;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import oracle.cloud.mobile.sync.internal.utils.Constants;

public final class ObjectHandler extends AbstractHandler {

    /**
     * Strips the package and its dot from the full class name:
     * "oracle.cloud.mobile.sync.internal.handlers.ObjectHandler" becomes "ObjectHandler".
     */
    private static String TAG = ObjectHandler.class.getName().substring(ObjectHandler.class.getPackage().getName().length() + 1);

  /**
   * When true, store writes are queued instead of run in the caller's thread, and
   * getFilteredResource returns null.
   */
  boolean lazyLoad;


  public ObjectHandler(Identity identity, String path, SyncPolicy policy, int method, boolean lazyLoad) {
    super(identity, path, policy, method);
    this.lazyLoad = lazyLoad;
  }

  @Override
  public SyncResource loadCachedResource() throws Exception {
      // A miss is counted only when nothing is cached and the fetch policy allows the cache only;
      // any other policy returns null without counting.
      SyncResource obj = SyncStoreManager.getManager().getSyncStore().loadResource(getPath());
      if (obj == null && getPolicy().getFetchPolicy() == SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE) {
          SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
      }

      return obj;
  }

  /** A lazy write is only queued, so the store still holds the old copy: the fetched one answers. */
  @Override
  public SyncResource getFilteredResource() throws Exception {
      return lazyLoad ? null : super.getFilteredResource();
  }

  @Override
  public void onRequestComplete(final RestMethodResult result, final Response response) throws Exception {
      Logger.debug(TAG, "Enter Object onRequestComplete");

      // From here on the method works on this variable, so a stale-generation request goes through
      // the status checks as the error result built below and not as the server's answer.
      RestMethodResult result_copy = result;
      if (SyncStore.isDBGenerationChanged(getDBGeneration())){
          Logger.info(TAG, "Database generation changed OR database purged after your request. Your request's response is discarded.");
          result_copy = new RestMethodResult(new SyncException("Database generation changed OR database purged after your request. Your request's response is discarded.")) ;
      }

      // One timestamp is shared by the store write and applyPolicyToResource, so both record the
      // same time.
      Date date = new Date();
      // The cached copy is read before anything is written. It decides the new-local-entry flag,
      // the pin carried over, the mobile object name and type, and the resource returned for a
      // 304.
      SyncResource cachedObject = SyncStoreManager.getManager().getSyncStore().loadResource(getPath());
      if (cachedObject != null)
          result_copy.setNewLocalEntry(false);
      else  // nothing cached yet, the result is a new local entry
          result_copy.setNewLocalEntry(true);

      // A 412 result carries the resource marked HasConflicts, so the conflict is stored too.
      if (result_copy.getStatusCode() == Constants.REQUEST_SUCCESS_CODE || result_copy.getStatusCode() == Constants.CREATED || result_copy.getStatusCode() == Constants.PRECONDITION_FAILED) {
      // nothing is written to the cache if the no cache policy has been set.
          SyncResource cloudObject = result_copy.getResource();
          if (cloudObject != null) {
              // A fetch keeps the pin set on the cached copy.
              cloudObject.keepPinOf(cachedObject);
              if (!getPolicy().getNoCache()) {
                  if (!lazyLoad) {
                        // Name and type are taken from the cache only when the cached name is
                        // non-empty; this also fills the endpoint fields handed to the writer.
                        if (cachedObject != null && cachedObject.getMobileObjectName() != null && (!cachedObject.getMobileObjectName().isEmpty())) {
                          cloudObject.setMobileObjectName(cachedObject.getMobileObjectName());
                          cloudObject.setMobileObjectType(cachedObject.getMobileObjectType());
                          endPointParameters = new MobileEndPointParameters(cachedObject.getMobileObjectName(), cachedObject.getMobileObjectType());
                          isFromMobileEndPoint = true;
                      }
                        // write object to db synchronously
                            WriteObjectToStoreProcessor writeProcessor = new WriteObjectToStoreProcessor(cloudObject, getPath(), response, date, this);
                            // The flag is a field, so endpoint parameters set by an earlier call
                            // on this handler are also passed here.
                            if (isFromMobileEndPoint) {
                              writeProcessor.addEndpointParameters(endPointParameters);
                            }
                            writeProcessor.execute();
                            // Runs after the synchronous write, on the same in-memory resource and
                            // with the same date; the queued path below skips this step.
                            applyPolicyToResource(cloudObject, response, date);
                    } else { // lazy loading write to db asynchronously
                            Logger.debug(TAG, "Asynchrnously updating SQL...");
                            WriteObjectToStoreProcessor writeProcessor = new WriteObjectToStoreProcessor(cloudObject, getPath(), response, date, this);
                            if (isFromMobileEndPoint) {
                              writeProcessor.addEndpointParameters(endPointParameters);
                            }
                            // enqueue returns before the write happens, so a load straight after
                            // may still see the previous copy.
                            writeProcessor.enqueue();
                    }
              }
            // Counted for every 200, 201 or 412 with a resource, even when no-cache skipped the write.
            SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
          } else {
              // Only when getMethod() is 4 does a success with no resource remove the cached copy;
              // any other method leaves the cache unchanged.
              if (getMethod() == 4) {
                // we should delete the object if it exists from the cache.
                SyncStoreManager.getManager().getSyncStore().deleteResource(getPath());
              }
          }
      } else if (result_copy.getStatusCode() == Constants.NOT_MODIFIED) {
              // A 304 is reported as 200 with the cached copy as its resource, so callers see a
              // normal success; with nothing cached that resource is null.
              result_copy.setStatusCode(Constants.REQUEST_SUCCESS_CODE);
              result_copy.setResource(cachedObject);
              if ((cachedObject != null) && (!getPolicy().getNoCache())) {
                  // The policy is applied to the copy from cloneForWrite, and that copy is saved,
                  // so cachedObject itself is left unchanged.
                  SyncResource clonedObject = cachedObject.cloneForWrite();
                  applyPolicyToResource(clonedObject, response, date);
                  SyncStoreManager.getManager().getSyncStore().saveResource(clonedObject);
              }
          SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
      } else if (result_copy.getStatusCode() == Constants.NOT_FOUND || result_copy.getStatusCode() == Constants.DELETED) {
          // The cache miss count is not touched here; statuses that match none of these branches
          // leave the cache as it is.
          SyncStoreManager.getManager().getSyncStore().deleteResource(getPath());
      }
  }

  @Override
  public SyncResource parseResponse(Response response, Request request) throws Exception {
    // A 412, or a write answered with no body, comes with the request's own body as its stream
    // (see AbstractRestProcessor.buildResult), so what was sent is kept.
    String responseBody = response.getBodyStream() != null ? readContentFromStream(response.getBodyStream()) : response.getResponseString();
    JSONObject json = null;
      try {
      // responseBody could be a JSONObject or a quoted string with escaped quotes;
      // in the latter case the string's value is parsed again.
          json = (JSONObject) new JSONTokener(responseBody).nextValue();
      } catch (ClassCastException jsonEx) {
          // Example: the text "{\"a\":\"x\\ny\"}" is read as the JSON string it holds,
          // {"a":"x\ny"}, so escapes inside values keep their meaning.
          responseBody = new JSONTokener(responseBody).nextValue().toString();
          // The unquoted text is parsed again; responseBody keeps this unquoted form, and that
          // form is what gets stored as content below.
          json = new JSONObject(responseBody);
      } catch (JSONException jsonEx) {
          // This retries with the JSONObject constructor, so text that still isn't an object fails
          // here with the constructor's JSONException.
          json = new JSONObject(responseBody);
      }
    StorageResourceHelper.getInstance();
    SyncResource resourceObject = StorageResourceHelper.createResourceObjectFromJson(getIdentity().getBaseURL(), json, new Date(), response);

    // For the ADFbc and MCS formats, the body is kept under "content" with the request headers;
    // ObjectPersistenceState reads that key back through loadFromJson.
    if (getResourceFormat() == ResourceFormat_ADFbc || getResourceFormat() == ResourceFormat_MCS){
        JSONObject persistanceStateJson = new JSONObject();
        persistanceStateJson.put("content", responseBody);
        SyncPersistenceState objectPersistanceState = new ObjectPersistenceState(persistanceStateJson);
        objectPersistanceState.setRequestHeader(request.getHeaders());
        resourceObject.setPersistenceState(objectPersistanceState);
    }

    // Relies on endPointParameters having been set while the flag is true; getMobileObjectType()
    // supplies a class, and its name is stored.
    if (isFromMobileEndPoint) {
      resourceObject.setMobileObjectName(endPointParameters.getMobileObjectName());
      resourceObject.setMobileObjectType(endPointParameters.getMobileObjectType().getName());
    }
      return resourceObject;
  }

  @Override
  public SyncResource parseOfflineResponse(Response response, Request request) throws Exception {
    // Builds a stand-alone item for a request made while offline; it holds the request headers and
    // body, so the request can be sent later.
    SyncResource resource = new SyncResource(ResourceType.ITEM);
    resource.setUri(getPath());
    OfflineState offlineState = getOfflineState(request.getMethod());
    resource.setOfflineState(offlineState);

    // A pending create gets a unique child URI, for example path "/items" and id "a1" give
    // "/items/a1".
    if (OfflineState.CreatePending.equals(offlineState)) {
      String fakeId = Platform.getInstance().getUniqueId();
      String fakeUri = getPath() + "/" + fakeId;
      resource.setUri(fakeUri);
    }

    // persistence state
    OfflinePersistenceState offlinePersistenceState = new OfflinePersistenceState();
    offlinePersistenceState.setRequestHeaders(request.getHeaders());
    InputStream contentAsStream = response.getBodyStream();
    // With no body, the stored content is the empty string rather than null.
    if (contentAsStream == null) {
      offlinePersistenceState.setContent("");
    } else {
      offlinePersistenceState.setContent(readContentFromStream(contentAsStream));
    }
    resource.setOfflinePersistenceState(offlinePersistenceState);

    resource.setLastSyncTime(new Date());

    // In offline mode the data of this resource is taken from the cached
    // resource, if there is one.
	SyncResource cachedObject = SyncStoreManager.getManager().getSyncStore().loadResource(getPath());
	// The lookup uses getPath(), not the child URI given to a pending create. When a copy is
	// cached, its data, headers and mobile object name and type replace what the response carries.
	if (cachedObject != null)
	{
		resource.applyWithPolicies(cachedObject);
		response.setInputStream(cachedObject.getDataStream());
		response.setResponseHeaders(cachedObject.getHeaders());
        // updating resource object name to handle CREATE offline use case
        resource.setMobileObjectName(cachedObject.getMobileObjectName());
        resource.setMobileObjectType(cachedObject.getMobileObjectType());
        // An object whose create is still queued stays that create, now with this content.
        if (OfflineState.CreatePending.equals(cachedObject.getOfflineState()))
            resource.setOfflineState(OfflineState.CreatePending);
	}
    return resource;

  }

  @Override
  public SyncResource parseConflictResolverResponse(Response response) throws Exception {
      SyncStore syncStore = SyncStoreManager.getManager().getSyncStore();
      // Looks up the resource by the response's request URI rather than getPath().
      SyncResource cachedResource = syncStore.loadResource(response.getRequestUri());
      if (cachedResource != null){
          SyncResource clonedResource = cachedResource.cloneForWrite();
        // resolved resource's persistence state
          ObjectPersistenceState persistenceState = new ObjectPersistenceState();
          persistenceState.setData(response.getResponseString());
          clonedResource.setPersistenceState(persistenceState);
          // The server's headers and ETag come with its body, so a later write matches them.
          StorageResourceHelper.copyHeadersToResource(response.getHeaders(), clonedResource);
          clonedResource.setETag(getHeaderValue(response, "ETag"));

        // reset state of the resource
          if (cachedResource.getConflictResolutionPolicy() == SyncPolicy.CONFLICT_RESOLUTION_POLICY_SERVER_WINS) {

              clonedResource.setOfflinePersistenceState(null);
              clonedResource.setConflictState(ConflictState.NoConflicts);
              clonedResource.setOfflineState(OfflineState.NoOfflineUpdates);
          } else {
              // set the response as conflict
              clonedResource.setConflictState(ConflictState.HasConflicts);
              clonedResource.setOfflineState(OfflineState.NoOfflineUpdates);
          }
          return clonedResource;
      } else {
          // A conflict can only be resolved against a cached resource; without one the caller gets
          // this exception.
          throw new Exception("Offline ResourceObject has been removed from cache before conflict is resolved!");
      }

  }

  @Override
  public void processOfflineResponse(final RestMethodResult result, final Response response) throws Exception {
      Logger.debug(TAG, "Enter Object onRequestComplete in offline mode");

      // The same stale-generation check as onRequestComplete; the error result carries no
      // resource, so nothing is written below.
      RestMethodResult result_copy = result;
      if (SyncStore.isDBGenerationChanged(getDBGeneration())){
          Logger.info(TAG, "Database generation changed OR database purged after your request. Your request's response is discarded.");
          result_copy = new RestMethodResult(new SyncException("Database generation changed OR database purged after your request. Your request's response is discarded.")) ;
      }

      SyncResource cloudResource = result_copy.getResource();
      // A delete of a create still queued drops it, as the service never had it.
      if (cloudResource != null && getMethod() == 4 && OfflineState.CreatePending.equals(cloudResource.getOfflineState())) {
          // The queued create is removed, and nulling the resource skips the write below.
          SyncStoreManager.getManager().getSyncStore().clearOfflineState(getPath());
          cloudResource = null;
      }
      if (cloudResource != null) {
          // Endpoint name and type are applied only if earlier work on this handler set
          // endPointParameters.
          cloudResource = loadEndpointParameters(cloudResource);
            // This mirrors onRequestComplete: run at once, or queue when lazyLoad is set.
            if (!lazyLoad) {
                WriteObjectToStoreProcessor writeProcessor = new WriteObjectToStoreProcessor(cloudResource, getPath(), response, new Date(),this);
                writeProcessor.execute();
            } else {
                WriteObjectToStoreProcessor writeProcessor = new WriteObjectToStoreProcessor(cloudResource, getPath(), response, new Date(),this);
                writeProcessor.enqueue();
            }

      }
      // Counted on every call, including when nothing was written.
      SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
  }

  /**
   * Changes the given resource in place and returns the same instance.
   */
  private SyncResource loadEndpointParameters(SyncResource cloudResource) {
      if (endPointParameters !=null) {
          cloudResource.setMobileObjectName(endPointParameters.getMobileObjectName());
          cloudResource.setMobileObjectType(endPointParameters.getMobileObjectType().getName());
      }
      return cloudResource;
  }

  /**
   * Reads the resource data as a JSON object and turns it into a property map through the
   * endpoint's mobile object class. That class must have a no-argument constructor for
   * newInstance, and endPointParameters must be set.
   */
  private Map<String, Object> getCustomObjectData(SyncResource syncResource) throws Exception{
    Map<String,Object> properties = null;

    String metaData = readContentFromStream(syncResource.getDataStream());
    JSONObject jsonObject = new JSONObject(metaData);

    Class classType = endPointParameters.getMobileObjectType();
    MobileObject mobileObject = (MobileObject) classType.newInstance();
    mobileObject.initialize(syncResource, null, jsonObject);
    properties = new HashMap<String, Object>();
    mobileObject.populateProperties(properties);

    return properties;
  }

  @Override
  protected void updateCachedMetaData(SyncResource resource) throws Exception {
     // Saves the whole resource, not just its metadata.
     SyncStoreManager.getManager().getSyncStore().saveResource(resource);
  }

}
