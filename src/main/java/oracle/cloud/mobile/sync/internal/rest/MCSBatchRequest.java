/*
 * Serializes the MCS batch as {"requests":[...]}, sent to "batch" under the base URL. Each entry
 * holds the sub-request's full URI, its verb, its headers and, when it has one, its body parsed as
 * a JSON object. The serialized body is cached in mBodyStream until BatchRequest.addRequest resets
 * it.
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

public final class MCSBatchRequest extends BatchRequest {

    public MCSBatchRequest(String url, RestClientCallback callback) {
        super(url, callback);
    }

    @Override
    public URI getRequestUri() throws URISyntaxException {

        String obj = "batch";
        String url = mBaseURL;

        // Adds a slash only when needed; base URLs ending in "/app" and in "/app/" both give
        // ".../app/batch".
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
        if (mBodyStream == null) {

            byte[] bodyBytes;

            JSONObject batchjsonObj = getJSONObject();
            bodyBytes = batchjsonObj.toString().getBytes();
            
            Logger.info("makeBody", "bodyBytes===" + bodyBytes.length);
            // The length is set here so that getBodyLength can report it after triggering a build.
            mBodyLength = bodyBytes.length;
            this.mBodyStream = new ByteArrayInputStream(bodyBytes);
        }

        return mBodyStream;

    }

    public JSONObject getJSONObject() throws JSONException, IOException, URISyntaxException {
    	JSONArray arr = new JSONArray();
    	
    	String method = "";
    	String url;
    	Request req;

        for (int i=0; i < this.mRequests.size(); i++) {

        	req = (Request) this.mRequests.get(i);

            JSONObject o = new JSONObject();
            
            // Unlike the OPC form, the full absolute URI of the sub-request is embedded.
            url = req.getRequestUri().toString();
            
            o.put("url", url);
            method = RestMethodType.getVerbFromType(req.getMethod());
            o.put("method", method);
            
            o.put("headers", new JSONObject(req.getHeaders()));

            byte[] data = new byte[16384];
            // The stream is read to its end in 16384-byte chunks; a null stream counts as an empty
            // body.
            InputStream is = req.getBody();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            if(is!=null)
            {
	            while ((nRead = is.read(data, 0, data.length)) != -1) {
	              buffer.write(data, 0, nRead);
	            }
            }
            buffer.flush();
            
            // An empty body leaves out the "body" key. A non-empty body must be JSON object text,
            // or the JSONException propagates out of getBody.
            if (buffer.size() != 0) {
            	byte[] bytes = buffer.toByteArray();
                String body = new String(bytes);
                o.put("body", new JSONObject(body));

            }
            arr.put(o);
        }

        JSONObject newJsonObj = new JSONObject();
        
        
        newJsonObj.put("requests", arr);

        return newJsonObj;

    }

}
