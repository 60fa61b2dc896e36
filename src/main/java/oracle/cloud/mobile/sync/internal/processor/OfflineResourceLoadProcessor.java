/*
 * Loads the store's offline resources, converts each one to a MobileResource and hands the whole
 * list to the callback in a single onSuccess call.
 */
package oracle.cloud.mobile.sync.internal.processor;

import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.sync.SyncLocalLoadingCallback;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;

public class OfflineResourceLoadProcessor extends AbstractProcessor {

	private SyncLocalLoadingCallback mCallback;

	public OfflineResourceLoadProcessor(SyncLocalLoadingCallback cbk) {
		mCallback = cbk;
	}

	@Override
	public void execute() {
		SyncStore syncStore;
		try {
			syncStore = SyncStoreManager.getManager().getSyncStore();
			List<SyncResource> offlineResources = syncStore.loadOfflineResources();

			
			List<MobileResource> mobileResources = new ArrayList<MobileResource>();
			MobileResource mobileResource;
			
			// One failed conversion stops the whole load: the catch reports onError and no partial
			// list is delivered. An empty store gives onSuccess with an empty list.
			for (SyncResource syncResource : offlineResources) {

				// create a MobileResource from the resource
				mobileResource = createMobileResource(syncResource);
				
				// add the converted mobileResource to the list 
				mobileResources.add(mobileResource);
			}

			// invoke the call back that passes the resource list
			if (mCallback != null) {
				mCallback.onSuccess(mobileResources);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// With a null callback, failures are only printed.
			if (mCallback != null) {
				mCallback.onError(e.getMessage());
			}
		}
	}


}
