/*
 * A response message whose status is given with its body at construction and, unlike a request's
 * method and url, may be changed later through setStatus.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary.message;

import java.io.InputStream;

/**
 * HTTP response of a binary batch.
 */
public class BasicHttpResponse extends BasicHttpMessage implements HttpResponse {
  private int status;

  public BasicHttpResponse(int status, InputStream body) {
    this.status = status;
    setBody(body);
  }

  @Override
  public int getStatus() {
    return status;
  }

  @Override
  public void setStatus(int status) {
    this.status = status;
  }
}
