package oracle.cloud.mobile.sync.internal.processor;

import java.io.OutputStream;

import oracle.cloud.mobile.sync.internal.rest.RestMethodResult;

/**
 * Provides a callback to be made when REST client operations are completed.
 * 
 *
 */
abstract public class RestProcessorCallback {
  public abstract void onComplete(Object result, RestMethodResult methodResult) throws Exception;
  
  /**
   * The default writes no body and only closes the stream. Override it to send a request body.
   */
  public void onPopulateBodyStream(OutputStream ostream) throws Exception {
    ostream.close();
  }
  
  /**
   * Progress updates are ignored unless overridden.
   */
  public void onFileDownloadProgressUpdate(long bytesReceived, long totalExpectedBytes) throws Exception {
  }
}
