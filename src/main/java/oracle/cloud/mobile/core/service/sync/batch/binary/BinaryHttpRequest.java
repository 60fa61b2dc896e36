/*
 * Holds an HTTP request whose method, URL and version live only as one first line joined by single
 * spaces; the getters split that line again on each call.
 */
package oracle.cloud.mobile.core.service.sync.batch.binary;

import java.util.Map;

public class BinaryHttpRequest extends BinaryHttpMessage {
    public BinaryHttpRequest(String method, String url, Map<String, String> headers, byte[] body,
                             String version) {
        setFirstLine(method + " " + url + " " + version);
        setHeaders(headers);
        setBody(body);
    }

    public String getMethod() {
        String line = getFirstLine();
        // Throws StringIndexOutOfBoundsException if the first line has no space.
        return line.substring(0, line.indexOf(' '));
    }

    public String getURL() {
        String line = getFirstLine();
        int start = line.indexOf(' ');
        if (start > 0) {
            start++;
            // The URL runs to the second space; for "GET /a HTTP/1.1", start becomes 4 and the
            // result is "/a".
            return line.substring(start, line.indexOf(' ', start));
        }
        return null;
    }

    public String getVersion() {
        String line = getFirstLine();
        int start = line.indexOf(' ');
        if (start > 0) {
            start = line.indexOf(' ', start + 1);
            if (start > 0) {
                // Everything after the second space, so the version keeps any later spaces.
                return line.substring(start + 1);
            }
        }
        return null;
    }
}
