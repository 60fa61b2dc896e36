/*
 * Serves HTTP-style requests through a synchronizer worker instead of a socket. Callers set the
 * method and request properties while the connection is in SETUP and may open a body stream for
 * POST, PUT or PATCH. The first read of the response (code, header, input stream or close) runs
 * prepareResponse. It builds a SyncPolicy from the worker's policy for the URL plus any X-Sync-*
 * request headers, then blocks on the inner callback until the synchronizer reports success or
 * error. The callback writes the code, headers and body into an okhttp Response that the getters
 * read. For GET with the schedule-refresh or fetch-with-refresh policy, a second, non-blocking
 * call refreshes the resource from the service into a separate connection.
 */
package oracle.cloud.mobile.sync.net;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.SyncError;
import oracle.cloud.mobile.sync.internal.SyncException;
import oracle.cloud.mobile.sync.internal.Synchronizer;
import oracle.cloud.mobile.sync.internal.SynchronizerRequestCallback;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.handlers.FilePersistenceState;
import oracle.cloud.mobile.sync.internal.store.ResourceType;
import oracle.cloud.mobile.sync.internal.store.SyncResource;
import oracle.cloud.mobile.sync.internal.utils.Constants;

/**
 * Synchronizer version of J2ME HttpConnection
 * This is used as a replacement of J2ME's HttpConnection
 * This can be used in a much the same way as a normal Https connection is used.
 * This also add support for synchronization. This can handle persistence and caching of
 * responses
 */
public class SyncHttpConnection implements HttpConnection {
    /**
     * Callback that passes a request to the synchronizer and fills this connection's
     * response from the synchronizer's results.
     *
     * Synchronous requests block the calling thread until the synchronizer calls back.
     */
    private class SyncClientCall extends SynchronizerRequestCallback {
        /**
         * Set by wakeupThread and consumed (reset to false) by blockCurrentThread, so one callback
         * releases one wait and the same call object can block again, first for the body stream
         * and then for the response.
         */
        private boolean done;
        /**
         * Monitor shared by blockCurrentThread and wakeupThread; done is only read or written
         * while holding it.
         */
        private Object lock;
        private SyncResource resource;
        /**
         * Last error passed to onError; blockCurrentThread inspects it after each wake-up to
         * decide whether to throw.
         */
        private SyncError error;
        /**
         * Body stream handed over by the synchronizer in onPopulateBodyStream; when non-null,
         * getResponse does not register the request again.
         */
        private OutputStream outputStream;
        /**
         * True for calls made by prepareResponse. False only for the background refresh call, and
         * then onSuccess closes the resource stream instead of giving it to the connection.
         */
        private boolean isSynchronous;
        /**
         * Connection whose response these callbacks fill. For the refresh call this is a fresh
         * connection, while requestHeaders and getRequestProperty still refer to the enclosing
         * connection.
         */
        private SyncHttpConnection connection;

        SyncClientCall() {
            super();
            this.done = false;
            this.lock = new Object();
            this.resource = null;
            this.error = null;
            this.isSynchronous = true;
        }

        /**
         * Looked up from the manager on every use rather than cached in the call.
         */
        private Synchronizer getSynchronizer() {
            return SynchronizerWorkerManager.getManager().getSynchronizerWorker();
        }

