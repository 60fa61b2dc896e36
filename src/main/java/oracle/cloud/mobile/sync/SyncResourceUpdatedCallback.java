/*
 * Callback told the URI and the new resource when a resource is updated.
 */
package oracle.cloud.mobile.sync;

import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;

public interface SyncResourceUpdatedCallback {

    void onResourceUpdated(String uri, MobileResource changedResource);
}
