/*
 * Declares adding one header at a time and reading all headers back at once.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary.message;

/**
 * HTTP message with headers.
 */
public interface HttpMessage {

  void addHeader(String name, String value);

  Header[] getAllHeaders();
}
