/*
 * Refreshes pinned resources from the service. execute first replays queued offline changes
 * through OfflineSyncProcessor. It then walks High and then Normal priority pins, fetching each
 * through the synchronizer with a policy built from that resource's eviction and expiration
 * settings. Background runs also unpin ancillary resources first and let device state end a
 * priority's loop early. Each loop stops once the worker reports offline.
 */
package oracle.cloud.mobile.sync.internal.processor;

import java.util.HashMap;
import java.util.List;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.ConnectivityInfo;
import oracle.cloud.mobile.sync.internal.DeviceMonitor;
import oracle.cloud.mobile.sync.internal.Synchronizer;
import oracle.cloud.mobile.sync.internal.SynchronizerRequestCallback;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.mobileEndpoint.PinPriority;

/**
 * <h1>PinningSyncProcessor</h1>
 * This class provides methods to sync pinned resources on the Synchronizer
 * This class is an extension of the AbstractProcessor.
 */
public class PinningSyncProcessor extends AbstractProcessor
{
  private final String TAG = PinningSyncProcessor.class.getSimpleName();
  private Identity identity;

  /**
   * Set by the constructor; it turns on ancillary unpinning and the device-state checks in
   * execute.
   */
  private boolean isBackgroundSync = false;

  private Synchronizer mSynchronizer;

  public PinningSyncProcessor( Identity identity, boolean isBackgroundSync, Synchronizer synchronizer )
  {
    this.identity = identity;
    this.isBackgroundSync = isBackgroundSync;
    this.mSynchronizer = synchronizer;
  }

  public void execute() throws Exception
  {
    // first handle the offline resources
    OfflineSyncProcessor processor =
      new OfflineSyncProcessor( identity, mSynchronizer.getSettings().getBaseURL()  );
    // An exception from the offline replay propagates out of execute and skips the pinned refresh
    // entirely.
    processor.execute();
    int i;

    // synchronize pinned resources, process pinned resources by priority
    if( isBackgroundSync )
    {
      SyncStore syncStore = SyncStoreManager.getManager().getSyncStore();
      // unpin ancillary resources
      syncStore.unpinAnciliaryResources();
    }

    // High is handled before Normal, so when a restricted device ends the Normal loop early, the
    // high priority pins have already been requested.
    PinPriority pinPriorityArray[] = new PinPriority[] { PinPriority.High, PinPriority.Normal };

    for( i = 0; i < pinPriorityArray.length; i++ )
    {
      SyncStore syncStore = SyncStoreManager.getManager().getSyncStore();
      List<SyncResource> pinnedResources = syncStore.loadPinnedResources(  pinPriorityArray[ i ] );
      // Each break leaves only this while loop; the for loop still loads the next priority's pins,
      // and the same checks run again there.
      while( pinnedResources.size() > 0 )
      {
        RestWorker worker = RestWorker.getWorker();
        if( worker.getIsOffline() )
        {
          Logger.info(TAG, "Device is offline, skipping sync of pinned resources." );
          break;
        }

        // check device state
        DeviceMonitor deviceMonitor = DeviceMonitor.getInstance();
        // In background sync, Critical stops every priority's loop, Restricted only the Normal
        // one.
        if( isBackgroundSync )
        {
          if( deviceMonitor.getOperatingState() == ConnectivityInfo.OperatingState.Critical )
          {
            Logger.info(TAG, "Device state is critical, skipping sync of pinned resources" );
            break;
          }
          else if( deviceMonitor.getOperatingState() == ConnectivityInfo.OperatingState.Restricted
                   && pinPriorityArray[ i ] == PinPriority.Normal )
          {
            Logger.info(TAG, "Device state is restricted, skipping normal priority pinned resources." );
            break;
          }
        }

        // Resources are taken from the end of the loaded list, so they are fetched in reverse of
        // the order loadPinnedResources returned, and each removal shrinks the list until the loop
        // ends.
        SyncResource resource = pinnedResources.get( pinnedResources.size() - 1 );
        // take the last resource off the list
        pinnedResources.remove( pinnedResources.size() - 1 );
	      // the request header is empty
	      HashMap headers = new HashMap();
        SyncPolicy policy = new SyncPolicy();
        // The refresh asks the service when online and carries the pinned resource's own eviction,
        // expiration and expire-after settings into the new fetch.
        policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE);
	    	policy.setEvictionPolicy(resource.getEvictionPolicy());
				policy.setExpirationPolicy(resource.getExpirationPolicy());
				policy.setExpireAfter(resource.getExpireAfter());

        mSynchronizer.getResource( resource.getUri(), headers, policy,
          new SynchronizerRequestCallback()
          {
            // The callback only logs the refreshed URI.
            @Override
            public void onSuccess( SyncResource resource, int statusCode )
            {
              Logger.info(TAG, "complete sync pinned resource " + resource.getUri() );
            }
          });
      }

    }
  }
}
