package oracle.cloud.mobile.sync.internal.processor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.BinaryBatchClient;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestClient;
import oracle.cloud.mobile.sync.internal.rest.RestClientCallback;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.internal.store.OfflinePersistenceState;
import oracle.cloud.mobile.sync.internal.store.OfflineState;
import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.utils.ModuleList;

/**
 * <h1>OfflineSyncProcessor</h1>
 * This class provides methods to process offline REST methods on the Synchronizer
 * This class is an extension of the AbstractProcessor.
 */
public class OfflineSyncProcessor extends AbstractProcessor
{

	/**
	 * Status and error messages from this processor are logged under this tag.
	 */
	private final String TAG = OfflineSyncProcessor.class.getSimpleName();

  private Identity mIdentity;

  /**
   * Re-entry guard: while true, a second execute() call logs an error and returns without syncing.
   */
  private boolean isSynchronizingOfflineResources = false;

  /**
   * Pending requests are sent in batches of at most this many; reaching this size triggers a send
   * before the next resource is added.
   */
  private final int MAX_BATCH_SIZE = 25;

  private List<Request> requestList;

  private BinaryBatchClient binaryBatchClient;

  /**
   * Class Constructor
   */
  public OfflineSyncProcessor( Identity identity, String baseUrl )
  {

    mIdentity = identity;

    binaryBatchClient = new BinaryBatchClient( baseUrl );
  }

  /**
   * Sends every offline-pending resource from the cache to the server in batches. It does nothing
   * if a previous run is still flagged or the worker reports offline.
   */
  @Override
  public void execute() throws Exception
  {
    Logger.info( TAG, "============ start to sync offline resources" );
    if( isSynchronizingOfflineResources )
    {
      Logger.error( TAG, "The last offline sync has not completed" );
      return;
    }   
    
    this.isSynchronizingOfflineResources = true;
    // The flag is cleared in finally, so a failed run does not stop later replays.
    try {
      RestWorker worker = RestWorker.getWorker();
      // The guard flag is cleared here too, so the next call is not rejected as still running.
      if( worker.getIsOffline() )
      {
        Logger.debug( TAG, "Device status is not applicable to synchronize offline resource" );
        this.isSynchronizingOfflineResources = false;
        return;
      }

      // get all offline resources that require sync from the cache database
      requestList = new ArrayList<Request>();
  		SyncStore syncStore = SyncStoreManager.getManager().getSyncStore();
      List<SyncResource> offlineResources = syncStore.loadOfflineResources();
    
      for( SyncResource resource : offlineResources )
      {
        // create a single background sync request
        buildSingleRequest( resource );

        // Sends a full batch at exactly 25 requests and then clears the list, so each batch holds no
        // more than 25.
        if( requestList.size() == MAX_BATCH_SIZE )
        {
          // start batch request
          processRequest();
        }
      }

      // Sends whatever is left after the loop (1 to 24 requests), so the last partial batch is not
      // lost; with nothing left no batch is sent.
      if( !requestList.isEmpty() )
      {
        processRequest();
      }
    } finally {
      this.isSynchronizingOfflineResources = false;
    }
  }

  // process the requestList to do the batch request.
  private void processRequest() throws Exception
  {
    // make a http call to process the resources requests
    List<Response> responses = binaryBatchClient.handleBatchRequest( requestList );
    // Responses are paired with requests by position, so response i is handled with request i. If
    // the client returns null, this batch is cleared without running any callback.
    if( responses != null )
    {
      for( int i = 0; i < responses.size(); i++ )
      {
        handleResponse( requestList.get( i ), responses.get( i ) );
      }
    }
    // The list is cleared after every send so the next batch starts empty; this runs whether or
    // not responses came back.
    requestList.clear();
  }

