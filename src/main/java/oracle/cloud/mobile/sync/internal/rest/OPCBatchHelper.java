/*
 * Handles the batch for OPC mode. Before sending, it puts credentials, tenant, app id and JSON
 * content headers on the batch. On HTTP 200 it walks the "responses" array in order, pairing each
 * element with the callback at the head of mCallbacks: status and headers go to
 * onHeadersDownloaded and then a Response goes to onComplete. The response body depends on the
 * entry's resource type header. Non-200 statuses, parse errors and leftover callbacks all go
 * through fireCallbacks, so the queue ends empty.
 */
package oracle.cloud.mobile.sync.internal.rest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.cloud.mobile.sync.internal.SyncException;
import oracle.cloud.mobile.sync.internal.auth.Identity;
import oracle.cloud.mobile.sync.internal.concrete.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for batch request processing.
 */
public final class OPCBatchHelper extends BatchHelper {

    private final String TAG = OPCBatchHelper.class.getName().substring(OPCBatchHelper.class.getPackage().getName().length() + 1);

    public OPCBatchHelper(Identity identity) {
        super(identity);
    }

    /**
     * Created on first use by getBatchRequest and then reused for the life of the helper.
     */
    private OPCBatchRequest mBatchRequest = null;

    @Override
    protected BatchRequest getBatchRequest() {
        if (mBatchRequest == null) {

            // The batch's own callback sends the combined response back into onReceiveResponse;
            // the batch URL is built from the identity's base URL.
            mBatchRequest = new OPCBatchRequest(this.mIdentity.getBaseURL(), new RestClientCallback() {

                @Override
                public void onComplete(Response response) {

                    OPCBatchHelper.this.onReceiveResponse(response);
                }
            });
        }

        return mBatchRequest;
    }

    @Override
    protected void prepareBatchRequestHeaders() {

        // Request.setAuthHeader writes a Basic credential, and only when both user name and
        // password are non-empty.
        getBatchRequest().setAuthHeader(this.mIdentity.getUserName(), this.mIdentity.getPassword());

        // addHeader puts the value into a map, so calling this method again overwrites the values
        // and does not duplicate them.
        getBatchRequest().addHeader("X-ID-TENANT-NAME", this.mIdentity.getTenantName());

        getBatchRequest().addHeader("X-Sync-AppId", this.mIdentity.getAppId());

        getBatchRequest().addHeader("Accept", "application/json");

        getBatchRequest().addHeader("Content-Type", "application/json");
    }

