/*
 * Receives a request's result: status, headers and body stream on completion, or error code and
 * message.
 */
package oracle.cloud.mobile.sync;

import java.io.InputStream;
import java.util.Map;

public interface SynchronizationCallback {

    void onComplete(int statusCode, Map<String, String> headers, InputStream body);

    void onError(int errorCode, Map<String, String> headers, String errorMessage);
}
