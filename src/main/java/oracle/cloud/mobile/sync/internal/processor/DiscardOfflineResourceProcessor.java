package oracle.cloud.mobile.sync.internal.processor;

import java.util.List;

import oracle.cloud.mobile.sync.SyncDiscardOfflineResourceCallback;
import oracle.cloud.mobile.sync.internal.store.OfflineState;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;

/**
 * Throws away every pending offline change held in the sync store.
 */
public class DiscardOfflineResourceProcessor extends AbstractProcessor {
	private SyncDiscardOfflineResourceCallback callback;

	public DiscardOfflineResourceProcessor(SyncDiscardOfflineResourceCallback cbk) {
		callback = cbk;
	}

	@Override
	public void execute() {
		SyncStore syncStore;
		try {
			syncStore = SyncStoreManager.getManager().getSyncStore();
			// evict offline created resources and persistance states
			syncStore.evictAllOfflineCreatedResources();

			// go through the list of offline resources and set their offline
			// persistence state to null and the offline state to no offlie
			// update
			List<SyncResource> offlineResources = syncStore.loadOfflineResources();
			for (SyncResource resource : offlineResources) {

				// With no persisted state there is nothing to revert to, so the entry is deleted
				// instead of reset.
				if (resource.getPersistenceState() == null)
					syncStore.deleteResource(resource.getUri());
				else {
					resource.setOfflineState(OfflineState.NoOfflineUpdates);
					resource.setOfflinePersistenceState(null);
					syncStore.saveResource(resource);
				}
			}
		} catch (Exception e) {
			// Errors only reach the callback, and nothing reports success. A failure mid-loop
			// leaves the earlier resources already reverted.
			if (callback != null)
				callback.onError(e.getMessage());
		}
	}
}
