/*
 * Handles the batch for MCS mode, whose combined response is a JSON object with a "responses"
 * array. On HTTP 200 it walks that array in order. Each element is paired with the callback at the
 * head of mCallbacks, which receives the element's status and headers first and then a Response
 * built from its body. Non-200 statuses, parse errors and leftover callbacks all go through
 * fireCallbacks, so the queue is empty when onReceiveResponse returns. This mode adds no batch
 * headers.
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

public final class MCSBatchHelper extends BatchHelper {

    private final String TAG = MCSBatchHelper.class.getName().substring(MCSBatchHelper.class.getPackage().getName().length() + 1);

    public MCSBatchHelper(Identity identity) {
        super(identity);
    }

    /**
     * Created on first use by getBatchRequest and then reused for the life of the helper.
     */
    private MCSBatchRequest mBatchRequest = null;

    @Override
    protected BatchRequest getBatchRequest() {
        if (mBatchRequest == null) {

            // The batch's own callback sends the combined response back into onReceiveResponse;
            // the batch URL is built from the identity's base URL.
            mBatchRequest = new MCSBatchRequest(this.mIdentity.getBaseURL(), new RestClientCallback() {

                @Override
                public void onComplete(Response response) {

                    MCSBatchHelper.this.onReceiveResponse(response);
                }
            });
        }

        return mBatchRequest;
    }

    @Override
    protected void prepareBatchRequestHeaders() {
    }

    public void onReceiveResponse(Response response) {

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

                    // The head is removed only after its callback has run, so the next array
                    // element goes to the next queued callback; with three callbacks and three
                    // entries the queue shrinks 3, 2, 1, 0.
                    this.mCallbacks.remove(0);

                }

            } else {
                fireCallbacks(response);
                // fireCallbacks has already emptied the queue, so the mismatch check below would
                // find nothing.
                return;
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
            // 5 queued and 3 entries leave 2, which both get this error with "2" in its message.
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
                // Values are stored as the JSON library returns them, so they may be numbers or
                // nested objects and not only strings.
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


            // The "body" value is turned back into text, so an object body arrives as its JSON
            // string; with no body the response gets an empty byte array. The headers are left
            // empty here because they reach the callback through onHeadersDownloaded.
            if (jsonObj.has("body"))
                res = new Response(requestUri, jsonObj.getInt("status"), new HashMap(), jsonObj.get("body").toString().getBytes());
            else
                res = new Response(requestUri, jsonObj.getInt("status"), new HashMap(), new byte[0]);

        } catch (JSONException ex) {

            if(Logger.isLoaggable(Logger.ERROR)) {
                Logger.error("BatchHelper","Exception processing json = " + ex);
            }

            // A missing or non-integer status turns only this entry into an error response; the
            // loop goes on with the next one.
            res = new Response(requestUri, ex);
        }

        return res;
    }



}
