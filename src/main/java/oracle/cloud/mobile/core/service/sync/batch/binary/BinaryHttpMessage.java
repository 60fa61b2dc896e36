/*
 * Holds an HTTP message of a binary batch as mutable fields with no validation; the subclass
 * builds and parses the first line.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.util.Map;

/**
 * An HTTP message of a binary batch member: its first line, its headers and its body.
 */
public class BinaryHttpMessage {
    private String firstLine;
    private Map<String, String> headers;
    private byte[] body;

    public String getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Stores the caller's array itself, not a copy, so later writes to that array show through
     * getBody.
     */
    public void setBody(byte[] body) {
        this.body = body;
    }
}
