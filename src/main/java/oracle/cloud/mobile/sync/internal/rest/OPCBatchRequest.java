/*
 * Serializes the OPC batch as {"requests":[...]}, sent to "SyncService/batch" under the base URL.
 * Each sub-request becomes an object with a path relative to the service, its verb, its headers
 * with two of them removed, and its body as a plain string. The serialized body is cached until
 * BatchRequest.addRequest resets it.
 */
package oracle.cloud.mobile.sync.internal.rest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import oracle.cloud.mobile.sync.internal.concrete.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OPCBatchRequest extends BatchRequest {

    public OPCBatchRequest(String url, RestClientCallback callback) {
        super(url, callback);
    }


    @Override
    public URI getRequestUri() throws URISyntaxException {

        String obj = "SyncService/batch";
        String url = mBaseURL;

        // Adds a slash only when needed; base URLs ending in "/app" and in "/app/" both give
        // ".../app/SyncService/batch".
        if(url.endsWith("/")) {
            url += obj;
        }
        else {
            url += "/" + obj;
        }

        return new URI(url);
    }

    @Override
    public InputStream getBody() throws JSONException, IOException, URISyntaxException {

        // The body is built once and reused until a new sub-request resets mBodyStream.
        if (this.mBodyStream == null) {

            JSONObject batchjsonObj = new JSONObject();

            JSONArray jsonArray = new JSONArray();

            for (int i=0; i < this.mRequests.size(); i++) {

                Request req = (Request) this.mRequests.get(i);
                jsonArray.put(getJSONObject(req));

            }
            batchjsonObj.put("requests", jsonArray);

            byte[] bodyBytes = batchjsonObj.toString().getBytes();

            Logger.info("makeBody", "bodyBytes===" + bodyBytes.length);

            // The length is set here so that getBodyLength can report it after triggering a build.
            this.mBodyLength = bodyBytes.length;
            this.mBodyStream = new ByteArrayInputStream(bodyBytes);

        }

        return this.mBodyStream;

    }

    private JSONObject getJSONObject(Request req) throws JSONException, IOException, URISyntaxException {

        JSONObject jsonObject = new JSONObject();        

        JSONObject headerObject = new JSONObject(req.getHeaders());

        // Only the path is kept, without host or query, and a leading "/SyncService" is stripped;
        // e.g. "/SyncService/objects/x" becomes "/objects/x".
        String reqPath = req.getRequestUri().getPath();
        if(reqPath.startsWith("/SyncService"))
            reqPath = reqPath.substring("/SyncService".length());

        jsonObject.put("url",reqPath);

        jsonObject.put("method", RestMethodType.getVerbFromType(req.getMethod()));

        // Removing these keys from the JSON copy leaves the sub-request's own header map
        // unchanged; the batch carries the app id header itself.
        headerObject.remove("Authorization");
        headerObject.remove("X-Sync-AppId");
        jsonObject.put("headers", headerObject);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[16384];
        // Drains the sub-request's body stream. The body is embedded as a plain string, and an
        // empty or missing body becomes "".
        InputStream is = req.getBody();
        int nRead;
        if (is != null) {
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
        }
        buffer.flush();
        // The bytes are decoded with the platform default charset.
        String bodyStr = new String(buffer.toByteArray());
        jsonObject.put("body", bodyStr);

        return jsonObject;

    }

}
