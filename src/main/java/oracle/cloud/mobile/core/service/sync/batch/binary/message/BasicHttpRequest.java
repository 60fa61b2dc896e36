/*
 * A request message whose method and url are fixed at construction; headers and body come from the
 * base class and may be set afterwards.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary.message;

/**
 * HTTP request of a binary batch.
 */
public class BasicHttpRequest extends BasicHttpMessage implements HttpRequest {
  private final String method;
  private final String url;

  public BasicHttpRequest(String method, String url) {
    this.method = method;
    this.url = url;
  }

  @Override
  public String getMethod() {
    return method;
  }

  @Override
  public String getUrl() {
    return url;
  }
}
