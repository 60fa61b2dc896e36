/*
 * An immutable name and value pair, stored as given with no checking, which the message classes
 * collect in the order headers are added.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary.message;

/**
 * One HTTP header: a name and a value.
 */
public class Header {
  private final String name;
  private final String value;

  public Header(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
