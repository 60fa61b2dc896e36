/*
 * Adapts one OkHttp exchange to the HttpConnection interface, with the method and URL fixed at
 * construction. _getRequest lazily builds the request that each header call copies forward, and
 * getResponse replaces its body with the bytes from the output buffer, runs the call synchronously
 * and keeps the Response for every later read. Calls must therefore come in order: headers and
 * body writes first, then any response accessor, then close. Interface members the adapter does
 * not support throw RuntimeException.
 */
package oracle.cloud.mobile.sync.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import oracle.cloud.mobile.authorization.BasicAuthConfig;
import oracle.cloud.mobile.logger.Logger;

/**
 * HttpConnection over OkHttp. The request is built once and cached. Header calls rebuild it. The
 * call runs once, on first access to response data. POST, PUT and PATCH bodies are buffered in
 * memory and attached only at that point.
 */
public class HttpConnectionImpl implements HttpConnection
{
    /**
     * Log tag passed to every Logger call in this class.
     */
    private final static String TAG = "HttpConnection";

    /**
     * Each instance builds its own client with a 120-second connect timeout and a 180-second read
     * timeout; getResponse runs the request on it.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(120000, TimeUnit.MILLISECONDS)
            .readTimeout(180000, TimeUnit.MILLISECONDS)
            .build();
    /**
     * Body media type used when the request has no Content-Type header or an empty one.
     */
    public static final MediaType JSON = MediaType.parse("application/json");
    /**
     * Method names are matched with equals, so case matters: "post" is rejected while "POST" maps
     * to HttpMethod_.POST.
     */
    private static final String GET = "GET";
    private static final String POST = "POST";
    private static final String DELETE = "DELETE";
    private static final String PUT = "PUT";
    private static final String HEAD = "HEAD";
    private static final String PATCH = "PATCH";

    /**
     * Stays null when a constructor rejects the method name or the URL string, since those
     * constructors log and return normally.
     */
    private URL url;
    /**
     * decodeHttpMethod maps only these six names. Any other name is rejected.
     */
    private enum HttpMethod_ { GET, POST, DELETE, PUT, HEAD, PATCH };
    /**
     * Starts as GET, so a constructor that rejects the method name leaves it at GET.
     */
    private HttpMethod_ method = HttpMethod_.GET;
    /**
     * Cached by _getRequest and replaced by every header change, since OkHttp requests are
     * immutable and each change builds a new one.
     */
    private Request request = null;
    /**
     * Set by getResponse and returned for all later reads.
     */
    private Response response = null;
    /**
     * Marks that the call has been attempted; getResponse checks it before doing any work.
     */
    private boolean executed = false;
    /**
     * Either the response body stream or an empty stream; kept so close can release it.
     */
    private InputStream inputStream = null;
    /**
     * In-memory request body buffer, created on first use for POST, PUT and PATCH; getResponse
     * reads its bytes.
     */
    private OutputStream outputStream = null;