    private void onReceiveResponse(Response response) {

        if(Logger.isLoaggable(Logger.INFO)) {
            Logger.info("BatchHelper_onReceiveResponse", "===begin");
        }

        try  {

            if(Logger.isLoaggable(Logger.DEBUG)) {
                Logger.debug("BatchHelper_onReceiveResponse", "status===" + response.getStatus());
            }
            if (response.getStatus() == HttpURLConnection.HTTP_OK) {

                // The body must be a JSON object with a "responses" array; otherwise the
                // JSONException path sends the error to every queued callback.
                JSONObject jsonObj = new JSONObject(response.getResponseString());

                JSONArray arr = jsonObj.getJSONArray("responses");

                Logger.info("BatchHelper_onReceiveResponse", "Arr-len===" + arr.length());

                for(int i = 0; i < arr.length(); i++) {

                    JSONObject obj = arr.getJSONObject(i);

                    // Each per-entry response carries the batch URI, not the sub-request's own
                    // URI.
                    Response res = getResponse(response.getRequestUri().toString(), obj);

                    RestClientCallback callback = (RestClientCallback) this.mCallbacks.get(0); // remove the 1st one every time, to prevent concurrent modification

                    try {
                        if(callback != null) {
                            callback.onHeadersDownloaded(getStatusCode(obj), getHeaders(obj));
                            callback.onComplete(res);
                        }
                    }
                    catch(Exception ex) {
                        if(Logger.isLoaggable(Logger.ERROR)) {
                            Logger.error(TAG, "Exception happens in RestClientCallback.onComplete : ", ex);
                        }
                    }

                    // The head is removed only after its callback has run, which keeps the pairing
                    // by position for the next element.
                    this.mCallbacks.remove(0);

                }

            } else {
                // fireCallbacks empties the queue, so the mismatch check below then does nothing.
                fireCallbacks(response);
            }

        } catch (UnsupportedEncodingException e) {
            if(Logger.isLoaggable(Logger.ERROR)) {
                Logger.error("BatchHelper_onReceiveResponse", "Exception===" + e); 
            }
            fireCallbacks(response.getRequestUri(), e);
        } catch (JSONException e) {
            if(Logger.isLoaggable(Logger.ERROR)) {
                Logger.error("BatchHelper_onReceiveResponse", "Exception===" + e);
            }

            fireCallbacks(response.getRequestUri(), e);
        } catch (Exception e) {
            if(Logger.isLoaggable(Logger.ERROR)) {
                Logger.error("BatchHelper_onReceiveResponse", "Exception===" + e); 
            }
            fireCallbacks(response.getRequestUri(), e);
        } 

        if (this.mCallbacks.size() > 0) { //mismatch callback counts, send error to remaining ones

            // Reached when the server returned fewer entries than there are queued callbacks; e.g.
            // 4 queued and 1 entry leave 3, which get this error.
            Exception ex = new SyncException("[SYNC]batch callbacks mismatch exception:" + this.mCallbacks.size());

            if(Logger.isLoaggable(Logger.DEBUG)) {
                Logger.debug("BatchHelper_onReceiveResponse", "fire_mismatch===" + this.mCallbacks.size());
            }

            fireCallbacks(response.getRequestUri().toString(), ex);

        } 

    }

    private int getStatusCode(JSONObject jsonObj) {

        int sc;

        try {

            sc = jsonObj.getInt("status");

        } catch (JSONException ex) {

            if(Logger.isLoaggable(Logger.ERROR)) {
                Logger.error("BatchHelper","Exception processing json headers' status code: " + ex);
            }

            // -1 stands for a "status" that is missing or not an integer.
            sc = -1;
        }

        return sc;
    }

    private Map getHeaders(JSONObject jsonObj) {

        Map headers;

        try {

            // A missing "headers" key ends in the catch below, and the callback then gets an empty
            // map.
            JSONObject headersJsonObj = (JSONObject) jsonObj.get("headers");

            headers = new HashMap();

            Iterator iterator = headersJsonObj.keys();
            String currentKey = null;
            while(iterator.hasNext()){

                currentKey = (String)iterator.next();
                // Values are stored as the JSON library returns them, so they are not always
                // strings.
                headers.put(currentKey, headersJsonObj.get(currentKey));

            }

        } catch (JSONException ex) {

            if(Logger.isLoaggable(Logger.ERROR)) {
                Logger.error("BatchHelper","Exception processing json headers: " + ex);
            }

            headers = new HashMap();
        }

        return headers;

    }

    private Response getResponse(String requestUri, JSONObject jsonObj) {

        Response res;

        try {

            // Every entry needs a "headers" object holding an X-OPCSS-ResourceType string, and an
            // integer "status"; if either is missing, this entry becomes an error response.
            JSONObject headers = (JSONObject) jsonObj.get("headers");
            int status = jsonObj.getInt("status");

            Logger.debug(TAG, "TYPE===" + headers.getString("X-OPCSS-ResourceType"));
            // For "collection" only the "body" value is passed on. For any other type the whole
            // entry, including status and headers, becomes the response text; e.g.
            // {"status":200,"headers":{...},"body":{...}} is passed as that entire object.
            if(headers.getString("X-OPCSS-ResourceType").equals("collection")) {
                res = new Response(requestUri, status, new HashMap(), jsonObj.get("body").toString().getBytes());
            } else {
                res = new Response(requestUri, status, new HashMap(), jsonObj.toString().getBytes());
            }

        } catch (JSONException ex) {

            if(Logger.isLoaggable(Logger.ERROR)) {
                Logger.error("BatchHelper","Exception processing json = " + ex);
            }

            res = new Response(requestUri, ex);
        }

        return res;

    }

}
