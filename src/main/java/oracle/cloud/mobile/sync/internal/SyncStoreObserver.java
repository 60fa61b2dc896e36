/*
 * Declares a distinct type that inherits all behaviour from ResourceObserver unchanged.
 */
package oracle.cloud.mobile.sync.internal;

import oracle.cloud.mobile.sync.maf.ResourceObserver;

public class SyncStoreObserver extends ResourceObserver {

}
