/*
 * Keeps an ordered header list and a body stream for the request and response message types;
 * headers are only ever appended, so repeated names are all kept in the order they were added.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary.message;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The headers and the body stream shared by {@link BasicHttpRequest} and {@link BasicHttpResponse}.
 */
abstract class BasicHttpMessage implements HttpMessage {
  private final List<Header> headers = new ArrayList<>();
  private InputStream body;

  @Override
  public void addHeader(String name, String value) {
    headers.add(new Header(name, value));
  }

  @Override
  public Header[] getAllHeaders() {
    // Each call returns a new array, so writing into it leaves the list unchanged.
    return headers.toArray(new Header[0]);
  }

  public InputStream getBody() {
    return body;
  }

  public void setBody(InputStream body) {
    this.body = body;
  }
}
