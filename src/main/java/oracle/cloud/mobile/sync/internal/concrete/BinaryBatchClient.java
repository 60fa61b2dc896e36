/*
 * Sends a list of REST requests to the server as one binary batch and blocks until the batched
 * answer has been split back into individual responses. handleBatchRequest turns each Request into
 * an HttpRequest and writes each one as its own member of a BinaryBatchWriter stream. It then
 * posts the bytes through RestWorker to the binarybatch path under the base URL. The callback
 * built for that post reads the reply member by member with BinaryBatchReader, converts each
 * member into a Response and stores the list in the responses field. It then sets done under the
 * lock, which releases the waiting caller. The responses and done fields are shared between the
 * calling thread and the callback thread.
 */
package oracle.cloud.mobile.sync.internal.concrete;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryBatchReader;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryBatchWriter;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryHttpRequest;
import oracle.cloud.mobile.core.service.sync.batch.binary.BinaryHttpResponse;
import oracle.cloud.mobile.core.service.sync.batch.binary.MemberInputStream;
import oracle.cloud.mobile.core.service.sync.batch.binary.MemberOutputStream;
import oracle.cloud.mobile.core.service.sync.batch.binary.message.BasicHttpRequest;
import oracle.cloud.mobile.core.service.sync.batch.binary.message.BasicHttpResponse;
import oracle.cloud.mobile.core.service.sync.batch.binary.message.Header;
import oracle.cloud.mobile.core.service.sync.batch.binary.message.HttpRequest;
import oracle.cloud.mobile.core.service.sync.batch.binary.message.HttpResponse;
import oracle.cloud.mobile.sync.internal.rest.Request;
import oracle.cloud.mobile.sync.internal.rest.Response;
import oracle.cloud.mobile.sync.internal.rest.RestClientCallback;
import oracle.cloud.mobile.sync.internal.rest.RestMethodType;
import oracle.cloud.mobile.sync.internal.rest.RestWorker;
import oracle.cloud.mobile.sync.internal.utils.Constants;

import org.json.JSONException;

public class BinaryBatchClient {
    
    /**
     * The fully qualified class name, used as the log tag when the batch status is not a success.
     */
    private final String TAG = BinaryBatchClient.class.getName();
    /**
     * A relative path added to baseUrl; handleBatchRequest inserts a slash only when baseUrl lacks
     * a trailing one.
     */
    private final String URL_BINARY_BATCH = "mobile/platform/sync/binarybatch";
    private String baseUrl; 
    /**
     * Written by handleResponse on the callback thread and read by handleBatchRequest after its
     * wait; the synchronized blocks on lock order that write before the read.
     */
    private List<Response> responses;
    private final Object lock = new Object();
    // Set under the lock once the batch answer has been handled.
    private boolean done;
    
    public BinaryBatchClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    /**
     * Handle requests trying to batch them.
     */
    public List<Response> handleBatchRequest(List<Request> requests) {
        // Both fields are reset so that a result or completion flag left by an earlier call cannot
        // end this call's wait.
        responses = null;
        done = false;
        try {
            String targetURL = baseUrl;
            // For example, baseUrl "x/" and baseUrl "x" both give
            // "x/mobile/platform/sync/binarybatch".
            if(baseUrl.endsWith("/")) 
                targetURL += URL_BINARY_BATCH;
            else
                targetURL += "/" + URL_BINARY_BATCH;
            
            // Requests are serialized in list order; parseRequest puts null in the list for any
            // request it could not convert.
            List<HttpRequest> requestList = parseRequests(requests);
            byte[] data = serialize(requestList);
            Request request = buildRequest(targetURL, data);
           
            // Only the callback inside this request sets done, so if onComplete is never invoked
            // the loop below keeps waiting.
            RestWorker.getWorker().execute(request);
            
            // The caller waits here until onComplete has run handleResponse, whether it came
            // before this wait (an offline answer is given at once, on this thread) or after.
            synchronized (lock) {
                // Rechecking done in a loop covers spurious wakeups and also the case where
                // notifyAll ran before this thread reached wait.
                while (!done) {
                    lock.wait();
                }
            }

        } catch (Exception e) {
            // Any failure, including an interruption of the wait, is only printed, and the method
            // then returns whatever responses holds, which is null if handleResponse never stored
            // a list.
            e.printStackTrace();
        }
        
        // For a status other than 200, handleResponse leaves this field null.
        return responses;
    }
    /**
     * Serialize the requests to a message.
     */
    private byte[] serialize(List<HttpRequest> messages) throws IOException, URISyntaxException {
      ByteArrayOutputStream baos = null;
      BinaryBatchWriter bbw = null;
      try {
        baos = new ByteArrayOutputStream();
        bbw = new BinaryBatchWriter(baos);
        for(HttpRequest message : messages) {
            // Each request gets its own member stream, which is written and closed before the next
            // member is opened.
            MemberOutputStream mos = bbw.next();
            BinaryHttpRequest req = convertRequest(message);
            MemberOutputStream.writeHttpRequest(mos, req);
            close(mos);
        }
        // The bytes are taken before the finally block closes baos; closing a
        // ByteArrayOutputStream has no effect on its contents.
        return baos.toByteArray();
      } finally {
        close(baos);
      }
    }
    
