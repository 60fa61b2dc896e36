/*
 * Accessors for an HTTP response message: its status code and its body as an input stream, both
 * readable and replaceable.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary.message;

import java.io.InputStream;

public interface HttpResponse extends HttpMessage {

  InputStream getBody();

  int getStatus();

  void setBody(InputStream body);

  void setStatus(int status);
}
