/*
 * Collects sub-requests into one batch request and keeps a callback queue in the same order, then
 * sends the batch through the rest worker. A static factory picks one of two concrete helpers,
 * depending on whether the current synchronizer worker reports MCS mode. Each subclass creates its
 * batch request lazily and supplies that batch's headers. addRequest keeps the batch and
 * mCallbacks aligned by position, so the i-th callback belongs to the i-th sub-request. When the
 * send throws, every queued callback gets the same error response and the queue is emptied.
 */
package oracle.cloud.mobile.sync.internal.rest;

import java.net.URISyntaxException;
import java.util.ArrayList;

import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.Logger;

public abstract class BatchHelper {

    /**
     * The class name without its package prefix, e.g.
     * "oracle.cloud.mobile.sync.internal.rest.BatchHelper" becomes "BatchHelper".
     */
    private final String TAG = BatchHelper.class.getName().substring(BatchHelper.class.getPackage().getName().length() + 1);
    private int mReqId = 100;
    /**
     * Callbacks in the same order as the batch's sub-requests; subclasses consume them from the
     * front as entries of the combined response arrive.
     */
    public ArrayList mCallbacks = new ArrayList();

    protected Identity mIdentity;
    
    public static BatchHelper createBatchHelper(Identity identity){
    	// When no synchronizer worker exists yet, the OPC helper is chosen.
    	if(SynchronizerWorkerManager.getManager().getSynchronizerWorker() != null
    			&& SynchronizerWorkerManager.getManager().getSynchronizerWorker().isMCSMode()){
    		return new MCSBatchHelper(identity);
    	}else{
    		return new OPCBatchHelper(identity);
    	}
    }

    public BatchHelper(Identity identity) {

        this.mIdentity = identity;

    }

    abstract protected BatchRequest getBatchRequest();

    public boolean addRequest(Request req, RestClientCallback callback) {

        // The callback is queued only when the batch accepted the request, so a request that is
        // rejected (batch full or file target) cannot shift the pairing.
        if (getBatchRequest().addRequest(req)) {
            this.mCallbacks.add(callback);
            return true;
        } else {
            return false;
        }

    }

    public boolean isBatchFull() {

        // Becomes true at MAX_BATCH_SIZE sub-requests; from then on addRequest returns false.
        return (getBatchRequest().size() >= BatchRequest.MAX_BATCH_SIZE);

    }

    public static boolean isBatchable(Request req) {
        // A request whose result is stored in a file is never batched and has to be sent on its
        // own.
        if(req.isFileTarget())
            return false;
        return true;
    }

    abstract protected void prepareBatchRequestHeaders();

    public void sendBatchRequest() throws URISyntaxException {

        if(Logger.isLoaggable(Logger.INFO)) {
            Logger.info(TAG, "batch_send===" + getBatchRequest().size());
        }

        // Headers must be on the batch request before it is handed to the worker.
        prepareBatchRequestHeaders();

        BatchRequest req = getBatchRequest();

        try {

            RestWorker.getWorker().execute(req);

        } catch (Exception e) {

            if(Logger.isLoaggable(Logger.ERROR)) {
                Logger.error("BatchHelper_sendBatchRequest", "Exception===" + e);
            }

            // A failed execute delivers one error response, built from the batch URI, to every
            // queued callback.
            fireCallbacks(req.getRequestUri().toString(), e);

        }

    }

    protected void fireCallbacks(String uri, Exception e) {

        Response res = new Response(uri, e);

        fireCallbacks(res);

    }

    protected void fireCallbacks(Response res) {

        // An exception from one callback is logged and does not stop the remaining ones.
        for(int i=0; i < mCallbacks.size(); i++) {

            RestClientCallback callback = (RestClientCallback) mCallbacks.get(i);
            try {
                if(callback != null) {
                    callback.onComplete(res);
                }
            }
            catch(Exception ex) {
                if(Logger.isLoaggable(Logger.ERROR)) {
                    Logger.error(TAG, "Exception happens in RestClientCallback.onComplete : ", ex);
                }
            }
        }

        // Emptying the queue afterwards readies the helper for a new set of callbacks; the
        // sub-requests held by the batch request are not cleared here.
        mCallbacks.clear();

    }

}
