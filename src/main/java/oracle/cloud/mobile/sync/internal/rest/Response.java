package oracle.cloud.mobile.sync.internal.rest;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.sync.internal.utils.Constants;

/**
 * The Response object contains the result of REST operation (GET, POST, PUT, PATCH, DELETE).
 * The body portion of the response can be represented as a byte array, a saved file or as an InputStream.
 * 
 * For additional information see {@link Request}
 *
 */
public final class Response {
    /**
     * Bodies are always decoded with this charset, whatever charset the response headers declare.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";
    private String uri;
    /**
     * Each constructor fills one body form. File, stream and exception responses get an empty
     * array, so only the byte-array constructor can leave this null, and only when passed null.
     */
    private byte[] mBody;
    private InputStream mBodyStream;
    private int mStatus;
    private Map mHeaders;
    private Exception mException;
    private String mSavedFilePath;
    private String mMobileObjectName;
    private String mMobileObjectType;

    /**
     * Creates a Response object from a REST operation.
     * 
     * @param status
     *        The status of the REST operation (for example : 201, 200, 500, etc.)
     * @param headers
     *        A Map of the REST operation response headers.
     * @param body
     *        The body from the REST response as a byte array.
     * 
     */

    public Response(String uri, int status, Map headers, byte[] body) {
        this.uri = uri;
        mStatus = status;
        mHeaders = headers;
        mBody = body;
        // An empty path, not null, means no file was saved. File-based responses replace it with
        // the real path.
        mSavedFilePath = "";
    }

    /**
     * Creates a Response object from a REST operation.
     * 
     * @param status The status of the REST operation ( 201, 200, 500, etc.)
     * @param headers
     *        A Map of the REST operation response headers.
     * @param filePath
     *        The path name of the file containing the REST response.
     */
    public Response(String uri, int status, Map headers, String filePath) {
        this.uri = uri;
        mStatus = status;
        mHeaders = headers;
        // File responses carry no in-memory body. The empty array makes getResponseData return
        // zero bytes and getResponseString return "" rather than failing on null.
        mBody = new byte[0];
        mSavedFilePath = filePath;
        mException = null;
    }

    /**
     * Creates a Response object from a REST operation.
     * 
     * @param status The status of the REST operation ( 201, 200, 500, etc.)
     * @param headers
     *        A Map of the REST operation response headers.
     * @param body
     *        The body from the REST response as an InputStream object.
     * 
     * @see InputStream
     */
    public Response(String uri, int status, Map headers, InputStream body) {
        this.uri = uri;
        mStatus = status;
        mHeaders = headers;
        mBody = new byte[0];
        mSavedFilePath = "";
        // The stream is handed over open. Whoever gets it from getBodyStream must close it,
        // because RestClient skips closing it in this case.
        mBodyStream = body;
    }

    /**
     * Failed requests get status -1 with empty headers and body. RestClient.isResponseCodeSuccess
     * counts any code below 300 as success, so -1 passes it; check getException before trusting
     * the status.
     */
    public Response(String uri, Exception exception) {
        this.uri = uri;
        mException = exception;
        mStatus = Constants.REQUEST_FAILED;
        mHeaders = new HashMap();
        mBody = new byte[0];
        mSavedFilePath = "";

    }

    /**
     * Gets the {@link java.net.URI} associated with this response.
     * 
     * @return
     *         The {@link java.net.URI} associated with this response.
     * 
     * @see java.net.URI
     */
    public String getRequestUri() {
        return uri;
    }

    /**
     * Sets the {@link java.net.URI} associated with this response.
     * 
     * @param uri
     *        The string representation of a {@link java.net.URI}
     * 
     * @see java.net.URI
     */
    public void setRequestUri(String uri) {
        this.uri = uri;
    }

    /**
     * Gets the associated {@link java.lang.Exception}.
     * 
     * @return The exception associated with the response. This will return null if there is no exception to retrieve.
     * 
     * @see java.lang.Exception
     */
    public Exception getException() {
        return mException;
    }

    /**
     * The status of the REST operation.
     * 
     * @return
     *         The HTTP status code.
     * 
     * @example
     *          <pre>
     * int statusCode = response.getStatus();
     * 
     * if ( 200 == statusCode )
     * {
     *    // Success.
     * }
     * else if ( 201 == statusCode )
     * {
     *    // Created.
     * }
     * else if  ( 404 == statusCode )
     * {
     *    // Not found.
     * }
     * 
     * </pre>
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Gets the Map of response headers.
     * 
     * @return
     *         the Map of response headers.
     */
    public Map getHeaders()
    {
        return mHeaders;
    }

    /**
     * Gets the REST response body as a string.
     * 
     * @return
     *         The REST response body as a String.
     * 
     * @example
     *          <pre>
     * 
     * String jsonResponse = response.getResponseString();
     * 
     * </pre>
     */
    public String getResponseString() throws UnsupportedEncodingException {
        // Throws only if the charset is unsupported. For file, stream and exception responses the
        // result is "".
        return new String(mBody, DEFAULT_ENCODING);
    }

    public byte[] getResponseData() {
        return mBody;
    }

    /**
     * Gets the path and file name of the file containing the REST response.
     * 
     * @return
     *         The path and file name of the REST response.
     * 
     */
    public String getSavedFilePath() {
        return mSavedFilePath;
    }

    /**
     * Gets the body of the response as an InputStream.
     * 
     * @return
     *         The body of the response as an InputStream.
     * 
     * @see java.io.InputStream
     * 
     */
    public InputStream getBodyStream() {
        // This is null unless the stream constructor or setInputStream supplied a stream.
        return mBodyStream;
    }

    public void setResponseHeaders(Map responseHeaders) {
        mHeaders = responseHeaders;
    }

    public void setInputStream(InputStream inputStream) {
        mBodyStream = inputStream;
    }

    public void setFilePath(String filePath) {
        mSavedFilePath = filePath;
    }

    /**
     * Both values stay null until this is called; no constructor sets them.
     */
    public void setEndPointParameters(String mobileObjectName, String mobileObjectType) {
        mMobileObjectName = mobileObjectName;
        mMobileObjectType = mobileObjectType;
    }

    public String getMobileObjectName() {
        return mMobileObjectName;
    }

    public String getMobileObjectType() {
        return mMobileObjectType;
    }

}
