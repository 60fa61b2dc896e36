package oracle.cloud.mobile.sync.internal.rest;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import oracle.cloud.mobile.sync.internal.SyncFileEncryption;
import oracle.cloud.mobile.sync.internal.SynchronizerWorkerManager;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.Platform;
import oracle.cloud.mobile.sync.internal.store.SyncStoreManager;
import oracle.cloud.mobile.sync.net.HttpConnection;
import oracle.cloud.mobile.sync.net.HttpConnectionImpl;
import oracle.cloud.mobile.sync.internal.utils.Constants;

/**
 * RestClient handles the GET, POST, PUT, DELETE, and PATCH operations on the client. The client is used by the
 * {@link RestWorker} to execute REST operations. The {@link RestClient} should not be used directly. The response
 * from the {@link RestClient} will be a {@link Response} object.
 *
 */
public final class RestClient {
    /**
     * This strips the package prefix and its dot from the class name, leaving "RestClient".
     */
    private final String TAG = RestClient.class.getName().substring(RestClient.class.getPackage().getName().length()+1);
    /**
     * This is cleared only when buildFileResponse hands the live body stream to the caller, so
     * execute's finally block leaves it open. The flag is never reset, which is why RestWorker
     * creates a new client for each request.
     */
    private boolean closeResponseStream = true;
    private long connectionStartTime;

    /**
     * {@link RestClient} constructor.
     */
    public RestClient() {

    }
    
    /**
     * Network and protocol failures never escape. They become a Response built from the exception,
     * with status -1.
     */
    public Response execute(Request request)
    {
        Response response = null;
        int response_code = -1;
        InputStream inputStream = null;
        URL url=null;
        HttpConnection connection = null;
        
        try
        {
            url = request.getRequestUri().toURL();
            // A redirect recorded by the synchronizer worker replaces the request URI for this
            // call.
            URL redirectUrl = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getRedirectedUrl(url);
            if (redirectUrl != null) {
                url = redirectUrl;
            }

            connectionStartTime = System.currentTimeMillis();
            Logger.debug(TAG, "Rest Client Execution "+url.toString());

            connection = new HttpConnectionImpl(url.toExternalForm());
            setMethod(connection, request);
            setHeaders(connection, request);
            setBody(connection, request);

            // The status is read before the body is opened, because openInputStream fails for some
            // error statuses.
            response_code = connection.getResponseCode();// retrieve the response
            InputStream httpInputStream;
            try {
                httpInputStream = connection.openInputStream();
                inputStream = new BufferedInputStream(httpInputStream);
            } catch (IOException e) {
                // No readable body: report the headers and an empty response
                if (request.getCallback() != null) {
                    request.getCallback().onHeadersDownloaded(connection.getResponseCode(), connection.getHeaderFields());
                }
                // This fallback stands for a success status with no readable body. Error statuses
                // are rebuilt below from the reopened stream.
                response = new Response(connection.getURL().toString(), connection.getResponseCode(), customResponseHeaderFields(request, connection.getHeaderFields()), new byte[0]);
                Logger.error(TAG, "inputStream exception "+e);
            }
            if (inputStream != null) {
                if (request.getCallback() != null) {
                    request.getCallback().onHeadersDownloaded(response_code, connection.getHeaderFields());
                }
                
                // Only successful responses may be written to a file target. Error bodies always
                // come back as in-memory bytes.
                if (isResponseCodeSuccess(request.getMethod(), connection.getResponseCode())) {
                    // We should only save the data to the disk if the caller has requested it and if the response was success. 
                    if (request.isFileTarget()) {
                        response = buildFileResponse(inputStream, connection, request);
                    } else {
                        response = buildStringResponse(inputStream, connection, request);
                    }
                } else {
                    response = buildStringResponse(inputStream, connection, request);
                }
            }
            else {
                // The first open failed. For an error status the stream is opened again to read
                // the error body; if that also throws, the outer catch turns it into an exception
                // response.
                if (!isResponseCodeSuccess(request.getMethod(), connection.getResponseCode())) {
                    httpInputStream = connection.openInputStream();
                    inputStream = new BufferedInputStream(httpInputStream);
                    response = buildStringResponse(inputStream, connection, request);
                    
                }
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Exception invoking REST method", e);
            response_code = -1;
            if (url != null)
                response = new Response(url.toString(), e);
            else
                response = new Response(null, e);
        }
        finally
        {
            // A stream handed to the caller through a stream Response must stay open here.
            if (closeResponseStream && inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.error(TAG, "inputStream close exception ", e);
                }
            }
            // The connection also releases the HTTP response, which a DELETE never reads.
            if (closeResponseStream && connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    Logger.error(TAG, "connection close exception ", e);
                }
            }
            long connectionEndTime = System.currentTimeMillis();
            if (url != null)
                Logger.debug(TAG, "Network request for "+url.toString()+" took "+(connectionEndTime-connectionStartTime)+" ms");
            else
                Logger.debug(TAG, "Network request for unkonwn url took "+(connectionEndTime-connectionStartTime)+" ms");
        }
        
