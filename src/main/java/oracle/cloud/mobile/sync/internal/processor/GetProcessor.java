/*
 * Sends GET requests and decides whether a result can come from the cache before the network is
 * used. The constructors add options to the base setup, either marking the processor as a conflict
 * resolver or setting a mode.
 */
package oracle.cloud.mobile.sync.internal.processor;

import java.io.IOException;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.handlers.AbstractHandler;
import oracle.cloud.mobile.sync.internal.rest.RestMethodResult;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.utils.Constants;

public class GetProcessor extends AbstractRestProcessor {

	private static String TAG = GetProcessor.class.getSimpleName();

	public GetProcessor(Identity identity, String path, SyncPolicy policy, boolean lazyPersist,
			boolean isConflictResolver) throws IOException {
		// Method code 1 is the value that GetRequestCompressor compares a request's method against
		// when it merges concurrent requests for the same URI.
		super(identity, path, policy, 1, ResourceKind.ResourceKindUnknown, lazyPersist);
		if (isConflictResolver) {
			setConflictResolverProcessor();
		}
	}

	public GetProcessor(Identity identity, String path, SyncPolicy policy, boolean lazyPersist) throws IOException {
		super(identity, path, policy, 1, ResourceKind.ResourceKindUnknown, lazyPersist);
	}

	public GetProcessor(Identity identity, String path, SyncPolicy policy, boolean lazyPersist, int mode)
			throws IOException {
		super(identity, path, policy, 1, ResourceKind.ResourceKindUnknown, lazyPersist);
		setMode(mode);
	}

	@Override
	protected RestMethodResult serviceFromCache() throws Exception {

		// In offline sync mode the cache is skipped entirely.
		if(mode == OFFLINE_SYNC_MODE){
			return null;
		}
		
		AbstractHandler handler = getHandler();

		// When a handler is present, it makes the decision; the fetch policy below applies only
		// when there is no handler.
		if (handler != null)
			return handler.serviceFromCache();

		int policy = getPolicy().getFetchPolicy();

		// Example: FETCH_FROM_SERVICE_IF_ONLINE while the worker reports offline gives a success
		// code with a null resource. The same policy while online returns null.
		if (policy == SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE
				|| (policy == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE
						&& RestWorker.getWorker().getIsOffline())) {
			
			return new RestMethodResult(Constants.REQUEST_SUCCESS_CODE, (SyncResource) null);
		}

		return null;
	}
}
