package oracle.cloud.mobile.sync.internal.rest;

import java.io.OutputStream;
import java.util.Map;

/**
*
* Payload interaction is initiated here. The '@link RestClient' callback passes
* data from the outputstream to the @link RestClient and back to the
* {@link RestWorker} to be processed.
* 
* Calling the method {@link RestWorker#execute(Request)} will start a request
* on a background thread. When the RestClient has completed populating the
* response, this callback will be called. If the data is downloaded directly to
* the file system then the callback interface will be notified on a
* progress update of the download. Also, if the arguments to
* {@link RestClientCallback#onComplete(Response)} includes a failure, then the
* status code, exception, and error message will be populated. If needed the
* the client can create a new instance of {@link Request} with appropriate one
* time arguments.
*/
public abstract class RestClientCallback {
    
    /**
     * Callbacks for scheduled requests run on the REST scheduler thread. When the worker is
     * offline, onComplete runs on the caller's thread before RestWorker.execute returns.
     */
    public RestClientCallback() {
    }

    /**
     * If the data is being downloaded directly to the file system the callback
     * interface will be notified on progress update of the download
     * 
     * @param totalBytesDownloaded
     *            The number of bytes downloaded so far.
     * @param totalBytesExpected
     *            The total number of bytes that are expected.
     * @throws Exception
     */
    public void onFileDownloadProgressUpdate(long totalBytesDownloaded, long totalBytesExpected) throws Exception {

    };

    /**
     * Payload interaction is initiated here. Request running this background
     * worker by using the outputstream directly. Close the outputstream when you
     * are done writing
     * 
     * @param requestBodyOutputStream
     *            The stream for writing data to @link RestClient
     * @throws Exception
     *             Throws an exception if occurs while writing the stream
     */
    public void onPopulateBodyStream(final OutputStream requestBodyOutputStream) throws Exception {
        // This default sends an empty body. RestClient waits in RestOutputStream.waitForClose
        // until the stream is closed, so an override must also close it once the body is written.
        requestBodyOutputStream.close();
    };

    /**
     * Called when the response headers have finished downloading. Interrogate
     * the response code and configure inputstream reader to begin reading data
     * from @link RestClient
     * 
     * @param responseCode - ouputed responses 
     * @param responseHeaders - the read headers from the response
     * @throws Exception - Throws an exception if the responses headers could not be downloadded
     */
    public void onHeadersDownloaded(int responseCode, Map responseHeaders) throws Exception {

    }

    /**
     * If the arguments include a failure, then the status code, exception, and
     * error message will be populated.You may want to create a new Request with
     * adjustments to the original request.
     * 
     * @param response
     *            - the result from the request executed
     * @throws Exception
     *            Throws an exception if something goes wrong on a write or a read call
     */
    public abstract void onComplete(Response response) throws Exception;


}
