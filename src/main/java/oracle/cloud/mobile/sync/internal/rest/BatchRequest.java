/*
 * A batch is itself a Request whose body is built from a list of sub-requests, capped at
 * MAX_BATCH_SIZE. Subclasses produce the URI and the serialized body. Adding a sub-request
 * discards any cached body, so the next getBody serializes the list again.
 */
package oracle.cloud.mobile.sync.internal.rest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.concrete.Logger;

import org.json.JSONException;

public abstract class BatchRequest extends Request {

    protected ArrayList mRequests = new ArrayList();

    public static final int MAX_BATCH_SIZE = 25;

    private boolean requestStarted;

    protected String mBaseURL;

    public BatchRequest(String url, RestClientCallback callback) {
        // Starts with method 0, no URI, an empty header map and an empty body; the subclasses
        // compute the URI and body later. The cache size is read from the synchronizer worker, so
        // a worker must exist when a batch is constructed.
        super(
            0,
            null,
            new HashMap<String, String>(),
            new ByteArrayInputStream(new byte[0]),
            0,
            callback, false, SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getMaxCachedFileSize()
        );

        mBaseURL = url;

    }

    @Override public int getMethod() { 
        // The batch is always sent with method type 2, whatever its sub-requests use.
        return 2;
    }

    public boolean addRequest(Request req) {

        if (this.size() >= MAX_BATCH_SIZE) {
            return false;
        }

        if(!BatchHelper.isBatchable(req)) { //the file target cannot be added
            return false;
        }

        this.mRequests.add(req);

        // Dropping the cached body and length forces getBody to serialize again, now including
        // this sub-request.
        this.mBodyStream = null;
        this.mBodyLength = 0;

        return true;

    }

    public boolean clearBatchRequests(){

        // Once requestStarted is set, clearing is refused and false is returned.
        if(this.requestStarted ){
            if(Logger.isLoaggable(Logger.ERROR)) {
                Logger.error("", "Batch request is already started, you can not clear it, you can cancle the request");
            }
            return false;   
        }
        this.mRequests.clear();  

        return true;
    }

    public int size() {
        return mRequests.size();
    }

    public boolean requestStarted(){
        return this.requestStarted;
    }

    @Override public abstract URI getRequestUri() throws URISyntaxException;

    @Override abstract public InputStream getBody()  throws JSONException, IOException, URISyntaxException;

    public InputStream getBodyStream()  throws JSONException, IOException, URISyntaxException {
        return getBody();
    }

    @Override public int getBodyLength() throws JSONException, IOException, URISyntaxException {

        // A length of zero or less means the body has not been built yet; getBody sets mBodyLength
        // as a side effect.
        if (this.mBodyLength <= 0) {
            getBody();
        }
        return this.mBodyLength;
    }

    @Override public boolean isFileTarget() {
        // The batch itself never targets a file.
        return false;
    }

}
