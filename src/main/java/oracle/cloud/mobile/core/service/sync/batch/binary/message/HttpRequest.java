package oracle.cloud.mobile.core.service.sync.batch.binary.message;

import java.io.InputStream;

/**
 * HTTP request message with a method, a URL and a replaceable body stream.
 */
public interface HttpRequest extends HttpMessage {

  /**
   * Get the HTTP Request Method
   * @return HTTP Request Method
   */
  public String getMethod();

  /**
   * Get the HTTP Request Uri
   * @return HTTP Request Uri
   */
  public String getUrl();

  InputStream getBody();

  void setBody(InputStream body);
}
