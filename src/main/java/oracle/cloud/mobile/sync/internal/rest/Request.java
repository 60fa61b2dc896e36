/*
 * Holds what is needed to send one REST call: a method code, the URI, headers, a body stream with
 * its length, a callback, and cache settings. It also carries an optional file storage path and a
 * mobile object name and type. Batch requests subclass it and override the URI, body and length
 * getters so that these are computed on demand. A non-empty file storage path marks the request as
 * a file target, which keeps it out of batches.
 */
package oracle.cloud.mobile.sync.internal.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.sync.internal.concrete.Platform;

import org.json.JSONException;

public class Request {

	private URI mRequestUri;
    private int mMethod;
    private Map<String, String> mHeaders;
    private RestClientCallback mCallback;
    private boolean mNoCache;
    private long mMaxFileSizeToCache;
    /**
     * Protected so that batch subclasses can reset the body and length and cache them after
     * building.
     */
    protected int mBodyLength;
    protected InputStream mBodyStream;
    private String mMobileObjectName;
    private String mMobileObjectType;
    private String mFileStoragePath;

    
    public Request(int method, URI uri, Map<String, String> headers, InputStream body, int bodyLength, RestClientCallback callback, boolean noCache, long maxFileSizeToCache) {
    	
        this.mMethod = method;
        this.mRequestUri= uri;
        // A null map is replaced by a new one, so addHeader and setAuthHeader always have a map to
        // write into.
        this.mHeaders = headers == null ? new HashMap() : headers;
        
        this.mBodyLength = bodyLength;
        // The stream is stored as given and is not read here; whoever reads it first consumes it.
        this.mBodyStream = body;
        this.mCallback = callback;
        this.mNoCache = noCache;
        this.mMaxFileSizeToCache = maxFileSizeToCache;
    }
    
    public void setFileStoragePath(String fileStoragePath){
    	mFileStoragePath = fileStoragePath;
    }

    
    public int getMethod() {
        return this.mMethod;
    }

    public URI getRequestUri() throws URISyntaxException {
        return mRequestUri;
    }

    public Map<String, String> getHeaders() { 
        return mHeaders;
    }

    public int getBodyLength() throws JSONException, IOException, URISyntaxException {

        return this.mBodyLength;
    }

    public InputStream getBody()  throws JSONException, IOException, URISyntaxException {
        return this.mBodyStream;
    }
    
    public void setBodyStream(InputStream stream) {
        mBodyStream = stream;
    }
    
    public boolean isFileTarget() {
    	// A null or empty path means the result is not written to a file.
    	if(mFileStoragePath!=null && mFileStoragePath.length()>0){
    		return true;
    	}
        return false;
    }

    public boolean getNoCache() {
        return mNoCache;
    }


    public void setNoCacheToTrue() {

        // The flag can only be turned on; no method turns it back off.
        if (!this.mNoCache) {
            this.mNoCache = true;
        }
    }

    
    public long getMaxFileSizeToCache() {
        return this.mMaxFileSizeToCache;
    }

    
    public String getFileStoragePath(){
    	return mFileStoragePath;
    }
    
    public RestClientCallback getCallback() {
        return mCallback;
    }

    public void addHeader(String k, String v) {
        // Replaces any value already stored under the same key.
        this.mHeaders.put(k, v);
    }
    
    public void setAuthHeader(String username, String password) {
        setAuthHeader(this.mHeaders, username, password);
    }
    
    public void setEndPointParameters(String mobileObjName, String mobileObjType){
    	mMobileObjectName = mobileObjName;
    	mMobileObjectType = mobileObjType;
    }
    
    public String getMobileObjectName(){
    	return mMobileObjectName;
    }
    
    public String getMobileObjectType(){
    	return mMobileObjectType;
    }
    
    
    public static void setAuthHeader(Map<String, String> headers, String username, String password) {

        // If either credential is null or empty, nothing is written and any existing value stays.
        if (username != null && username.length() != 0 && password != null && password.length() != 0) {

            // The value is "Basic " followed by the Base64 form of "user:password", encoded from
            // the string's default-charset bytes.
            String authString =  username + ":" + password;
            String authStringBase64 = Platform.getInstance().base64EncodeToString(authString.getBytes());

            String authValue = "Basic " + authStringBase64;
            // Stored under X-Sync-Authorization, not the standard Authorization header.
            headers.put("X-Sync-Authorization", authValue);

        }

    }

}