  // build a single background sync request
  private void buildSingleRequest( SyncResource resource ) throws Exception
  {
    // get the appropriate request method
    int requestMethod = getRequestMethod( resource.getOfflineState() );
    // Method code 2 is the code that handleResponse maps to PostProcessor. For a collection, each
    // child in CreatePending state is posted to the collection's own URI.
    if( resource.getResourceType() == ResourceType.COLLECTION && requestMethod == 2 )
    {
      // load the resources held in the collection from the cache
      SyncStore syncStore = SyncStoreManager.getManager().getSyncStore();
      List<SyncResource> resourceList = syncStore.loadResourcesFromCollection( resource.getUri(), "", null );
      for (SyncResource singleResource : resourceList)
      {
        // Post SyncResources with 'create' offline state to server
        if( singleResource.getOfflineState() == OfflineState.CreatePending )
        {
          OfflinePersistenceState offlinePersistenceState = singleResource.getOfflinePersistenceState();

          // The headers come from the collection resource, not from the child being posted.
          Map<String, String> requestHeaders = createRequestHeaders(resource);

          // data input stream
          InputStream inputStream = offlinePersistenceState.getDataStream();
          // callback for removing resource from cache
          RestClientCallback callback = new RestClientCallback() {
            // Runs in handleResponse, once the service accepted the post, before any response
            // processing, and removes the posted child from the cache.
            public void onComplete( Response response ) throws Exception {
              SyncStoreManager.getManager().getSyncStore().deleteResource( singleResource.getUri());
            }
          };

          Request request = new Request( requestMethod, new URI(resource.getUri()), requestHeaders, inputStream,
						  -1, callback, false, 100000L);
					request.setEndPointParameters(singleResource.getMobileObjectName(), singleResource.getMobileObjectType());
					requestList.add( request );
        }
      }
    }
    else if (resource.getResourceType() == ResourceType.FILE && requestMethod == 2)
    {
    	OfflinePersistenceState offlinePersistenceState = resource.getOfflinePersistenceState();
    	// A file with no persistence state is skipped and no request is built for it.
    	if(offlinePersistenceState != null)
    	{
		    Map<String, String> requestHeaders = createRequestHeaders(resource);
		
		    // data input stream
		    InputStream inputStream = offlinePersistenceState.getDataStream();
		    // callback for removing resource from cache
		    RestClientCallback callback = new RestClientCallback() {
			    public void onComplete(Response response) throws Exception {
				    SyncStoreManager.getManager().getSyncStore().deleteResource(resource.getUri());
			    }
		    };
		
		    String fakeUrl = resource.getUri();
		    // Posts to the parent of the cached URI by dropping the last path segment. For
		    // example, "/a/files/x1" becomes "/a/files".
		    String url = fakeUrl.substring(0, fakeUrl.lastIndexOf("/"));
          Request request = new Request( requestMethod, new URI(url), requestHeaders, inputStream,
						  -1, callback, false, 100000L);
					requestList.add(request);
				}
    }
    else if( resource.getResourceType() == ResourceType.ITEM && requestMethod == 2 )
    {
      // Post SyncResources with 'create' offline state to server
      if( resource.getOfflineState() == OfflineState.CreatePending )
      {
        OfflinePersistenceState offlinePersistenceState = resource.getOfflinePersistenceState();

        Map requestHeaders = createRequestHeaders( resource );

        // data input stream
        InputStream inputStream = offlinePersistenceState.getDataStream();
        // callback for removing resource from cache
        RestClientCallback callback = new RestClientCallback() {
          public void onComplete( Response response ) throws Exception {
            SyncStoreManager.getManager().getSyncStore().deleteResource( resource.getUri() );
          }
        };

        String fakeUrl = resource.getUri();
        // Same rule as for files: the request goes to the URI with its last segment cut off.
        String url = fakeUrl.substring(0, fakeUrl.lastIndexOf("/"));
        Request request = new Request( requestMethod, new URI( url ),
          requestHeaders, inputStream, -1, callback, false, 100000L );
				request.setEndPointParameters(resource.getMobileObjectName(), resource.getMobileObjectType());
				requestList.add( request );
      }
    }
    else
    {
      // Every other type/method pair is sent to the resource's own URI with a callback that does
      // nothing. The method is -1 when getRequestMethod does not know the state.
      OfflinePersistenceState offlinePersistenceState = resource.getOfflinePersistenceState();
      if(offlinePersistenceState != null)
      {
        Map requestHeaders = createRequestHeaders( resource );

        // data input stream
        InputStream inputStream = offlinePersistenceState.getDataStream();
        // callback
        RestClientCallback callback = new RestClientCallback() {
          public void onComplete( Response response ) throws Exception {
          }
        };

        Request request = new Request( requestMethod, new URI( resource.getUri() ),
          requestHeaders, inputStream, -1, callback, false, 100000L );
				requestList.add( request );
      }
    }
  }

