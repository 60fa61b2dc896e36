package oracle.cloud.mobile.sync.internal;

import java.io.OutputStream;

import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.MobileEndpointResult;

/**
 * Every method here has an empty or default body, so a subclass overrides only the outcomes it
 * handles.
 */
public abstract class SynchronizerRequestCallback {

    public void onSuccess(SyncResource syncObject, int statusCode) {

    }

    public void onSuccess(String responseString, int statusCode) {

    }

    public void onSuccess(MobileEndpointResult result, int statusCode) {

    }

    public void onError(SyncError error) {

    }

    public void onFileDownloadProgressUpdate(long bytesReceived, long totalExpectedBytes) {

    }

    // Writes the request body to the given stream; by default the stream is
    // closed without writing anything.
    public void onPopulateBodyStream(OutputStream os) throws Exception {
        // An override replaces this close, so it must close the stream itself.
        os.close();
    }

}
