/*
 * Sends a DELETE for a cached resource or a bare path, adding an If-Match precondition taken from
 * the conflict policy, the resource's own ETag or the handler's cached copy. When offline under
 * the queue-if-offline policy, it reports an immediate empty success instead of sending.
 */
package oracle.cloud.mobile.sync.internal.processor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.handlers.AbstractHandler;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestMethodResult;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.utils.Constants;

public class DeleteProcessor extends AbstractRestProcessor {

	private static String TAG = DeleteProcessor.class.getName()
			.substring(DeleteProcessor.class.getPackage().getName().length() + 1);

	private String etag = null;

	/**
	 * Keeps the resource's ETag so that setHeaders can send it. The path-only constructor leaves
	 * the ETag null, so that case falls back to the cached resource.
	 */
	public DeleteProcessor(Identity identity, SyncResource resourceObject, SyncPolicy policy, int resourceKind)
			throws IOException {
		super(identity, resourceObject.getUri(), policy, 4, resourceKind);
		// call the etag getter
		etag = resourceObject.getETag();
	}

	public DeleteProcessor(Identity identity, String path, SyncPolicy policy) throws IOException {
		super(identity, path, policy, 4, ResourceKind.ResourceKindUnknown);
	}

	/**
	 * Offers no cached result for a delete.
	 */
	@Override
	protected RestMethodResult serviceFromCache() throws Exception {
		return null;
	}

	@Override
	protected void updateInOffline(Request request) throws Exception {
		Logger.debug(TAG, "Processing DELETE in offline");

		// Under any other update policy nothing is queued and no callback is invoked here.
		if (getPolicy().getUpdatePolicy() == SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE) {
			// Queue the request
			Logger.debug(TAG, "Queue the request");
			// Builds a made-up success response for the request path, with no headers and an empty
			// body.
			Response response = new Response(request.getRequestUri().getPath(), Constants.REQUEST_SUCCESS_CODE, new HashMap(), new byte[0]);

			getRestClientCallback(true).onComplete(response);
		}
	}

	/**
	 * The If-Match value is chosen in this order: the client-wins policy sends "*"; otherwise the
	 * processor's own ETag is used, then the cached resource's ETag. Null and empty ETags are both
	 * skipped, so when neither is available no If-Match header is added.
	 */
	@Override
	protected void setHeaders(Map headers) throws Exception {
		// if the eTag is defined or Policy set the header If-Match
		if (getPolicy().getConflictResolutionPolicy() == SyncPolicy.CONFLICT_RESOLUTION_POLICY_CLIENT_WINS) {
			headers.put("If-Match", "*");
		}else{
			if(etag != null && etag.length() != 0){
				headers.put("If-Match", etag);
			}else{
				//check etag is stored in cached resource
				AbstractHandler handler = getHandler();
				SyncResource cachedResource = null;
				if (handler != null) {
					cachedResource = handler.getCachedResource();
				}
				String etagValue = cachedResource != null ? cachedResource.getETag() : null;
				if(etagValue != null && etagValue.length() != 0){
					headers.put("If-Match", etagValue);
				}
			}
		}
	}
}
