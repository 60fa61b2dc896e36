/*
 * Removes cached resources from the sync store in one of three ways: a given resource, a resource
 * looked up by URI, or, with the no-argument constructor, every expired resource as of now. A
 * single eviction must first pass the store's canEvictResource check. It then deletes an item, a
 * collection, or a file record together with its file on disk.
 */
package oracle.cloud.mobile.sync.internal.processor;

import java.io.File;
import java.util.Date;

import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.handlers.FilePersistenceState;
import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;

public final class EvictionProcessor extends AbstractProcessor {

	private static String TAG = EvictionProcessor.class.getName()
			.substring(EvictionProcessor.class.getPackage().getName().length() + 1);
	private SyncResource resource = null;
	private String uri = null;
	/**
	 * Only the no-argument constructor sets this flag. When set, execute takes the evict-all path
	 * before resource or uri are looked at.
	 */
	private boolean evictAll = false;

	public EvictionProcessor(SyncResource resource) {
		this.resource = resource;
	}

	public EvictionProcessor(String uri) {
		Logger.debug(TAG, "===EvictionProcessor init");
		this.uri = uri;
	}

	public EvictionProcessor() {
		evictAll = true;
	}

	public void execute() throws Exception {

		Logger.debug(TAG, "===EvictionProcessor execute");

		SyncStore syncStore = SyncStoreManager.getManager().getSyncStore();

		// handle evictAll
		if (evictAll) {

			Logger.debug(TAG, "Evicting all expired resources");

			// The current time is the cutoff handed to the store, and the single-resource path is
			// not taken.
			syncStore.evictResourcesAtStartup(new Date());
			return;
		}

		if (resource == null && uri != null) {

			Logger.debug(TAG, "===EvictionProcessor uri");
			// The loaded resource is kept in the field, so a later execute reuses it without
			// another lookup.
			resource = syncStore.loadResource(uri);
		}

		// A uri that is not cached leaves resource null: there is nothing to evict.
		if (resource == null || !syncStore.canEvictResource(resource.getUri())) {
			Logger.debug(TAG, "===unable to evict, the resource doesn't exist, or it's pinned, or it has offline updates");
			return;
		}

		if (resource.getResourceType() == ResourceType.ITEM) {

			Logger.debug(TAG, "===EvictionProcessor OBJ kind");

			Logger.debug(TAG, "Evicting ResourceObject with URI" + resource.getUri());
			syncStore.deleteResource(resource.getUri());

		} else if (resource.getResourceType() == ResourceType.COLLECTION) {

			Logger.debug(TAG, "===EvictionProcessor COLL kind");

			Logger.debug(TAG, "Evicting ResourceCollection with URI" + resource.getUri());
			syncStore.deleteCollection(resource.getUri());

		} else {

			// Any type other than ITEM or COLLECTION is treated as a file, so its persistence
			// state must be a FilePersistenceState.
			Logger.debug(TAG, "===EvictionProcessor FILE resource");

			Logger.debug(TAG, "Evicting ResourceFile with URI" + resource.getUri());

			FilePersistenceState persistenceState = (FilePersistenceState) resource.getPersistenceState();
			// The path is read before deleteResource removes the record that holds it.
			String filePath = persistenceState.getFilePath();

			syncStore.deleteResource(resource.getUri());

			// delete from the file system
			if (filePath != null && !filePath.isEmpty()) {
				File realFile = new File(filePath);
				// A failed file delete is only logged, because the store record is already gone at
				// this point.
				if (realFile.delete()) {
					Logger.debug(TAG, realFile.getName() + " is deleted!");
				} else {
					Logger.error(TAG, realFile.getName() + " couldn't be deleted!");
				}
			}
		}
	}
}
