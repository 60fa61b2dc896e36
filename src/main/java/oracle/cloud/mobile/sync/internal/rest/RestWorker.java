package oracle.cloud.mobile.sync.internal.rest;

import oracle.cloud.mobile.sync.SyncNetworkStatus;
import oracle.cloud.mobile.sync.internal.Scheduler;
import oracle.cloud.mobile.sync.internal.SyncException;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;

/**
 * The RestWorker handles the execution of a {@link Request} operation. Requests are
 * scheduled on a background scheduler and executed by the {@link RestClient}. The
 * {@link RestWorker} should not be used directly.
 *
 * @see RestClient
 * @see Request
 */
public class RestWorker {
    private final String TAG = RestWorker.class.getName().substring(RestWorker.class.getPackage().getName().length()+1);
    /**
     * This is created lazily under the class lock, so every caller shares one instance and one
     * scheduler.
     */
    private static RestWorker mRestWorker;
    /**
     * This is a manual override. A device that is really offline always takes precedence over it.
     */
    private boolean isOffline = false;
    private Scheduler scheduler;
    
    public static synchronized RestWorker getWorker() {
        if (mRestWorker == null) {
            mRestWorker = new RestWorker();
        }
        return mRestWorker;
    }

    public boolean getIsOffline() {
        if (Platform.getInstance().isDeviceOffline()) {
            return true;
        }
        else {
            return isOffline;
        }
    }
    
    public void setIsOffline(boolean offline) {
        isOffline = offline;
    }

    public SyncNetworkStatus getNetworkStatus() {
        if (Platform.getInstance().isDeviceOffline()) {
            return SyncNetworkStatus.SyncOffline;
        }
        else if(isOffline){
            // Only the manual flag is set, so this state is distinct from a real device outage.
            return SyncNetworkStatus.SyncOfflineTest;
        }
        else {
            return SyncNetworkStatus.SyncOnline;
        }
    }
    
    public void stop(boolean purgeQueue) {
        if (scheduler != null) {
            scheduler.stop(purgeQueue);
            scheduler = null;
        }
        scheduler = null;
    }
    /**
     * RestWorker is a singleton for getting GET, PUT, POST, PATCH, and DELETE
     * operations from the RestClient
     */
    private RestWorker() {
        // At most two requests run at the same time.
        int maxTaskCount = 2;
        scheduler = new Scheduler("REST Thread", maxTaskCount);
    }

    /**
     * Schedules a runnable that executes the request on the {@link RestClient}.
     * 
     * The result will either be passed to the callback with a successful
     * response or an error if the REST call fails
     */
    public void execute( final Request request) throws Exception {

        // Offline requests never reach the scheduler. The callback gets an exception response
        // synchronously, and nothing is sent.
        if (getIsOffline()) {
            RestClientCallback callback = request.getCallback();
            Response response = new Response(request.getRequestUri().toString(), new SyncException("Network is offline!"));
            if (callback != null) {
                callback.onComplete(response);
            }
            return;
        }

        synchronized (this) {
            // stop ended the scheduler's threads; a new scheduler lets requests run again.
            if (scheduler == null) {
                scheduler = new Scheduler("REST Thread", 2);
            }
        }
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // A new client per request keeps RestClient's per-instance stream flag from
                // carrying over between requests.
                RestClient client = new RestClient();
                Response resp = client.execute(request);

                RestClientCallback callback = request.getCallback();
                if (callback != null) {
                    try {
                        callback.onComplete(resp);
                    } catch (Exception ex) {
                    	// The exception is logged only at this level, and swallowed either way so
                    	// the scheduler thread keeps running.
                    	if (Logger.isLoaggable(Logger.ERROR)) {
                            Logger.error(TAG, "Exception invoking RestClientCallback", ex);
                    	}
                    }
                }
            }
        });

    }


}