	/**
	 * A Location header in the response takes precedence over the request URI. Follow-up
	 * processing then targets the URI the server returned.
	 */
	private void setResponseUrl(Request request, Response response) throws Exception
	{
		Map responseHeaders = response.getHeaders();

		if (hasHeader(responseHeaders, "Location")) {
			String locationUrl = getHeaderValue(responseHeaders, "Location");
			if (locationUrl != null) {
				response.setRequestUri(locationUrl);
			} else {
				response.setRequestUri(request.getRequestUri().toString());
			}
		} else {
			response.setRequestUri(request.getRequestUri().toString());
		}
	}
	// handle the response of the whole requests
  private void handleResponse( Request request, Response response ) throws Exception
  {
	  // The request callback runs before the response URI is set and before the follow-up
	  // processor runs, and only when the service accepted the request: a refused create stays
	  // queued instead of losing its data.
	  RestClientCallback callback = request.getCallback();
	  if( RestClient.isResponseCodeSuccess( request.getMethod(), response.getStatus() ) )
		  callback.onComplete( response );
	  setResponseUrl(request, response);
	  response.setEndPointParameters( request.getMobileObjectName(), request.getMobileObjectType());

	  // On HTTP 412 the resource is fetched again from the service, using the response URI,
	  // instead of applying the write result.
	  if(response.getStatus() == HttpURLConnection.HTTP_PRECON_FAILED) {
		  Logger.debug( TAG, "Getting 412 code in offline/online sync");
		  AbstractRestProcessor processor = new GetProcessor( mIdentity, response.getRequestUri(),
			  SyncPolicy.fetchFromServicePolicy(), true, true );
		  SyncStoreManager.getManager().getSyncStore();
		  int dbGeneration = SyncStore.getDbGeneration();
		  processor.setDbGeneration(dbGeneration);
		  processor.setMode( AbstractRestProcessor.OFFLINE_SYNC_MODE );
		  processor.execute();
	  } else {
		  AbstractRestProcessor processor = null;
		  // Method codes 2, 3, 4 and 5 pick the POST, PUT, DELETE and PATCH processors. Any other
		  // code leaves the processor null.
		  if( request.getMethod() == 2 )
		  {
			  processor = new PostProcessor( mIdentity, response.getRequestUri(), null, new SyncPolicy());
		  }
		  else if( request.getMethod() == 3 )
		  {
			  processor = new PutProcessor( mIdentity, response.getRequestUri(), null, new SyncPolicy());
		  }
		  else if( request.getMethod() == 4 )
		  {
			  processor = new DeleteProcessor( mIdentity, response.getRequestUri(), new SyncPolicy());
		  }
		  else if( request.getMethod() == 5 )
		  {
			  processor = new PatchProcessor( mIdentity, response.getRequestUri(), null, new SyncPolicy());
		  }

		  SyncStoreManager.getManager().getSyncStore();
		  int dbGeneration = SyncStore.getDbGeneration();
		  processor.setDbGeneration(dbGeneration);
		  processor.setMode( AbstractRestProcessor.OFFLINE_SYNC_MODE );
		  // A 204 or a refusal carries no resource type, so a delete's or a refused write's handler
		  // is built from the cached kind.
		  if( request.getMethod() == 4 || !RestClient.isResponseCodeSuccess( request.getMethod(), response.getStatus() ) )
			  processor.getRequest();
		  processor.handleResponse(response, false);
	  }
  }

  // get the rest method request for resource request
  private int getRequestMethod( OfflineState offlineState )
  {
    switch( offlineState.getValue() )
    {
      case 1:
        return 2;
      case 2:
        return 3;
      case 3:
        return 5;
      case 4:
        return 4;
      default:
        break;
    }

    return -1;
  }

  private Map createRequestHeaders( SyncResource resource )
  {
    // The resource must have a persistence state, because it is used below without a null check.
    OfflinePersistenceState offlinePersistenceState = resource.getOfflinePersistenceState();
    Map requestHeaders;
    if( offlinePersistenceState.getRequestHeaders() != null &&
      offlinePersistenceState.getRequestHeaders().size() != 0 )
    {
      // The stored headers are copied, so the entries added below never change the map held in the
      // persistence state.
      requestHeaders = new HashMap( offlinePersistenceState.getRequestHeaders() );
    }
    else
    {
      requestHeaders = new HashMap();
    }

    // add If-Match header if ForceReplace is set regardless of whether resource is cached previously.
    if( resource.getConflictResolutionPolicy() == SyncPolicy.CONFLICT_RESOLUTION_POLICY_CLIENT_WINS )
    {
      requestHeaders.put( "If-Match", "*" );
    }

		// This tracking header is always added and overwrites any stored header with the same key.
		requestHeaders.put(ModuleList.getKey(), ModuleList
				.getTrackHeaderValue(OfflineSyncProcessor.class.getPackage().getName()));

    return requestHeaders;
  }
}
