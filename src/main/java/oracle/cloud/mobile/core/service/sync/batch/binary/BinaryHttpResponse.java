/*
 * Builds a response's first line from version, code and status, and parses the three parts back
 * out by splitting at spaces.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.util.Map;

public class BinaryHttpResponse extends BinaryHttpMessage {
    public BinaryHttpResponse(int code, String status, Map<String, String> headers, byte[] body,
                              String version) {
        // The version must hold no space, because all three getters split at the first space:
        // "HTTP/1.1 412 Precondition Failed" gives "HTTP/1.1", 412 and "Precondition Failed", and
        // the status keeps its own spaces.
        setFirstLine(version + " " + code + " " + status);
        setHeaders(headers);
        setBody(body);
    }

    public String getVersion() {
        String line = getFirstLine();
        return line.substring(0, line.indexOf(' '));
    }

    public int getCode() {
        String line = getFirstLine();
        int start = line.indexOf(' ') + 1;
        // The constructor always writes a space after the code, so this second indexOf finds one
        // even when the status is empty.
        return Integer.parseInt(line.substring(start, line.indexOf(' ', start)));
    }

    public String getStatus() {
        String line = getFirstLine();
        return line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1);
    }
}
