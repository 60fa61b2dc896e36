/*
 * Callback that gets the loaded offline resources as a list, or an error message.
 */
package oracle.cloud.mobile.sync;

import java.util.List;

import oracle.cloud.mobile.sync.mobileEndpoint.MobileResource;

public interface SyncLocalLoadingCallback {

    void onSuccess(List<MobileResource> offlineResources);

    void onError(String msg);
}