        /**
         * Waits in a loop until done is true, so a callback that fired before the wait began is
         * not missed and spurious wake-ups wait again. An interrupt is printed and the wait
         * resumes. After waking, only an error with code REQUEST_FAILED becomes a SyncException.
         * Other errors return normally, with the code already written by onError.
         */
        private void blockCurrentThread() {
            while(true) {
                synchronized(this.lock) {
                    if(this.done) {
                        this.done = false;
                        break;
                    }

                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if(null != this.error && this.error.getCode() == Constants.REQUEST_FAILED) {
                throw new SyncException(this.error.toString());
            }


        }

        /**
         * For POST, PUT and PATCH, registers the request and blocks until the synchronizer either
         * supplies the body stream through onPopulateBodyStream or ends early through onSuccess or
         * onError; the stream is then returned (null if none was supplied). GET and DELETE return
         * null with nothing sent, and any other method, such as HEAD, throws
         * IllegalArgumentException.
         */
        public OutputStream prepareOutputStream(String objectPath, SyncHttpConnection conn, SyncPolicy policy, String method) {
            if(!method.equals("GET") && !method.equals("DELETE")) {
                // Stored before dispatch because the synchronizer may answer through onError or
                // onSuccess instead of asking for a body, and those write into this connection.
                this.connection = conn;
                Synchronizer synchronizer = this.getSynchronizer();

                if(method.equals("POST")) {
                    synchronizer.postResource(objectPath, requestHeaders, policy, this);
                } else if(method.equals("PUT")) {
                    synchronizer.putResource(objectPath, requestHeaders, policy, this);
                } else {
                    if(!method.equals("PATCH")) {
                        throw new IllegalArgumentException("Request method unknown");
                    }
                    synchronizer.patchResource(objectPath, requestHeaders, policy, this);
                }

                this.blockCurrentThread();
                return this.outputStream;
            } else {
                return null;
            }
        }

        /**
         * GET and DELETE are dispatched here. A body method whose stream was never opened is
         * registered through prepareOutputStream, and its empty body stream is closed at once. A
         * body method with an open stream is not dispatched again: the wait below is for the
         * request already registered when the stream was opened.
         */
        public void getResponse(String objectPath, SyncHttpConnection conn, SyncPolicy policy, String method, boolean isSynchronous) {
            this.connection = conn;
            Synchronizer synchronizer = this.getSynchronizer();
            this.isSynchronous = isSynchronous;

            if (method == null) {
                conn.setRequestMethod("GET");
            }

            if(method.equals("GET")) {
                // Passes the worker settings' lazy-persistence flag through to the synchronizer
                // for reads.
                synchronizer.getResource(objectPath, requestHeaders, policy, SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence(), this);
            } else if(method.equals("DELETE")) {
                synchronizer.deleteResource(objectPath, requestHeaders, policy, this);
            } else if(this.outputStream == null) {
                this.prepareOutputStream(objectPath, conn, policy, method);

                try {
                    if(this.outputStream != null) {
                        this.outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The background refresh returns here at once; its callbacks later set done with no
            // thread waiting.
            if(this.isSynchronous) {
                this.blockCurrentThread();
            }
        }

        /**
         * Sets done and notifies under the lock, so the blocked thread sees done in its next
         * check.
         */
        private void wakeupThread() {
            synchronized(this.lock) {
                this.done = true;
                this.lock.notifyAll();
            }
        }

        @Override
        public void onPopulateBodyStream(OutputStream stream) throws Exception {
            // Stored before the wake-up so the thread returning from prepareOutputStream reads
            // this stream.
            this.outputStream = stream;
            this.wakeupThread();
        }

        @Override
        public void onSuccess(SyncResource _resource, int statusCode) {
            // Because setResponseBody ignores null, setResponseMessage(null) in the zero-status
            // branch leaves any body as it is.
            this.resource = _resource;
            // A status of 0 is reported as 200, as for a response string.
            if(statusCode != 0) {
                this.connection.setResponseCode(statusCode);
            } else {
                this.connection.setResponseCode(Constants.REQUEST_SUCCESS_CODE);
                this.connection.setResponseMessage(null);
            }

            if(this.resource != null) {
                // Copies the resource headers into a new HashMap, so the X-Sync entries added
                // below do not change the resource's own map. The last sync time goes in as epoch
                // milliseconds, e.g. a time of 1500 ms gives "1500".
                Map headers = new HashMap<>(this.resource.getHeaders());
                if (this.resource.getLastSyncTime() != null) {
                    headers.put("X-Sync-Last-Sync-Time", "" + this.resource.getLastSyncTime().getTime());
                }

                // The counters are read from the synchronizer when the callback runs, so they
                // include this request.
                headers.put("X-Sync-Cache-Hit-Count", String.valueOf(this.getSynchronizer().getCacheHitCount()));
                headers.put("X-Sync-Cache-Miss-Count", String.valueOf(this.getSynchronizer().getCacheMissCount()));

                this.connection.setResponseHeaders(headers);

                // For the background refresh nobody reads the data: the stream is closed and the
                // settings callback, if any, is told of the updated resource. Any failure becomes
                // a SyncException.
                if(!this.isSynchronous) {
                    try {
                        this.resource.getDataStream().close();
                        if(SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getSynchronizerCallback() != null) {
                            SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getSynchronizerCallback().onResourceUpdatedInBackground(this.resource, null);
                        }
                    } catch (Exception e) {
                        throw new SyncException(e);
                    }
                } else {
                    try {
                        // setInputStream copies the whole stream into the okhttp body. If the
                        // file-path branch below calls it again, the body already exists, so only
                        // the stream returned by openInputStream changes to the path bytes; the
                        // body keeps the file contents.
                        this.connection.setInputStream(this.resource.getDataStream());
                        if(this.resource.getResourceType() == ResourceType.FILE) {
                            // On request, the stream carries the path of the persisted file instead of its contents.
                            FilePersistenceState persistenceState = (FilePersistenceState)this.resource.getPersistenceState();
                            if(persistenceState != null) {
                                String filePath = persistenceState.getFilePath();
                                // Reads the request header from the enclosing connection, which
                                // for the refresh call is not this.connection.
                                if(SyncHttpConnection.this.getRequestProperty("X-Sync-File-Path-In-Stream") != null
                                   && filePath != null) {
                                    this.connection.setInputStream(new ByteArrayInputStream(filePath.getBytes()));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new SyncException(e);
                    }
                }
            } else {
                // No resource: openInputStream on this connection returns null.
                this.connection.setInputStream(null);
            }

            this.wakeupThread();
        }

        @Override
        public void onSuccess(String responseString, int statusCode) {
            // The message is stored as the body first, so the setInputStream call below finds a
            // body, logs a warning and only sets the stream; e.g. "ok" gives body "ok" and a
            // stream over the same bytes, from the platform default charset.
            if(statusCode != 0) {
                this.connection.setResponseCode(statusCode);
            } else {
                this.connection.setResponseCode(Constants.REQUEST_SUCCESS_CODE);
            }

            this.connection.setResponseMessage(responseString);
            if (responseString != null) {
                this.connection.setInputStream(new ByteArrayInputStream(responseString.getBytes()));
            }

            this.wakeupThread();
        }

        @Override
        public void onError(SyncError error) {
            // Codes below 400 are logged and reported as 500, e.g. 0 or 302 become 500, while
            // blockCurrentThread still checks the code stored in the error. The error message, if
            // any, becomes the readable stream, and the settings callback is told with a null
            // resource.
            this.error = error;
            int code = this.error.getCode();
            if(code < 400) {
                Logger.error(TAG, "Bad Sync Error Code: " + code);
                code = 500;
            }

            this.connection.setResponseCode(code);
            this.connection.setResponseMessage(null);
            if(error.getMessage() != null) {
                this.connection.setInputStream(new ByteArrayInputStream(error.getMessage().getBytes()));
            }

            if(SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getSynchronizerCallback() != null) {
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getSynchronizerCallback().onResourceUpdatedInBackground(null, error);
            }

            this.wakeupThread();
        }
    }

    /**
     * The URL string passed to the synchronizer; urlObject holds the parsed form for the getters
     * and the policy lookup.
     */
    private String url;
    private URL urlObject;
    /**
     * Chooses the synchronizer operation; "GET" until changed while in SETUP.
     */
    private String requestMethod;
    /**
     * Raw HashMap, so keys match exactly: "x-sync-fetch-policy" does not find
     * "X-Sync-Fetch-Policy".
     */
    private Map requestHeaders;
    /**
     * okhttp Response, rebuilt through newBuilder by each setter because a Response cannot be
     * changed in place.
     */
    private Response syncResponse;
    /**
     * What openInputStream returns; after a file-path or string response it can differ from the
     * okhttp body.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Once true, setRequestMethod and setRequestProperty quietly ignore changes.
     */
    private boolean outputStreamOpened;
    private SyncHttpConnection.Status status;
    /**
     * Created lazily and shared by the body request and the response wait, so getResponse can see
     * the body stream set by prepareOutputStream.
     */
    private SyncClientCall call;
    private static final String TAG = "SyncHttpConnection";

    /**
     * SETUP allows setting the method and properties; prepareResponse moves to CONNECTED and sends
     * the request once; close moves to CLOSED, after which both setters and prepareResponse throw.
     */
    private enum Status {
        SETUP,
        CONNECTED,
        CLOSED;
    }

    /**
     * Creates a connection for the given URL.
     * @param url the resource URL
     */
    public SyncHttpConnection(String url) throws MalformedURLException {
        this.requestMethod = "GET";
        this.requestHeaders = new HashMap();
        this.outputStreamOpened = false;
        if (url == null) {
            throw new IllegalArgumentException("url must not be null");
        } else {
            this.urlObject = new URL(url);
            this.status = Status.SETUP;
            this.syncResponse = null;
            this.url = url;
        }
    }

    @Override
    public void connect() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public long getDate() {
        // Sends the request if needed. A missing or unparsable Date header gives -1 from the
        // lookup, which is returned as 0.
        this.prepareResponse();
        long value = this.getHeaderFieldDate("date", -1L);
        if (value == -1L) {
            value = 0L;
        }
        return value;
    }

    @Override
    public long getExpiration() {
        // Always 0; no header is read.
        return 0;
    }

    @Override
    public String getFile() {
        return this.urlObject.getFile();
    }

    @Override
    public String getHeaderField(String s) {
        // okhttp header lookup ignores case and returns the last value when a name repeats.
        this.prepareResponse();
        return this.syncResponse.headers().get(s);
    }

    @Override
    public String getHeaderField(int i) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public int getHeaderFieldInt(String name, int def) {
        // E.g. "42" gives 42; "abc" or "4.2" is logged and gives def.
        String value = this.getHeaderField(name);
        if (value == null) {
            return def;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                String msg = "Cannot parse " + value + " as integer";
                Logger.error(TAG, msg);
                return def;
            }
        }
    }

    @Override
    public String getHeaderFieldKey(int i) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public long getHeaderFieldDate(String name, long def) {
        // Parses the RFC 1123 form handled by getServerTime into epoch milliseconds; on failure it
        // logs and returns def.
        String value = this.getHeaderField(name);
        if (value == null) {
            return def;
        } else {
            try {
                return SyncHttpConnection.getServerTime(value).getTime();
            } catch (Exception e) {
                String msg = "Cannot parse " + value + " as integer";
                Logger.error(TAG, msg);
                return def;
            }
        }
    }

    @Override
    public String getHost() {
        return this.urlObject.getHost();
    }

    @Override
    public long getLastModified() {
        // Same mapping as getDate: no parsable Last-Modified header gives 0.
        this.prepareResponse();
        long value = this.getHeaderFieldDate("last-modified", -1L);
        if (value == -1L) {
            value = 0L;
        }

        return value;
    }

    @Override
    public int getPort() {
        // java.net.URL returns -1 when the URL names no port.
        return this.urlObject.getPort();
    }

    @Override
    public String getProtocol() {
        return this.urlObject.getProtocol();
    }

    @Override
    public String getQuery() {
        return this.urlObject.getQuery();
    }

    @Override
    public String getRef() {
        return this.urlObject.getRef();
    }

    @Override
    public int getResponseCode() throws IOException {
        // The first call may block the thread until the synchronizer answers.
        this.prepareResponse();
        return this.syncResponse.code();
    }

    @Override
    public String getRequestProperty(String key) {
        // Exact-key lookup; values come from setRequestProperty as strings.
        return (String)this.requestHeaders.get(key);
    }

    @Override
    public String getURL() {
        return this.url;
    }

    @Override
    public void disconnect() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getRequestMethod() {
        return this.requestMethod;
    }

    @Override
    public String getResponseMessage() throws IOException {
        // Sends the request if it is still pending, then always throws.
        this.prepareResponse();
        String msg = "SyncConnection.getResponseMessage() should never be called in this version";
        Logger.error(TAG, msg);
        throw new RuntimeException(msg);
    }

    @Override
    public void setRequestMethod(String method) {
        String msg;
        // Only SETUP accepts a change, and even then it is ignored once the output stream is open,
        // because opening it already chose the synchronizer operation from the method.
        switch(this.status) {
            case CLOSED:
                msg = "IO operations can not be invoked if the connection is closed";
                Logger.error(TAG, msg);
                throw new RuntimeException(msg);
            case CONNECTED:
                msg = "Can not set request method once connected";
                Logger.error(TAG, msg);
                throw new RuntimeException(msg);
            default:
                if(!this.outputStreamOpened) {
                    this.requestMethod = method;
                }

        }
    }

    @Override
    public boolean usingProxy() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void setRequestProperty(String key, String value) {
        String msg;
        // Same status rules as setRequestMethod; headers given after the output stream opened are
        // dropped without notice.
        switch(this.status) {
            case CLOSED:
                msg = "IO operations can not be invoked if the connection is closed";
                Logger.error(TAG, msg);
                throw new RuntimeException(msg);
            case CONNECTED:
                msg = "Can not set request method once connected";
                Logger.error(TAG, msg);
                throw new RuntimeException(msg);
            default:
                if(!this.outputStreamOpened) {
                    this.requestHeaders.put(key, value);
                }

        }
    }

    @Override
    public String getType() {
        // Like the other header getters, this sends the request if it has not run yet.
        return this.getHeaderField("content-type");
    }

    @Override
    public long getLength() {
        // The header name matches Content-Length because okhttp ignores case. The value is parsed
        // as an int, giving -1 when missing or unparsable.
        return this.getHeaderFieldInt("content-Length", -1);
    }

    @Override
    public String getEncoding() {
        return this.getHeaderField("content-encoding");
    }

    @Override
    public DataInputStream openDataInputStream() throws IOException {
        // The wrapped stream can be null, e.g. when the resource is null or an error has no
        // message.
        return new DataInputStream(this.openInputStream());
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Sends and waits on the first call; later calls return the same stream object.
        this.prepareResponse();
        return this.inputStream;
    }

    @Override
    public DataOutputStream openDataOutputStream() throws IOException {
        OutputStream os = this.openOutputStream();
        // GET and DELETE give a null stream and so a null result.
        return os == null ? null :new DataOutputStream(os);
    }

    @Override
    public OutputStream openOutputStream() {
        // The first call registers the request and blocks until the synchronizer supplies the body
        // stream; the flag is set even when that stream is null, freezing the method and headers
        // from then on.
        if(this.outputStreamOpened) {
            return this.outputStream;
        } else {
            this.outputStream = this.prepareOutputStream();
            this.outputStreamOpened = true;
            return this.outputStream;
        }
    }

    @Override
    public void close() {
        // prepareResponse sends the request if it is still in SETUP, so closing an unused
        // connection still performs it; in CLOSED it throws, and finally still leaves the status
        // CLOSED.
        try {
            this.prepareResponse();
            if(this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }

            if(this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
        } catch (IOException e) {
            return;
        } finally {
            this.status = Status.CLOSED;
        }
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        throw new RuntimeException("Not implemented");
    }

    private Response _setSyncHttpResponse(Response response) {
        if(this.syncResponse == null) {
            this.syncResponse = response;
        } else {
            String msg = "SyncHttpConnection already has response";
            Logger.error(TAG, msg);
            this.close();
            this.status = Status.CONNECTED;
            this.syncResponse = response;
        }

        return this.syncResponse;
    }

    private Response getSyncHttpResponse() {
        // Lazily creates a bodiless 500 "Internal server error" response for the URL as the base
        // that the setters rebuild; the callbacks then overwrite its code.
        if(this.syncResponse == null) {
            Request request = (new Request.Builder()).url (this.url).build();
            this.syncResponse = (new Response.Builder ()).protocol(Protocol.HTTP_1_1).code(500).message("Internal server error").request(request).build();
        }

        return this.syncResponse;
    }

    private void setResponseCode(int code) {
        Response response = this.getSyncHttpResponse();
        this.syncResponse = response.newBuilder().code(code).build();
    }

    private void setResponseBody(String body) {
        // Null leaves the response unchanged; otherwise the body's media type is kept from any
        // existing body.
        if(body != null) {
            Response response = this.getSyncHttpResponse();
            // The placeholder response has no body, and so no media type.
            MediaType mediaType = response.body() == null ? null : response.body().contentType();
            this.syncResponse = response.newBuilder().body(ResponseBody.create(mediaType, body)).build();
        }

    }

    private void setResponseMessage(String message) {
        // The message is stored as the response body, not as the okhttp status message.
        this.setResponseBody(message);
    }

    /**
     * Adds the given headers to the response. Values are either strings or lists of strings.
     * @param pojoheaders Header Map
     */
    private void setResponseHeaders(Map pojoheaders) {
        // addHeader appends, so e.g. {"ETag":"x","Vary":["a","b"]} gives ETag: x, Vary: a and
        // Vary: b, and getHeaderField("Vary") then returns "b". A value that is neither a String
        // nor a List fails the cast and is rethrown as RuntimeException.
        Set<String> headergroup = pojoheaders.keySet();
        Response response = this.getSyncHttpResponse();
        Response.Builder builder = response.newBuilder();

        for (String header : headergroup) {
            Object value = pojoheaders.get(header);
            if(value instanceof String) {
                builder.addHeader(header, (String)value);
            } else {
                try {
                    List<String> values = (List) value;
                    for (String s : values) {
                        builder.addHeader(header, s);
                    }
                } catch (Exception e) {
                    String msg = "Invalid HTTP header value " + value.toString();
                    Logger.error(TAG, msg);
                    throw new RuntimeException(msg);
                }
            }
        }

        this.syncResponse = builder.build();
    }

    private void setInputStream(InputStream stream) {
        Response response = this.getSyncHttpResponse();
        Response.Builder builder = response.newBuilder();

        //This check avoids building the response again.
        if (response.body() == null) {
            // The media type is always application/json, whatever the resource holds.
            MediaType mediaType = MediaType.parse("application/json");

            if (stream != null) {
                try {
                    // Reads the whole stream into memory; a read failure is logged and leaves the
                    // body unset.
                    byte[] contents = ByteStreams.toByteArray(stream);
                    builder.body(ResponseBody.create(mediaType, contents));
                    this.syncResponse = builder.build();
                    //Close the consumed stream (it may hold a file) and replace it with one over
                    //the copied contents.
                    if (stream.available() == 0) {
                        stream.close();
                        stream = new ByteArrayInputStream(contents);
                    }
                } catch (IOException ex) {
                    Logger.error(TAG, "Exception in converting inputStream to bytes: " + ex.getMessage());
                }
            } else {
                builder.body(ResponseBody.create(mediaType, new byte[0]));
            }
        } else {
            Logger.warn(TAG, "Sync response body is already set. Further setInputStream() is ignored.");
        }
        // Set in every case, including when the body was already present and the call was
        // otherwise ignored.
        this.inputStream = stream;
    }

    private void setOutputStream(OutputStream stream) {
        if(this.outputStream != null) {
            Logger.error(TAG, "SyncConnection outputStream already open/set");

            try {
                this.outputStream.close();
            } catch (Exception e) {
                String msg = e.getLocalizedMessage();
                Logger.error(TAG, msg);
            }
        }

        this.outputStream = stream;
        this.outputStreamOpened = true;
    }

    /**
     * Builds the SyncPolicy for this request. The user can override parts of it with request headers:
     * X-Sync-Fetch-Policy
     * X-Sync-Eviction-Policy
     * X-Sync-Expiration-Policy
     * X-Sync-Expire-After-Duration If the expiration policy was Expire After
     * X-Sync-Update-Policy
     * X-Sync-Conflict-Resolution-Policy
     * X-Sync-Dont-Cache
     * @param method Request Method
     * @return Sync Policy
     */
    private SyncPolicy getPolicy(String method) {
        // Starts from the worker's policy for this URL, or a default SyncPolicy if there is none.
        // Each header value must match one of the strings below exactly; any other value leaves
        // that setting as it was.
        SyncPolicy policy = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSyncPolicyForUrl(this.urlObject);

        if(policy == null) {
            policy = new SyncPolicy();
        }

        // Fetch Policy
        String fetchPolicy;

        if((fetchPolicy = this.getRequestProperty("X-Sync-Fetch-Policy")) != null) {
            if(fetchPolicy.equals("from-service")) {
                policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE);
            } else if(fetchPolicy.equals("from-service-if-online")) {
                policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE);
            } else if(fetchPolicy.equals("from-cache")) {
                policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE);
            } else if(fetchPolicy.equals("service-on-cache-miss")) {
                policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS);
            } else if(fetchPolicy.equals("service-on-cache-miss-or-expiry")) {
                policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY);
            } else if(fetchPolicy.equals("form-cache-schedule-refresh")) {
                policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH);
            } else if(fetchPolicy.equals("fetch-with-refresh")) {
                policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH);
            }
        }

        //Eviction policy
        String evictionPolicy;
        if((evictionPolicy = this.getRequestProperty("X-Sync-Eviction-Policy")) != null) {
            if(evictionPolicy.equals("evict-on-exipiry-at-startup")) {
                policy.setEvictionPolicy(SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP);
            } else if(evictionPolicy.equals("manual-eviction")) {
                policy.setEvictionPolicy(SyncPolicy.EVICTION_POLICY_MANUAL_EVICTION);
            }
        }

        //Expiration policy
        String expirationPolicy;
        if((expirationPolicy = this.getRequestProperty("X-Sync-Expiration-Policy")) != null) {
            if(expirationPolicy.equals("expire-on-restart")) {
                policy.setExpirationPolicy(SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART);
            } else if(expirationPolicy.equals("never-expire")) {
                policy.setExpirationPolicy(SyncPolicy.EXPIRATION_POLICY_NEVER_EXPIRE);
            } else if(expirationPolicy.equals("expire-after")) {
                // "expire-after" without a duration header leaves the expiration policy unchanged;
                // a non-numeric duration such as "10m" makes Integer.parseInt throw
                // NumberFormatException.
                String expireAfter = this.getRequestProperty("X-Sync-Expire-After-Duration");
                if(expireAfter != null) {
                    policy.setExpirationPolicy(SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER);
                    policy.setExpireAfter(Integer.parseInt(expireAfter));
                }
            }
        }

        //Update policy
        String updatePolicy;
        if((updatePolicy = this.getRequestProperty("X-Sync-Update-Policy")) != null) {
            if(updatePolicy.equals("update-if-online")) {
                policy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE);
            } else if(updatePolicy.equals("queue-if-offline")) {
                policy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE);
            }
        }