        // Only a body saved to the file target is encrypted; a streamed, error or failed answer
        // left no file of its own. An encryption failure replaces the response with an exception
        // response.
        if (request.isFileTarget() && response.getSavedFilePath().length() > 0) {
            try {
                encryptFile(request.getFileStoragePath(), null);
            } catch (Exception e) {
                e.printStackTrace();
                response = new Response(url.toString(), e);
            }
        }
        return response;
    }

    /**
     * The connection's map is left untouched; a copy carries the correlation id the request sent.
     */
    private Map customResponseHeaderFields(Request request, Map connectionResponseHeaders) {
        if (request.getHeaders().containsKey("X-Sync-Correlation-Id")) {
            Object value = request.getHeaders().get("X-Sync-Correlation-Id");
            Map map = new HashMap();
            map.putAll(connectionResponseHeaders);
            // The correlation id is always returned as a list
            if (value instanceof List) {
                map.put("X-Sync-Correlation-Id", value);
            } else {
                // A single value is wrapped in a one-element list, matching the list-valued
                // headers the connection returns.
                List correlValue = new ArrayList();
                correlValue.add(request.getHeaders().get("X-Sync-Correlation-Id"));
                map.put("X-Sync-Correlation-Id", correlValue);
            }
            return map;
            
        } else {
            return connectionResponseHeaders;            
        }
    }
    
    /*
     * The response data will be put in memory, be sure the allocated heap size is sufficient to handle
     * the expected response.
     */
    private Response buildStringResponse(InputStream inputStream, HttpConnection connection, Request request)
            throws Exception {
        Response response;
        // 1024 is only the initial capacity; the buffer grows to hold the whole body.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);

        try {
            readFromNetwork(inputStream, outputStream, request, connection, false);
            response = new Response(connection.getURL().toString(), connection.getResponseCode(), customResponseHeaderFields(request, connection.getHeaderFields()), outputStream.toByteArray());

        } finally {
            outputStream.close();
        }
        return response;
    }

    private Response buildFileResponse(InputStream inputStream, HttpConnection connection, Request request)
            throws Exception {
        Response response;
        long contentLength = -1;
        
        // Header names are matched ignoring case, and the last matching key wins. A non-numeric
        // value throws, and execute turns that into an exception response.
        Iterator iter = connection.getHeaderFields().keySet().iterator();
        while(iter.hasNext()) {
        	String key = (String)iter.next();
        	if (key != null && key.compareToIgnoreCase("Content-Length") == 0) {
        		contentLength = new Long(connection.getHeaderFields().get(key).get(0)).longValue();
        	}
        }
        
        // If caching has been explicitly turned off or if the intended file size is too large to store, then
        // bypass the cache.
        if (request.getNoCache() || contentLength > request.getMaxFileSizeToCache()) {
        	// Instead of caching,  give the caller a handle to the request stream, decoded as
        	// readFromNetwork decodes a cached body, since setHeaders asked for gzip or deflate
        	if ("gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"))) {
        	    inputStream = new GZIPInputStream(inputStream);
        	} else if ("deflate".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"))) {
        	    inputStream = new InflaterInputStream(inputStream);
        	}
        	closeResponseStream = false;
        	response = new Response(connection.getURL().toString(), connection.getResponseCode(), customResponseHeaderFields(request, connection.getHeaderFields()), inputStream);
        } 
        else {
            // We should save the data to disk.
            // Create an output stream
        	String filePath = request.getFileStoragePath();
            FileOutputStream outputStream = null;
            try {
                // If the file cannot be opened, the body is not read and an exception response is
                // returned.
                outputStream = new FileOutputStream(filePath);
            } catch (FileNotFoundException fnfe) {
                Logger.error(TAG, "Exception opening file stream for file: "+filePath+" : "+fnfe);
                // Return an error
                return new Response(connection.getURL().toString(), fnfe);
            }
            
        	try {
        		readFromNetwork(inputStream, outputStream, request, connection, true);
        		outputStream.flush();
        		response = new Response(connection.getURL().toString(), connection.getResponseCode(), customResponseHeaderFields(request, connection.getHeaderFields()), filePath);
            } finally {
                // Closing the file and the cache-limit check run even when reading fails.
                outputStream.close();
                
                // Now ask the file store to possibly prune the cache if we have reached the limit.
                SyncStoreManager.getManager().getSyncFileStore().preventCacheOverLimit();
            }
        }
        return response;
    }

    private void readFromNetwork(InputStream inputStream, OutputStream outputStream, Request request, HttpConnection connection, boolean publishProgress) throws Exception {
    	// Wrap the input stream if necessary
        try {
            // Response headers choose the decoder. Content-Encoding or Accept-Encoding of gzip
            // selects gzip, and deflate selects inflate. GZIPInputStream reads the gzip header
            // while being built, so a body that is not gzip fails here and the raw stream is used.
            if ("gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding")) || "gzip".equalsIgnoreCase(connection.getHeaderField("Accept-Encoding"))) {
                inputStream = new GZIPInputStream(inputStream);
            } else if ("deflate".equalsIgnoreCase(connection.getHeaderField("Content-Encoding")) || "deflate".equalsIgnoreCase(connection.getHeaderField("Accept-Encoding"))){
                inputStream = new InflaterInputStream(inputStream);
            }
		} catch (Exception e) {
			// Use normal stream
		}
        
        int totalBytesExpected = (int) connection.getLength();

        long totalBytesRead = 0;
        // The buffer matches the expected length when it is 1 to 1023 bytes, for example 300 gives
        // a 300-byte buffer. Otherwise it is 1024 bytes, including when the length is unknown or
        // overflowed the int cast.
        byte[] buffer = null;
        int byteRead = 0;
        // create a buffer
        if (totalBytesExpected > 0 && totalBytesExpected < 1024) {
            buffer = new byte[totalBytesExpected];
        } else {
            buffer = new byte[1024];
        }

        // read data from the network stream
        while ((byteRead = inputStream.read(buffer)) != -1) {
            totalBytesRead += byteRead;
            outputStream.write(buffer, 0, byteRead);// copy to the output stream
            if (publishProgress) {
            	// publishProgress is true only from buildFileResponse, and file downloads need a
            	// callback here; it is called once per chunk read.
            	request.getCallback().onFileDownloadProgressUpdate(totalBytesRead, totalBytesExpected);
			}
        }
    }

    /**
     * Method codes are 1 GET, 2 POST, 3 PUT, 4 DELETE and 5 PATCH. Any other code leaves the
     * method unset unless assertions are enabled.
     */
    private void setMethod(HttpConnection connection, Request request) throws IOException {
        // Set the request type POST,PUT,etc
        switch (request.getMethod()) {
        case 1:
            connection.setRequestMethod("GET");
            break;
        case 2:
            connection.setRequestMethod("POST");
            break;
        case 3:
            connection.setRequestMethod("PUT");
            break;
        case 4:
            connection.setRequestMethod("DELETE");
            break;
        case 5:
            connection.setRequestMethod("PATCH");
            break;
        default:
            assert(false);
            break;

        }
    }

    private void setHeaders(HttpConnection connection, Request request) {
        // Set the Headers
        Map headers = request.getHeaders();
        // This writes into the Request's own header map, so the added headers remain on the
        // Request after this call.
        prepareMCSHeader(headers);
        // Names only: the values carry the Authorization credentials.
        Logger.debug(TAG, "Client header "+(headers == null ? null : headers.keySet()));

        if (headers != null) {
            Object[] keySet = headers.keySet().toArray();
            for (int i = 0; i < keySet.length; i++) {
                String headerName = (String) keySet[i];
                Object headerValue = headers.get(headerName);

                if (headerValue instanceof List) {
                    Object[] values = ((List)headerValue).toArray();
                    for (int j = 0; j < values.length; j++) {
                        connection.setRequestProperty(headerName, (String)values[j]);
                    }
                }
                else if (headerValue instanceof String) {
                    // Values that are neither a List nor a String are skipped without error.
                    connection.setRequestProperty(headerName, (String) headerValue);
                }
            }
            
            // Ask for compressed payloads unless an encoding has already been set
            if (connection.getRequestProperty("Accept-Encoding") == null && connection.getRequestProperty("Content-Encoding") == null) {
            	// readFromNetwork checks these same header names to choose a decoder.
            	connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
            }
            
        }
    }

    private void setBody(HttpConnection connection, Request request) throws Exception {
        // Set the Body
        switch (request.getMethod()) {
        case 1:
        case 4:
            break;
        case 2:
        case 3:
        case 5:
            // GET and DELETE send no body. POST, PUT and PATCH write either the request's body
            // stream or whatever the callback writes.
            int bodyLength = request.getBodyLength();
            if (request.getBody() != null) 
            {
                writeToNetwork(request.getBody(), connection.openOutputStream(), bodyLength);
            } else {
                RestOutputStream outputStream = new RestOutputStream(connection.openOutputStream());
                // Let the callback write the body; a copy is kept for the request
                request.getCallback().onPopulateBodyStream(outputStream);
                // This blocks until the callback closes the stream. The default
                // onPopulateBodyStream closes it at once; an override that never closes it stalls
                // this thread.
                outputStream.waitForClose();
                // This snapshot of the callback's bytes, taken once the body is complete, is kept
                // so the request can expose the body it sent.
                request.setBodyStream(new ByteArrayInputStream(outputStream.getContentBytes()));
            }
            break;
        default:
            assert (false);
            break;
        }
    }

    private void writeToNetwork(InputStream bodyStream, OutputStream outputStream, int bodyLength) throws IOException {
        int byteRead = 0;
        int bufferSize;
        // -1 means unknown length and, like 0, uses a 1024-byte buffer (a zero-length buffer reads
        // nothing for ever). Otherwise one buffer covers the whole body, for example 5000 gives a
        // 5000-byte buffer.
        if (bodyLength <= 0) {
            bufferSize = 1024;
        } else {
            bufferSize = bodyLength;
        }

        byte[] byteData = new byte[bufferSize];

        // read data from the body stream and write it to the network
        while ((byteRead = bodyStream.read(byteData)) != -1) {
            outputStream.write(byteData, 0, byteRead);// copy to the network stream
            outputStream.flush();
        }

        // close the body stream
        bodyStream.close();
    }
    
    public static boolean isResponseCodeSuccess(int methodType, int responseCode) {
        // Every code below 300 counts as success, including 1xx and the -1 used for failures.
        // Every code from 300 up counts as failure.
        if (responseCode < 300)
            return true;
        
        // Special condition for adding a new row to a table.  That returns HTTP_CREATE=201 instead of HTTP_OK=200
        if (methodType == 2 && responseCode == Constants.CREATED) {
            return true;
        }
        
        return false;
    }

    /**
     * @param filePath
     *            The name of the file to be encrypted.
     * 
     */
    public void encryptFile(String filePath, byte[] fileBytes) throws Exception {
        SyncFileEncryption.encryptFile(filePath, fileBytes);
    }

    private void prepareMCSHeader(Map headers) {
        if (Platform.getInstance().isInMCSMode()) {
            String oAuthToken = Platform.getInstance().getOAuthToken();
            // This applies only in MCS mode, and any Authorization or backend-id header the caller
            // set is overwritten.
            headers.put("Authorization", oAuthToken);
            String mbeID = Platform.getInstance().getMBEID();
            headers.put("oracle-mobile-backend-id", mbeID);
        }
    }

}
