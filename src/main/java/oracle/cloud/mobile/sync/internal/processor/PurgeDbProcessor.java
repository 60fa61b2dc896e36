package oracle.cloud.mobile.sync.internal.processor;

import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.store.SyncStore;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;

/**
 * <h1>PurgeDbProcessor</h1>
 * This class purges the Synchronizer cache database.
 * This class is an extension of the AbstractProcessor.
 */
public final class PurgeDbProcessor extends AbstractProcessor
{
  /**
   * Strips the package and its dot, leaving "PurgeDbProcessor".
   */
  private static String TAG = PurgeDbProcessor.class.getName().substring( PurgeDbProcessor.class.getPackage().getName().length() + 1 );

  /**
   * Clears the whole cache database, with no check of the connection or device state first.
   */
  @Override
  public void execute() throws Exception
  {

	  Logger.info( TAG, "Purging SyncCache database" );
	  SyncStore syncStore = SyncStoreManager.getManager().getSyncStore();
	  syncStore.purge();
  }
}