        //Conflict Resolution Policy
        String conflictResolutionPolicy;
        if((conflictResolutionPolicy = this.getRequestProperty("X-Sync-Conflict-Resolution-Policy")) != null) {
            if(conflictResolutionPolicy.equals("client-wins")) {
                policy.setConflictResolutionPolicy(SyncPolicy.CONFLICT_RESOLUTION_POLICY_CLIENT_WINS);
            } else if(conflictResolutionPolicy.equals("preserve-conflict")) {
                policy.setConflictResolutionPolicy(SyncPolicy.CONFLICT_RESOLUTION_POLICY_PRESERVE_CONFLICT);
            } else if(conflictResolutionPolicy.equals("server-wins")) {
                policy.setConflictResolutionPolicy(SyncPolicy.CONFLICT_RESOLUTION_POLICY_SERVER_WINS);
            }
        }

        // Only the exact value "true" disables caching; "TRUE" or "1" is ignored.
        if(this.getRequestProperty("X-Sync-Dont-Cache") != null && this.getRequestProperty("X-Sync-Dont-Cache").equals("true")) {
            policy.setNoCache(true);
        }

        return policy;
    }

    /**
     * Builds the policy from the headers present now, which is why later header changes are
     * ignored once the stream is open.
     */
    private OutputStream prepareOutputStream() {
        String method = this.getRequestMethod();
        SyncPolicy policy = this.getPolicy(method);
        // Shares the call with prepareResponse, whose getResponse then finds this body stream and
        // does not register the request again.
        if(this.call == null) {
            this.call = new SyncClientCall();
        }

        this.outputStream = this.call.prepareOutputStream(this.url, this, policy, method);
        return this.outputStream;
    }

    private static Date getServerTime(String dateStr) throws ParseException {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
        // Locale.US makes English day and month names parse on any device, and GMT is the zone
        // used when the text does not set one.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.parse(dateStr);
    }

    /**
     * Does the work only in SETUP, so the request runs once per connection; CONNECTED returns at
     * once and CLOSED throws.
     */
    private void prepareResponse() {
        if(this.status == Status.SETUP) {
            String method = this.getRequestMethod();
            // Compared with the count after the blocking fetch to tell whether it was served from
            // the cache.
            int cacheHitCountBefore = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getCacheHitCount();

            //Sync Refresh Config in synchronizer should be set here.
            if (null != this.getRequestProperty("X-Sync-Refresh-Policy")) {
                // The refresh configuration receives the whole header map before the refresh
                // headers are removed below, so they are not passed on with the synchronizer
                // request.
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().setUpRefreshConfig(this.requestHeaders);
            }

            //Remove the sync refresh headers from the request.
            if (null != this.getRequestProperty("X-Sync-Refresh-Policy")) {
                this.requestHeaders.remove("X-Sync-Refresh-Policy");
            }
            if (null != this.getRequestProperty("X-Sync-Refresh-Interval")) {
                this.requestHeaders.remove("X-Sync-Refresh-Interval");
            }

            // Set before dispatch, so setters throw from here on and later getters do not send the
            // request again.
            this.status = Status.CONNECTED;
            // The body is flushed and closed so the synchronizer has the full body before this
            // thread waits for the response.
            if(this.outputStreamOpened && this.outputStream != null) {
                try {
                    this.outputStream.flush();
                    this.outputStream.close();
                } catch (IOException exc) {
                    Logger.error(TAG, exc.getLocalizedMessage(), exc);
                }
            }

            if(this.call == null) {
                this.call = new SyncClientCall();
            }

            // Read once and used both to choose the fetch below and to decide on the background
            // refresh afterwards.
            int fetchPolicy = this.getPolicy(method).getFetchPolicy();

            if (method.equals("GET") || method == null) {
                if(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH == fetchPolicy) {
                    //Serve from the cache now; the cache is refreshed from the service below.
                    SyncPolicy _policy = this.getPolicy(method);
                    _policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE);
                    // Blocks until the cached answer, or an error, arrives.
                    call.getResponse(url, this, _policy, method, true);

                } else if (SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH == fetchPolicy) {

                    // Fetch with refresh first asks on cache miss or expiry; a refresh from the
                    // service is scheduled below only if this was a cache hit.
                    SyncPolicy _policy = this.getPolicy(method);
                    _policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY);
                    call.getResponse(url, this, _policy, method, true);

                } else {

                    //This call will block this thread.
                    call.getResponse(url, this, this.getPolicy(method), method, true);

                }
            } else {
                call.getResponse(url, this, this.getPolicy(method), method, true);
            }

            // E.g. with fetch-with-refresh, a count of 3 before and 4 after means a cache hit, so
            // a refresh is scheduled; 3 and 3 means the service answered, so none is.
            int cacheHitCountAfter = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getCacheHitCount();

            //For GET requests answered from the cache, refresh the resource from the service in the background.
            if((method.equals("GET") || method == null) && (SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH == fetchPolicy || SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH == fetchPolicy && (cacheHitCountAfter > cacheHitCountBefore))) {
                // Refreshes always fetch from the service, whatever fetch policy the headers
                // chose.
                SyncPolicy policy = this.getPolicy(method);
                policy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE);
                // A separate asynchronous call, so this thread does not wait for the refresh. It
                // writes its status code and headers into a connection of its own, so the answer
                // the caller reads here stays as it was.
                SyncHttpConnection.SyncClientCall refreshCall = new SyncHttpConnection.SyncClientCall();
                try {
                    // The call belongs to this connection, so the synchronizer receives this
                    // connection's request headers, now without the refresh headers, while the
                    // status code and headers go to the new connection.
                    refreshCall.getResponse(url, new SyncHttpConnection(url), policy, method, false);
                } catch (MalformedURLException e) {
                    // The same URL string was already parsed by this connection's constructor.
                    throw new RuntimeException(e);
                }

            }
        } else if(this.status == Status.CLOSED) {
            // The status is left CLOSED, and the caller's getter or close fails with this
            // exception.
            String msg = "IO operations can not be invoked if the connection is closed";
            Logger.error(TAG, msg);
            throw new RuntimeException(msg);
        }

    }
}