    /**
     * Deserialize the response.
     */
    private List<HttpResponse> deserialize(InputStream inputStream) throws IOException, ClassNotFoundException {
      BinaryBatchReader bbr = null;
      List<HttpResponse> list = new ArrayList<>();
      try{
          bbr = new BinaryBatchReader(inputStream);
          // The loop ends only through an EOFException from next or readHttpResponse, which is
          // taken as the end of the batch; other IOExceptions propagate to the caller.
          while(true) {
              MemberInputStream mis = bbr.next();
              BinaryHttpResponse response = MemberInputStream.readHttpResponse(mis);
              list.add(convertResponse(response));
          }
      } catch (EOFException e) {
          // done
      }finally {
          // This also closes the caller's stream, which parseResponses closes again; close
          // tolerates the repeat.
          close(inputStream);
      }
      return list;
    }

    /**
     * Convert the BinaryHttpResponse to BasicHttpResponse.
     */
    private BasicHttpResponse convertResponse(BinaryHttpResponse response) {
        BasicHttpResponse basicResponse;
        // A missing body stays null rather than becoming an empty stream; toByteArray later turns
        // that null into an empty array.
        if(response.getBody() == null)
            basicResponse = new BasicHttpResponse(response.getCode(), null);
        else
            basicResponse = new BasicHttpResponse(response.getCode(), new ByteArrayInputStream(response.getBody()));
        for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
            basicResponse.addHeader(header.getKey(), header.getValue());
        }
        return basicResponse;
    }
    /**
     * Parse the requests.
     */  
    private List<HttpRequest> parseRequests(List<Request> requests) throws Exception {
        List<HttpRequest> httpRequests = new ArrayList<>();
        for(Request request : requests) {
            httpRequests.add(parseRequest(request));
        }
        return httpRequests;
    }
    /**
     * Parse the request.
     */
    private HttpRequest parseRequest(Request request) {
        try {
            // The verb comes from the RestMethodType mapping of the request's method, and the URI
            // is passed as its string form.
            HttpRequest ret = new BasicHttpRequest(RestMethodType.getVerbFromType(request.getMethod()),
                                    request.getRequestUri().toString());
            for(Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                ret.addHeader(entry.getKey(), entry.getValue());
            }
            ret.setBody(request.getBody());
            return ret;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after one of the three caught exceptions.
        return null;
    }
    /**
     * Convert the HttpRequest to BinaryHttpRequest.
     */
    private BinaryHttpRequest convertRequest(HttpRequest request) throws IOException {
        // A non-null body stream is drained fully into bytes; the protocol is always "HTTP/1.1".
        if(request.getBody() == null) {
            return new BinaryHttpRequest(request.getMethod(), request.getUrl(), 
                   convertHeaders(request.getAllHeaders()), null, "HTTP/1.1");
        } else {
            return new BinaryHttpRequest(request.getMethod(), request.getUrl(), 
                    convertHeaders(request.getAllHeaders()), toByteArray(request.getBody()), "HTTP/1.1");        
        }
    }
    /**
     * Convert the header array to map.
     */
    private Map<String, String> convertHeaders(Header[] headers) {
        // If a header name repeats, the later value replaces the earlier one in the map.
        Map<String, String> map = new HashMap<>();
        for(Header header : headers) {
            map.put(header.getName(), header.getValue());
        }
        return map;
    }
    /**
     * Build the rest request based on the requested URL and the data.
     */
    private Request buildRequest(String targetURL, byte[] data) throws URISyntaxException, UnsupportedEncodingException {
        Map<String, String> headers = new HashMap<>();
        // The batch body is sent as raw bytes.
        headers.put("content-type", "application/octet-stream");
        InputStream stream = null;
        try{
        	// The finally block closes this stream after the Request is built; closing a
        	// ByteArrayInputStream has no effect, so the Request can still read it.
        	stream = new ByteArrayInputStream(data);
        	// data.length is passed along with the stream as the body length.
        	return new Request(2, new URI(targetURL), headers, stream, data.length, buildRestClientCallback(), true, 0L);
        }finally{
        	close(stream);
        }
    }
    /**
     * Build the callback to handle the batch results.
     */
    private RestClientCallback buildRestClientCallback(){
        // Each call builds a new callback, but every callback sets the same done field and
        // notifies the same lock object.
        return new RestClientCallback() {
            
            @Override
            public void onComplete(Response response) throws Exception {
                // The result is stored before the waiting thread is woken, so it sees the new
                // list; the thread is woken even when handling fails.
                try {
                    handleResponse(response);
                } finally {
                    synchronized (lock) {
                        done = true;
                        lock.notifyAll();
                    }
                }
            }
        };
    }
    /**
     * Handle the batch response.
     */
    private void handleResponse(Response response) throws IOException, ClassNotFoundException {
        // For any status other than the success code the status is logged and responses is left
        // null.
        if(response.getStatus() != Constants.REQUEST_SUCCESS_CODE) {
            oracle.cloud.mobile.logger.Logger.error(TAG, "Batch response status is " + response.getStatus());
            return;
        }

        byte[] body = response.getResponseData();
        // This assignment happens before onComplete's finally block sets done under the lock, so
        // the woken caller sees the list.
        responses = parseResponses(body);
    }
    /**
     * Parse the responses from raw data.
     */
    private List<Response> parseResponses(byte[] body) throws IOException, ClassNotFoundException {
        // This local list shadows the field; handleResponse assigns it to the field.
        List<Response> responses = new ArrayList<>();
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(body);
            List<HttpResponse> httpResponses = deserialize(bais);
            for (HttpResponse httpResponse : httpResponses) {
                responses.add(parseResponse(httpResponse));
            }
        } finally {
        	close(bais);
        }
        return responses;
    }
    /**
     * Parse a Response based on the HttpResponse.
     */
    private Response parseResponse(HttpResponse httpResponse) throws IOException {
        // The first Response argument is always null; the status, headers and body come from the
        // batch member.
        return new Response(null, httpResponse.getStatus(), parseResponseHeaders(httpResponse), parseResponseBody(httpResponse));
    }
    /**
     * Parse the http response headers.
     */
    private Map<String, String> parseResponseHeaders(HttpResponse httpResponse) {
        Map<String, String> map = new HashMap<>();
        // If a header name repeats, the later value wins.
        for(Header header : httpResponse.getAllHeaders()) {
            map.put(header.getName(), header.getValue());
        }
        return map;
    }
    /**
     * Parse the http response body.
     */
    private byte[] parseResponseBody(HttpResponse httpResponse) throws IOException {
        return toByteArray(httpResponse.getBody());
    }
    /*
     * read the body from the httpResponseBody
     */
    private byte[] toByteArray(InputStream inputStream) {
        // A null body becomes an empty array, so responses built here never carry a null body.
        if (inputStream == null)
            return new byte[0];

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Reads in 2048-byte chunks; if a read fails, the bytes already copied are still returned.
        byte buff[] = new byte[2048];
        int bytesRead;
        try {
            while ((bytesRead = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, bytesRead);
            }
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream.toByteArray();
    }
    
    /**
     * Ignores null and swallows IOException, so cleanup in the finally blocks cannot replace the
     * exception that is already propagating.
     */
    private void close(Closeable c) {
        if(c == null)
            return;
        try {
            c.close();
        } catch (IOException unEx)

        {

        }
    }
}