    /**
     * The URL is assigned only after the method name is accepted, so an unknown name leaves method
     * at GET and url null.
     */
    public HttpConnectionImpl(String methodName, URL url)
    {
        try {
            method = decodeHttpMethod(methodName);
            this.url = url;
        }
        catch (UnsupportedHttpMethodException u) {
            Logger.error(TAG, "Unsupported HTTP method: " + methodName);
        }
    }
    /**
     * Unknown method names and unparsable URLs are logged, not thrown; for example ("GET", "not a
     * url") yields a GET connection whose url is null.
     */
    public HttpConnectionImpl(String methodName, String url)
    {
        try {
            method = decodeHttpMethod(methodName);
            this.url = new URL(url);
        }
        catch (UnsupportedHttpMethodException u) {
            Logger.error(TAG, "Unsupported HTTP method: " + methodName);
        } catch (MalformedURLException m)
        {
            Logger.error(TAG, "MalformedURLException: " + url);            
        }
    }
    /**
     * GET-only constructor; a URL that cannot be parsed is logged and leaves url null.
     */
    public HttpConnectionImpl(String url)
    {
        try {
        method =  HttpMethod_.GET;
        this.url = new URL(url);
          }
          catch (MalformedURLException m)
          {
              Logger.error(TAG, "MalformedURLException: " + url);            
          }
    }
    /**
     * Builds the request from method and url on first use and caches it, so headers added later by
     * setRequestProperty build on the same request.
     */
    private Request _getRequest()
    {
        if (request != null)
            return request;

        switch (method) {
            case GET:
                request = new Request.Builder()
                        .url(url)
                        .build();
                break;
            case POST:
                // OkHttp requires a body for POST, PUT and PATCH, so an empty one is set here;
                // getResponse swaps in the buffered bytes before sending.
                request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(null, new byte[0]))
                        .build();
                break;
            case DELETE:
                request = new Request.Builder()
                        .url(url)
                        .delete()
                        .build();
                break;
            case PUT:
                request = new Request.Builder()
                        .url(url)
                        .put(RequestBody.create(null, new byte[0]))
                        .build();
                break;
            case HEAD:
                request = new Request.Builder()
                        .url(url)
                        .head()
                        .build();
                break;
            case PATCH:
                request = new Request.Builder()
                        .url(url)
                        .patch(RequestBody.create(null, new byte[0]))
                        .build();
                break;
            default:
                throw new RuntimeException("Unsupported HTTP Method: " + method.toString());
        }
        return request;
    }

    /**
     * Package-private entry point that runs the call; every response accessor and _getInputStream
     * goes through it.
     */
    Response getResponse()
    {
        // The flag is raised before execute, so once a call has been attempted, later calls return
        // the stored response, which stays null if execute threw.
        if (executed)
            return response;

        request = _getRequest();
        response = null;

        // The body may be different for each Request but the bodyCreate sets the content-type
        //    based on the default Request content-type, so we have to re-build the
        //    Request with the correct RequestBody based on the content-type in the Request.

        try {
            // Example: after setRequestProperty("Content-Type", "text/plain") the buffered body is
            // sent as text/plain; with no such header it is sent as application/json.
            String requestMediaType = request.header("Content-Type");
            MediaType mediaType = (requestMediaType != null  &&  requestMediaType.length() > 0) ?
                    MediaType.parse(requestMediaType) :
                    JSON;

            switch (method) {
                case GET:
                case DELETE:
                    break;
                case HEAD:
                    break;
                case POST:
                    // _getOutputStream makes the empty buffer when openOutputStream was never
                    // called. Closing a ByteArrayOutputStream does not stop toByteArray from
                    // returning the buffered bytes.
                    _getOutputStream().close();
                    // The cast holds because _getOutputStream stores only a ByteArrayOutputStream
                    // in this field.
                    byte[] postBytes = ((ByteArrayOutputStream) outputStream).toByteArray();
                    request = request.newBuilder()
                            .post(RequestBody.create(mediaType, postBytes))
                            .build();
                    break;
                case PUT:
                    _getOutputStream().close();
                    byte[] putBytes = ((ByteArrayOutputStream) outputStream).toByteArray();
                    request = request.newBuilder()
                            .put(RequestBody.create(mediaType, putBytes))
                            .build();
                    break;
                case PATCH:
                    _getOutputStream().close();
                    byte[] patchBytes = ((ByteArrayOutputStream) outputStream).toByteArray();
                    request = request.newBuilder()
                            .patch(RequestBody.create(mediaType, patchBytes))
                            .build();
                    break;
                default:
                    throw new RuntimeException("Unsupported HTTP Method: " + method.toString());
            }
            executed = true;
            // execute runs on the calling thread and blocks until the response headers arrive or a
            // client timeout expires.
            response = client.newCall(request).execute();
        } catch (Exception e)
        {
            // Any failure, including an I/O error from execute, is logged and rethrown unchecked,
            // so callers of getResponseCode see a RuntimeException rather than an IOException.
            e.printStackTrace();
            Logger.error(TAG, "HttpClient.execute() failed: " + getRequestMethod() + " " + url.toExternalForm());
            throw new RuntimeException(e);
        }

        return response;
    }

    /**
     * Opens the response body on first call and returns the same stream after that.
     */
    private InputStream _getInputStream() throws IOException
    {
        // DELETE response has no content, so stub in an empty stream
        if (method == HttpMethod_.DELETE) {
            // For DELETE every call returns a new empty stream and does not run the call; the
            // status has to be read through getResponseCode, which does run it.
            inputStream = new ByteArrayInputStream(new byte[0]);
        }

        if (inputStream == null) {
            Response response = getResponse();
            // A null body yields an empty stream, so callers can always read until end of stream.
            if (response.body() != null)
                inputStream = response.body().byteStream();
            else
                inputStream = new ByteArrayInputStream(new byte[0]);
        }
        return inputStream;
    }

    private OutputStream _getOutputStream()
    {
        // Only POST, PUT and PATCH accept a body. Repeat calls return the same buffer, so writes
        // accumulate.
        switch (method) {
            case GET:
                String err = "No entity body allowed for GET method";
                Logger.error(TAG, err);
                throw new RuntimeException(err);
            case POST:
            case PUT:
            case PATCH:
                if (outputStream == null)
                    outputStream = new ByteArrayOutputStream();
                return outputStream;
            case DELETE:
                err = "No entity body allowed for DELETE method";
                Logger.error(TAG, err);
                throw new RuntimeException(err);
            case HEAD:
                err = "No entity body allowed for HEAD method";
                Logger.error(TAG, err);
                throw new RuntimeException(err);
            default:
                throw new RuntimeException("Unsupported HTTP Method: " + method.toString());
        }
    }

    /**
     * The call instead starts on the first response access, through getResponse.
     */
    public void connect() {
        throw new RuntimeException("Not implemented");
    }
    public long getDate() {
        throw new RuntimeException("Not implemented");
    }
    public long getExpiration() {
        throw new RuntimeException("Not implemented");
    }
    public String getFile() {
        throw new RuntimeException("Not implemented");
    }
    /**
     * Runs the call if it has not run yet, so write the request body before reading any header;
     * bytes written afterwards are not sent.
     */
    public String getHeaderField(String key) {
        Response response = getResponse();
        return response.header(key);
    }

    public String getHeaderField(int n) {
        throw new RuntimeException("Not implemented");
    }
    /**
     * Example: header "42" returns 42; a missing header returns def, and "abc" returns def after
     * logging an error.
     */
    public int getHeaderFieldInt(String key, int def) {
        String s = getHeaderField(key);
        if (s == null)
            return def;
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            String err = "Cannot parse " + s + " as integer";
            Logger.error(TAG, err);
            return def;
        }
    }
    public String getHeaderFieldKey(int n) {
        throw new RuntimeException("Not implemented");
    }
    public long getHeaderFieldDate(String key, long def) {
        throw new RuntimeException("Not implemented");
    }
    public String getHost() {
        throw new RuntimeException("Not implemented");
    }
    public long getLastModified() {
        throw new RuntimeException("Not implemented");
    }
    public int getPort() {
        throw new RuntimeException("Not implemented");
    }
    public String getProtocol() {
        throw new RuntimeException("Not implemented");
    }
    public String getQuery() {
        throw new RuntimeException("Not implemented");
    }
    public String getRef() {
        throw new RuntimeException("Not implemented");
    }
    /**
     * Also triggers the call; a failure from execute arrives here as a RuntimeException, not an
     * IOException.
     */
    public int getResponseCode() throws IOException
    {
        Response response = getResponse();
        return response.code();
    }
    /**
     * Reads from the cached request, so it sees headers added by setRequestProperty; for a
     * repeated name OkHttp returns the last value.
     */
    public String getRequestProperty(String key) {
        Request request = _getRequest();
        return request.header(key);
    }
    public String getURL() {
        return url.toExternalForm();
    }
    /**
     * Gives package and subclass code the URL object itself, which is null when construction
     * failed.
     */
    protected URL getURLObject() {
        return url;
    }
    public void disconnect() {
        throw new RuntimeException("Not implemented");
    }

    /**
     * An HTTP request method, these are all valid ASCII strings, but servers may not
     * implement all operations.
     *
     * @return http request method.
     * @see java.net.HttpURLConnection#getRequestMethod()
     */
    public String getRequestMethod() {
        // Returns the enum name, which matches the strings decodeHttpMethod accepts, for example
        // "PATCH".
        return method.toString();
    }

    /**
     * @see java.net.HttpURLConnection#getResponseMessage()
     */
    public String getResponseMessage() throws IOException
    {
        // "a String that packages together a status code and a reason-phrase."
        Response response = getResponse();
        // Example: a 404 response with reason Not Found gives "404 Not Found".
        return response.code() + " " + response.message();
    }

    /**
     * @see java.net.HttpURLConnection#setRequestMethod(java.lang.String)
     */
    public void setRequestMethod(String methodName)
    {
        // Only the enum changes; a request already cached by _getRequest keeps the method it was
        // built with, and getResponse replaces the body only for POST, PUT and PATCH.
        try {
            method = decodeHttpMethod(methodName);
        } catch (UnsupportedHttpMethodException e) {
            throw new RuntimeException("Unsupported HTTP Method: " + methodName);
        }
    }

    /**
     * Exact, case-sensitive match against the six names; null or any other string throws the
     * checked UnsupportedHttpMethodException, which each caller turns into a log entry or a
     * RuntimeException.
     */
    private static final HttpMethod_ decodeHttpMethod(String methodName) throws UnsupportedHttpMethodException
    {
        HttpMethod_ method;
        if (GET.equals(methodName))
            method = HttpMethod_.GET;
        else if (POST.equals(methodName))
            method = HttpMethod_.POST;
        else if (DELETE.equals(methodName))
            method = HttpMethod_.DELETE;
        else if (PUT.equals(methodName))
            method = HttpMethod_.PUT;
        else if (HEAD.equals(methodName))
            method = HttpMethod_.HEAD;
        else if (PATCH.equals(methodName))
            method = HttpMethod_.PATCH;
        else
            throw new UnsupportedHttpMethodException();
        return method;
    }

    /**
     * @see java.net.HttpURLConnection#usingProxy()
     */
    public boolean usingProxy()
    {
        throw new RuntimeException("Not implemented");
    }

    /**
     * @see java.net.HttpURLConnection#setRequestProperty(java.lang.String, java.lang.String)
     */
    public void setRequestProperty(String key, String value)
    {
        // Both state checks only log; the header is still added, though once the call has run the
        // stored response is reused and the header is never sent.
        if (response != null) {
            String err = "IO operations cannot be invoked if the connection is closed";
            Logger.error(TAG, err);
        }
        if (outputStream != null) {
            String err = "Cannot set request parameter once connected";
            Logger.error(TAG, err);
        }
        // Rejects null keys and keys with leading or trailing whitespace, for example " Accept",
        // whose trimmed length differs from its length.
        if (key == null || key.trim().length() != key.length()) {
            String err = "Bad request property key";
            Logger.error(TAG, err);
            throw new IllegalArgumentException(err);
        }
        Request request = _getRequest();
        // addHeader appends rather than replaces, so setting the same key twice sends both values.
        this.request = request.newBuilder().addHeader(key, value).build();
    }

    public String getType() {
        return getHeaderField("content-type");
    }
    public long getLength() {
        // returns -1 when the header is missing or not a number
        try {
            // A missing header gives parseLong a null and makes it throw, so missing and
            // non-numeric values both return -1; reading the header also runs the call.
            return Long.parseLong(getHeaderField("content-length"));
        } catch (Exception e) {
            return -1;
        }
    }
    public String getEncoding() {
        return getHeaderField("content-encoding");
    }
    public DataInputStream openDataInputStream() throws IOException {
        throw new RuntimeException("Not implemented");
    }
    public InputStream openInputStream() throws IOException
    {
        // Also triggers the call, except for DELETE.
        return _getInputStream();
    }
    public DataOutputStream openDataOutputStream() throws IOException {
        throw new RuntimeException("Not implemented");
    }
    public OutputStream openOutputStream()
    {
        // Writes go to the in-memory buffer; nothing is sent until a response accessor runs
        // getResponse.
        return _getOutputStream();
    }
    /**
     * Each stream is closed and its field cleared. If a close throws, the warning is logged and
     * that field keeps its stream. The response body is closed too, also when it was never opened
     * (only the status or headers read, or a DELETE), so its pooled connection is released.
     */
    public void close() throws IOException
    {
        if (response != null && response.body() != null) {
            response.body().close();
        }
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (Exception e) {
                Logger.warn(TAG, "HttpConnection close exception: " + e.getLocalizedMessage());
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (Exception e) {
                Logger.warn(TAG, "HttpConnection close exception: " + e.getLocalizedMessage());
            }
        }
    }
    /**
     * Stores a response obtained elsewhere and marks the call as run, so getResponse returns it
     * without executing; a second response is logged and ignored.
     */
    private void _setResponse(Response response)
    {
        if (this.response != null) {
            Logger.error(TAG, "HttpConnection already has response.");
            return;
        }
        executed = true;
        this.response = response;
    }

    /**
     * Removes every value of the header from the cached request; it has no effect on a call that
     * already ran.
     */
    void removeRequestProperty(String name)
    {
        Request request = _getRequest();
        this.request = request.newBuilder().removeHeader(name).build();
    }
    public Map<String, List<String>> getHeaderFields()
    {
        // Runs the call if needed and returns all response headers, keeping repeated names as
        // lists of values.
        return getResponse().headers().toMultimap();
    }
    /**
     * Snapshot of the cached request's headers; for a name set more than once only the last value
     * is kept, since Headers.get returns the last one.
     */
    Map<String, String> getRequestHeaders()
    {
        Request request = _getRequest();
        Headers headers = request.headers();
        HashMap<String,String> map = new HashMap<String, String>(headers.size());
        for (String name: headers.names()) {
            map.put(name, headers.get(name));
        }
        return map;
    }

    /**
     * Flushes and then closes the body buffer, turning any failure into a logged RuntimeException;
     * the field is kept, and a closed ByteArrayOutputStream still gives its bytes to getResponse.
     */
    void flushCloseOutputStreamIfOpened() {
        if (outputStream != null) {
            try {
                outputStream.flush();
            }
            catch (Exception e) {
                String err = e.getLocalizedMessage();
                Logger.error(TAG, err);
                throw new RuntimeException(err);
            }
            try {
                outputStream.close();
            }
            catch (Exception e) {
                String err = e.getLocalizedMessage();
                Logger.error(TAG, err);
                throw new RuntimeException(err);
            }
        }
    }

    /**
     * Checked, so each caller of decodeHttpMethod must decide how to report an unknown name.
     */
    private static class UnsupportedHttpMethodException extends Exception {};

    /**
     * Static, so one configuration is shared by every connection in the process; each set replaces
     * the earlier value.
     */
    private static BasicAuthConfig basicAuthConfig = null;
    public static void setBasicAuthConfig(BasicAuthConfig config)
    {
        basicAuthConfig = config;
    }
}
